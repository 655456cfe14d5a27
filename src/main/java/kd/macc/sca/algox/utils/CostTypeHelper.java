/*
 * Finds the cost type for a cost account, optionally narrowed by a production organisation. It
 * tries the account's organisation entry first and then the account itself.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostTypeHelper {

	/**
	 * 成本账簿下生产组织的成本类型（分录 entryentity.manuorg/costtype），未设置时取账簿的成本类型；
	 * 都没有时返回 0
	 */
	public static Long getCostTypeIdByManuOrgIdFromCal(long costAccountId, Long orgId, Long manuOrgId) {
		// A null or zero production organisation skips the entry lookup and goes straight to the
		// account-level cost type.
		if (manuOrgId != null && manuOrgId != 0L) {
			QFilter filter = new QFilter("id", "=", costAccountId);
			filter.and("entryentity.manuorg", "=", manuOrgId);
			DynamicObject manuCostType = QueryServiceHelper.queryOne("cal_bd_costaccount",
					"entryentity.costtype costtype", filter.toArray());
			if (manuCostType != null && manuCostType.getLong("costtype") != 0L) {
				return manuCostType.getLong("costtype");
			}
		}
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
				new QFilter("id", "=", costAccountId).toArray());
		return costAccount == null ? 0L : costAccount.getLong("costtype");
	}
}
