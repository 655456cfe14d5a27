/*
 * Maps each system parameter constant to its stored string value, here "1".
 */
package kd.macc.cad.common.enums;

/**
 * 系统参数值
 */
public enum SysParamEnum {

	/** 还原维度：按核算组织 */
	RESTOREDIMENSION_ORG("1");

	private final String value;

	SysParamEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
