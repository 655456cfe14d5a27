/*
 * Three kinds of cost calculation task: finish, realtime finish, period end.
 */
package kd.macc.cad.common.constants;

/**
 * 成本计算任务类型
 */
public enum CalcTaskType {

	FinishCalc,
	RealtimeFinishCalc,
	PeriodEndCalc;

}
