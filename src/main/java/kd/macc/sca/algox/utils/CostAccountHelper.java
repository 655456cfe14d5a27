/*
 * Reads the cost account record cal_bd_costaccount by id, either to test its calbyelement flag or
 * to fetch its id and name.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

	/**
	 * 是否按成本要素还原（cal_bd_costaccount.calbyelement）
	 */
	public static boolean getCostElementByCostAccount(long costAccountId) {
		DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calbyelement",
				new QFilter("id", "=", costAccountId).toArray());
		// An account that is not found reads as false.
		return costAccount != null && costAccount.getBoolean("calbyelement");
	}

	public static DynamicObject getCostAccount(long costAccountId) {
		return QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name",
				new QFilter("id", "=", costAccountId).toArray());
	}
}
