/*
 * Reads the key column settings of an org, cost account and app from cad_calckeyset and splits the
 * comma-separated text into dimension names. Both readers share one lookup by org, costaccount and
 * appnum. They differ in what an unset value returns and in the order of the names.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 核算维度设置（cad_calckeyset：org、costaccount、appnum，keycols 为核算维度、reductkeycols 为还原维度，
 * 均为逗号分隔的维度名，如 "auxpty,lot"）
 */
public class CalcKeycolHelper {

	/**
	 * 成本账簿的核算维度，每次返回新的可修改集合
	 */
	public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appnum) {
		// An unset or missing setting gives an empty set, never null.
		Set<String> keyCols = new HashSet<>(8);
		String value = getKeyColSetting(orgId, costAccountId, appnum, "keycols");
		if (StringUtils.isNotEmpty(value)) {
			// Blank pieces are dropped and the rest trimmed: " lot, auxpty,," gives {lot, auxpty}.
			for (String keyCol : value.split(",")) {
				if (StringUtils.isNotEmpty(keyCol.trim())) {
					keyCols.add(keyCol.trim());
				}
			}
		}
		return keyCols;
	}

	/**
	 * 成本还原的维度，未设置时返回 null
	 */
	public static Set<String> getCostaccountReductKeyCols(long calOrgId, long costAccountId, String appnum) {
		String value = getKeyColSetting(calOrgId, costAccountId, appnum, "reductkeycols");
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		// A TreeSet, so the names come back sorted: "lot,auxpty" gives [auxpty, lot].
		Set<String> keyCols = new TreeSet<>();
		for (String keyCol : value.split(",")) {
			if (StringUtils.isNotEmpty(keyCol.trim())) {
				keyCols.add(keyCol.trim());
			}
		}
		return keyCols;
	}

	/**
	 * 选填的扩展维度：核算维度中物料以外的维度
	 */
	public static List<String> getExtendKeyCol(Set<String> calcKeys) {
		List<String> extendKeyCols = new ArrayList<>(calcKeys.size());
		// Keeps the iteration order of the given set.
		for (String calcKey : calcKeys) {
			if (!"material".equals(calcKey)) {
				extendKeyCols.add(calcKey);
			}
		}
		return extendKeyCols;
	}

	private static String getKeyColSetting(Long orgId, Long costAccountId, String appnum, String field) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("costaccount", "=", costAccountId);
		filter.and("appnum", "=", appnum);
		// No matching row gives null, which both callers treat as unset.
		DynamicObject setting = QueryServiceHelper.queryOne("cad_calckeyset", field, filter.toArray());
		return setting == null ? null : setting.getString(field);
	}
}
