/*
 * Treats a null BigDecimal as zero so row arithmetic can run on empty fields.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

	/**
	 * null 按 0 处理
	 */
	public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
