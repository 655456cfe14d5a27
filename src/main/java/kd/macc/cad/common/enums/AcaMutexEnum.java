/*
 * One lock type; AcaMutexHelper stores its name() as locktype.
 */
package kd.macc.cad.common.enums;

/**
 * 实际成本的互斥锁类型
 */
public enum AcaMutexEnum {

	CALC_COSTREDC;

}
