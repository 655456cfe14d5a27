/*
 * Carries the inputs a calculation check runs on. Whoever starts the checks fills it through the
 * setters, and each check reads it through AbstractSingleCalcCheckAction.getContext(). All fields
 * start null except manuOrgId, which is 0, and params, which is an empty map.
 */
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * What a calculation check runs on: org, cost account, period and its dates, the production org,
 * the run's parameters and the check's own parameter object.
 */
public class CalcCheckContext {

	private Long orgId;

	private Long costAccountId;

	private Long periodId;

	private Date periodStartDate;

	private Date periodEndDate;

	/**
	 * Primitive, so an unset production org reads as 0, not null.
	 */
	private long manuOrgId;

	/**
	 * getParams returns this live map, so entries put by one reader are seen by every later check
	 * sharing the context. setParams replaces the map, and setting null makes getParams return
	 * null.
	 */
	private Map<String, Object> params = new HashMap<>(16);

	private JSONObject checkParamJs;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Date getPeriodStartDate() {
		return periodStartDate;
	}

	public void setPeriodStartDate(Date periodStartDate) {
		this.periodStartDate = periodStartDate;
	}

	public Date getPeriodEndDate() {
		return periodEndDate;
	}

	public void setPeriodEndDate(Date periodEndDate) {
		this.periodEndDate = periodEndDate;
	}

	public long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public JSONObject getCheckParamJs() {
		return checkParamJs;
	}

	public void setCheckParamJs(JSONObject checkParamJs) {
		this.checkParamJs = checkParamJs;
	}
}
