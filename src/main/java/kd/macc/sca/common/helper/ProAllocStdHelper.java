/*
 * Reads the WIP allocation standards of one org, cost account, type and app from sca_proallocstd,
 * indexed by cost center id.
 */
package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准（sca_proallocstd：org、costaccount、type、appnum、costcenter、allocstd）
 */
public class ProAllocStdHelper {

	/**
	 * key：成本中心id，value：分配标准
	 */
	public static Map<String, String> getProAllocStdMap(Long orgId, Long costAccountId, String type, String appnum) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("costaccount", "=", costAccountId);
		filter.and("type", "=", type);
		filter.and("appnum", "=", appnum);
		Map<String, String> proAllocStdMap = new HashMap<>(16);
		for (DynamicObject std : QueryServiceHelper.query("sca_proallocstd", "costcenter,allocstd", filter.toArray())) {
			// Keys are the String.valueOf of the long id, so callers must look up with the string
			// form. A later row for the same cost center overwrites an earlier one.
			proAllocStdMap.put(String.valueOf(std.getLong("costcenter")), std.getString("allocstd"));
		}
		return proAllocStdMap;
	}

	/**
	 * 差异分摊用的期末在产品分配标准
	 */
	public static Map<String, String> getDiffProAllocStdMap(Long orgId, Long costAccountId) {
		// Fixes type "1" and app "sca" for the difference allocation case.
		return getProAllocStdMap(orgId, costAccountId, "1", "sca");
	}
}
