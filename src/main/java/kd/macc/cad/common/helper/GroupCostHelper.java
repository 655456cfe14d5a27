/*
 * Reads a cost account's accounttype and isextmarkup from cal_bd_costaccount and turns them into
 * the filter that scopes records to that account. getCostaccountGroupParam does the read, and
 * getGroupCostaccountType reduces it to a pair. The three-argument filter method feeds that pair
 * to the five-argument one. Only an account that has a non-common type and is marked isextmarkup
 * widens the filter: it then covers the account itself plus every account whose groupaccount
 * points at it.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * 集团成本：成本账簿的核算类型（cal_bd_costaccount.accounttype，空为普通）、是否外部加价（isextmarkup）
 * 以及挂在集团账簿下的法人账簿（groupaccount 指向集团账簿）。
 * 单据按 org、costaccount 两个字段过滤；外部加价的集团账簿改为取集团账簿及其法人账簿的数据。
 */
public class GroupCostHelper {

	private static final String COSTACCOUNT = "cal_bd_costaccount";

	/**
	 * costaccuntType：核算类型；isExtMarkup：是否外部加价；corpCostaccounMap：法人账簿id-集团账簿id（外部加价时）
	 */
	public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
		Map<String, Object> param = new HashMap<>(4);
		DynamicObject account = QueryServiceHelper.queryOne(COSTACCOUNT, "accounttype,isextmarkup",
				new QFilter("id", "=", costAccountId).toArray());
		// An unknown account gives an empty map. getGroupCostaccountType then yields false and
		// null, which the filter treats as a common account.
		if (account == null) {
			return param;
		}
		String accountType = account.getString("accounttype");
		param.put("costaccuntType", StringUtils.isEmpty(accountType)
				? GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue() : accountType);
		boolean isExtMarkup = account.getBoolean("isextmarkup");
		param.put("isExtMarkup", isExtMarkup);
		// corpCostaccounMap is put only for external-markup accounts, so readers must allow it to
		// be absent.
		if (isExtMarkup) {
			Map<Long, Long> corpCostaccounMap = new HashMap<>(4);
			for (Long corpAccountId : getCorpCostAccountIds(costAccountId)) {
				corpCostaccounMap.put(corpAccountId, costAccountId);
			}
			param.put("corpCostaccounMap", corpCostaccounMap);
		}
		return param;
	}

	/**
	 * t1：是否外部加价，t2：核算类型
	 */
	public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
		Map<String, Object> param = getCostaccountGroupParam(costAccountId);
		boolean isExtMarkup = Boolean.TRUE.equals(param.get("isExtMarkup"));
		return new Tuple2<>(isExtMarkup, (String) param.get("costaccuntType"));
	}

	public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
		Tuple2<Boolean, String> accountType = getGroupCostaccountType(costAccountId);
		return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, accountType.t1, accountType.t2);
	}

	public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
			boolean extMarkup, String groupAccountType) {
		// A null type counts as common, matching the default put when accounttype is empty.
		boolean common = groupAccountType == null
				|| GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(groupAccountType);
		if (common || !extMarkup) {
			QFilter filter = new QFilter("org", "=", orgId);
			filter.and("costaccount", "=", costAccountId);
			return filter;
		}
		// Example: account 5 with type "2", isextmarkup set and accounts 7 and 8 under it gives
		// costaccount in {5, 7, 8} with no org condition.
		Set<Long> costAccountIds = getCorpCostAccountIds(costAccountId);
		costAccountIds.add(costAccountId);
		return new QFilter("costaccount", "in", costAccountIds);
	}

	/**
	 * 集团账簿下的法人账簿
	 */
	private static Set<Long> getCorpCostAccountIds(Long costAccountId) {
		Set<Long> corpAccountIds = new HashSet<>(4);
		for (DynamicObject corpAccount : QueryServiceHelper.query(COSTACCOUNT, "id",
				new QFilter("groupaccount", "=", costAccountId).toArray())) {
			corpAccountIds.add(corpAccount.getLong("id"));
		}
		return corpAccountIds;
	}
}
