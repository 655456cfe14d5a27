// Stand-in for the inventory-costing application fi/cal: checks, per balance row of a cost account, that the actual unit cost issued equals the actual unit cost of the end balance.
package kd.fi.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DiffActCostIsSameCheckService {

	private static final BigDecimal TOLERANCE = new BigDecimal("0.01");

	/**
	 * "success" is "true" when every standard-cost balance row (account type D) of the cost account
	 * of the period of the calc report (a row carried from an earlier period has no issue in it) with both an issue and an end
	 * quantity issues at its end unit cost (to 0.01), else "false".
	 */
	public static Map<String, String> checkActCostIsSame(Object calcReportId, Long orgId, Long costaccountId, Object materialIds) {
		boolean isNew = CalBalanceService.isNewPeriodBal();
		String select = isNew
				? "baseqty_out outqty,standardcost_out+costdiff_out outamt,baseqty_bal endqty,standardcost_bal+costdiff_bal endamt"
				: "periodissueqty outqty,periodissuestandardcost+periodissuecostdiff outamt,periodendqty endqty,periodendstandardcost+periodendcostdiff endamt";
		DynamicObject report = QueryServiceHelper.queryOne("sca_calcreport", "period.periodyear periodyear,period.periodnumber periodnumber",
				new QFilter("id", "=", calcReportId).toArray());
		int periodNum = report.getInt("periodyear") * 100 + report.getInt("periodnumber");
		QFilter filter = new QFilter("costaccount", "=", costaccountId);
		filter.and("period", "=", periodNum);
		filter.and("endperiod", ">", periodNum);
		filter.and("accounttype", "=", "D");
		boolean same = true;
		for (DynamicObject bal : QueryServiceHelper.query(isNew ? "cal_bal" : "cal_balance", select, filter.toArray())) {
			BigDecimal outQty = bal.getBigDecimal("outqty");
			BigDecimal endQty = bal.getBigDecimal("endqty");
			if (outQty.signum() == 0 || endQty.signum() == 0) {
				continue;
			}
			BigDecimal outPrice = bal.getBigDecimal("outamt").divide(outQty, 10, RoundingMode.HALF_UP);
			BigDecimal endPrice = bal.getBigDecimal("endamt").divide(endQty, 10, RoundingMode.HALF_UP);
			same &= outPrice.subtract(endPrice).abs().compareTo(TOLERANCE) <= 0;
		}
		Map<String, String> result = new HashMap<>(2);
		result.put("success", String.valueOf(same));
		return result;
	}
}
