/*
 * Maps each cost recovery task step to its code, and maps a code back to its localized step name
 * for display.
 */
package kd.macc.sca.algox.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;

/**
 * 成本还原任务的步骤：编码与名称
 */
public enum FactCostReductItemEnum {

	CALCTASKCHECK(FactCostReductCalcCheck.CALCTASKCHECK),
	CLEARPREDATA(FactCostReductCalcCheck.CLEARPREDATA),
	CLEARCURRDATA(FactCostReductCalcCheck.CLEARCURRDATA),
	/**
	 * Its code is a literal string here, unlike the other steps, whose codes come from
	 * FactCostReductCalcCheck constants.
	 */
	RECALCREDUCTPARAM("recalcreductparam"),
	GETMATLOWLEVEL(FactCostReductCalcCheck.GETMATLOWLEVEL),
	COSTREDUCT(FactCostReductCalcCheck.COSTREDUCT);

	private final String value;

	FactCostReductItemEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Checks the code against each step in turn. Both clear steps share one name, and a code that
	 * matches no step returns null.
	 */
	public static String getName(String value) {
		if (CALCTASKCHECK.value.equals(value)) {
			return ResManager.loadKDString("计算前检查", "FactCostReductItemEnum_0", "macc-sca-algox");
		}
		if (CLEARPREDATA.value.equals(value) || CLEARCURRDATA.value.equals(value)) {
			return ResManager.loadKDString("清除已有数据", "FactCostReductItemEnum_1", "macc-sca-algox");
		}
		if (RECALCREDUCTPARAM.value.equals(value)) {
			return ResManager.loadKDString("生成半成品结构", "FactCostReductItemEnum_2", "macc-sca-algox");
		}
		if (GETMATLOWLEVEL.value.equals(value)) {
			return ResManager.loadKDString("获取低阶码层级", "FactCostReductItemEnum_3", "macc-sca-algox");
		}
		if (COSTREDUCT.value.equals(value)) {
			return ResManager.loadKDString("成本还原", "FactCostReductItemEnum_4", "macc-sca-algox");
		}
		return null;
	}
}
