/*
 * Recomputes each row's sub-element standard amount as quantity times sub-element standard cost,
 * rounded to the amount precision, then adds the gap to the group's standard amount onto the row
 * with the largest absolute amount, so the group total matches it exactly.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <p>
 * 材料分配单分录按子要素标准单价拆分标准金额：子要素标准金额 = 数量 × 子要素标准单价，尾差补到金额最大的子要素，<br>
 * 使各子要素合计等于分录标准金额
 */
public class DiffAllocMatBillStdCalcFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private DiffCalcDataArgs args;

	public DiffAllocMatBillStdCalcFunction(DiffCalcDataArgs args) {
		this.args = args;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		List<RowX> listRows = new ArrayList<>(10);
		for (RowX row : rows) {
			listRows.add(row);
		}
		int amtIndex = sourceRowMeta.getFieldIndex("substandardamt");
		// The target total comes from the first row only, so all rows of a group are expected to
		// carry the same value.
		BigDecimal diffAmt = getValue(listRows.get(0), "standardamt");
		RowX fillRow = listRows.get(0);
		for (RowX row : listRows) {
			BigDecimal amount = getValue(row, "qty").multiply(getValue(row, "substandardcost"))
					.setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
			row.set(amtIndex, amount);
			diffAmt = diffAmt.subtract(amount);
			// Ties keep the earlier row; example: standardamt 10.00 and computed amounts 3.33 and
			// 6.66 leave 0.01, which lands on the 6.66 row to give 6.67.
			if (amount.abs().compareTo(getValue(fillRow, "substandardamt").abs()) > 0) {
				fillRow = row;
			}
		}
		fillRow.set(amtIndex, getValue(fillRow, "substandardamt").add(diffAmt));
		for (RowX row : listRows) {
			collector.collect(row);
		}
	}

	private BigDecimal getValue(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}
}
