/*
 * Carries the org, cost account, markup flag and group account type of a cost calculation. Only
 * getters exist, so the fields stay null or false unless set through serialization or reflection.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;

/**
 * 成本计算参数
 */
public class CostCalcArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long orgId;
	private Long costAccountId;
	private boolean extMarkup;
	private String groupAccountType;

	public Long getOrgId() {
		return orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public boolean isExtMarkup() {
		return extMarkup;
	}

	public String getGroupAccountType() {
		return groupAccountType;
	}
}
