/*
 * Lets an extension redirect reads to another cost account, given the current one.
 */
package kd.sdk.macc.sca.extpoint;

/**
 * 成本还原来源账簿扩展点（MACC_SCA_COSTREC_SOURCEACCOUNT）：返回读取完工、结存数据的来源账簿，
 * 小于等于 0 或等于本账簿表示不映射
 */
public interface ICostRecoverySourceAccountPlugin {

	long getSourceCostAccountId(Long costAccountId);
}
