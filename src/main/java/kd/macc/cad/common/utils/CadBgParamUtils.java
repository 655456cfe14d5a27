/*
 * Reads every cad_bgparam row of a key in one query and picks the value in one pass. The int
 * reader and the org-less reader both go through the org-aware one with org 0.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 后台参数（cad_bgparam：key、value、org）。org 为空的行是全部组织的参数，组织自己的行优先；
 * 参数未设置时返回默认值。
 */
public class CadBgParamUtils {

	private static final String ENTITY = "cad_bgparam";

	public static int getCadParamForInt(String key, int defaultValue) {
		String value = getCadBgParamForString(key, null);
		// Only shared rows are read here. A value that is not an integer makes Integer.parseInt
		// throw NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static String getCadBgParamForString(String key, String defaultValue) {
		return getCadBgParamForString(0L, key, defaultValue);
	}

	public static String getCadBgParamForString(Long orgId, String key, String defaultValue) {
		DynamicObjectCollection params = QueryServiceHelper.query(ENTITY, "org,value",
				new QFilter("key", "=", key).toArray());
		String value = null;
		for (DynamicObject param : params) {
			long paramOrgId = param.getLong("org");
			// A null or 0 orgId never matches an org row, so only shared rows count. The first
			// matching org row returns at once; among several shared rows, the last one read wins.
			if (orgId != null && orgId != 0L && paramOrgId == orgId) {
				return param.getString("value");
			}
			if (paramOrgId == 0L) {
				value = param.getString("value");
			}
		}
		return value == null ? defaultValue : value;
	}
}
