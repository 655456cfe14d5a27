// Stand-in for the inventory-costing application fi/cal: tells whether balances are kept in the period balance table (cal_bal) rather than the old one (cal_balance).
package kd.fi.cal.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalBalanceService {

	/** True when cal_bal holds balances. */
	public static boolean isNewPeriodBal() {
		return QueryServiceHelper.exists("cal_bal", new QFilter[0]);
	}
}
