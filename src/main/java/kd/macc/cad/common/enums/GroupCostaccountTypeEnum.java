/*
 * Holds accounttype code "1"; GroupCostHelper reads an empty accounttype as this value.
 */
package kd.macc.cad.common.enums;

/**
 * 成本账簿的核算类型：普通核算（其它值为集团类核算）
 */
public enum GroupCostaccountTypeEnum {

	COSTACCOUNT_TYPE_COMMON("1");

	private final String value;

	GroupCostaccountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
