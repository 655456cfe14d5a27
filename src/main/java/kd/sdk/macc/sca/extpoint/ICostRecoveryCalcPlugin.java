/*
 * Callbacks an extension implements, receiving the calculation parameters as a JSON string.
 */
package kd.sdk.macc.sca.extpoint;

/**
 * 成本还原计算扩展点（MACC_SCA_COSTREC_CALC）：计算前、计算后，参数为计算参数的 JSON
 */
public interface ICostRecoveryCalcPlugin {

	void costRecoveryCalcBefore(String calcJson);

	void costRecoveryCalcAfter(String calcJson);
}
