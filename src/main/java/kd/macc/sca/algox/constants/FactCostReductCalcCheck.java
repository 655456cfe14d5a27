/*
 * Five string codes for the check items of a cost reduction task record.
 */
package kd.macc.sca.algox.constants;

/**
 * 成本还原任务记录的检查项编码，与 FactCostReductItemEnum 的 value 一致
 */
public class FactCostReductCalcCheck {

	/**
	 * Each value is its constant name in lower case.
	 */
	public static final String CALCTASKCHECK = "calctaskcheck";
	public static final String CLEARPREDATA = "clearpredata";
	public static final String CLEARCURRDATA = "clearcurrdata";
	public static final String GETMATLOWLEVEL = "getmatlowlevel";
	public static final String COSTREDUCT = "costreduct";

}
