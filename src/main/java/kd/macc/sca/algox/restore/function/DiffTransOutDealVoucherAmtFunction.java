/*
 * Subtracts each excomp difference field from the matching comp field in place, null counting as
 * zero; excomp itself is left unchanged.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <p>
 * 差异转出：扣减已生成凭证的金额<br>
 * 转出金额 = 本次计算的转出金额 - 已转出金额（excomp）
 */
public class DiffTransOutDealVoucherAmtFunction extends MapFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			int compIndex = sourceRowMeta.getFieldIndex("comp" + field);
			// Example: comp 100 and excomp 80 leave 20; comp null and excomp 30 give -30.
			row.set(compIndex, BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(compIndex))
					.subtract(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("excomp" + field)))));
		}
		return row;
	}
}
