/*
 * Spreads each current difference field, read from the first row of the group, across all rows by
 * their share of total quantity, falling back to standard amount when total quantity is zero and
 * to equal shares when that total is zero too. Every share is rounded to the amount precision and
 * the rounding remainder goes to the row with the largest absolute weight.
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
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <p>
 * 材料耗用分配单共耗分配<br>
 * 共耗的材料分配单每个分录都关联了同一笔差异调整明细，按分录的分配数量（无数量时按标准金额、再无时平均）分摊差异，<br>
 * 尾差补到比例最大的分录
 */
public class DiffAllocPubMatAllocFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private DiffCalcDataArgs args;

	public DiffAllocPubMatAllocFunction(DiffCalcDataArgs args) {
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
		String weightField = getTotal(listRows, "qty").compareTo(BigDecimal.ZERO) != 0 ? "qty" : "standardamt";
		BigDecimal totalWeight = getTotal(listRows, weightField);
		RowX fillRow = listRows.get(0);
		for (RowX row : listRows) {
			if (getValue(row, weightField).abs().compareTo(getValue(fillRow, weightField).abs()) > 0) {
				fillRow = row;
			}
		}
		for (String field : DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")) {
			int index = sourceRowMeta.getFieldIndex(field);
			// Only the first row's value is used as the amount to split; the loop then overwrites
			// every row's field, the first included, with its share.
			BigDecimal amount = getValue(listRows.get(0), field);
			BigDecimal diffAmt = amount;
			for (RowX row : listRows) {
				// Ratios keep 10 decimals; with three rows and zero total weight each row gets
				// 0.3333333333.
				BigDecimal radio = totalWeight.compareTo(BigDecimal.ZERO) == 0
						? BigDecimal.ONE.divide(BigDecimal.valueOf(listRows.size()), 10, RoundingMode.HALF_UP)
						: getValue(row, weightField).divide(totalWeight, 10, RoundingMode.HALF_UP);
				BigDecimal cost = amount.multiply(radio).setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
				row.set(index, cost);
				diffAmt = diffAmt.subtract(cost);
			}
			// Example: amount 100.00 over quantities 1, 1, 1 gives 33.33 each and leaves 0.01;
			// with equal weights the first row is the fill row and ends at 33.34.
			fillRow.set(index, getValue(fillRow, field).add(diffAmt));
		}
		for (RowX row : listRows) {
			collector.collect(row);
		}
	}

	private BigDecimal getTotal(List<RowX> rows, String field) {
		BigDecimal total = BigDecimal.ZERO;
		for (RowX row : rows) {
			total = total.add(getValue(row, field));
		}
		return total;
	}

	private BigDecimal getValue(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}
}
