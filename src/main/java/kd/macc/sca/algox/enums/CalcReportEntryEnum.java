/*
 * Step codes of calc report entries; each constant's id equals its own name.
 */
package kd.macc.sca.algox.enums;

/**
 * 计算报告的步骤分录：id 为分录的步骤编码
 */
public enum CalcReportEntryEnum {

	lowLevelCodeCalc("lowLevelCodeCalc"),
	inventoryCheck("inventoryCheck"),
	costCheck("costCheck");

	public final String id;

	CalcReportEntryEnum(String id) {
		this.id = id;
	}
}
