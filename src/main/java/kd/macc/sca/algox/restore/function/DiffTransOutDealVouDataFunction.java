/*
 * Splits a group into rows with a product and rows without one, emits the former at once, then
 * completes each product-less row and emits it after them.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * <p>
 * 差异转出关联已生成凭证的金额<br>
 * 只有凭证侧的行（右关联行）没有本次的差异，转出金额为0，其余的空字段取组内有差异的行，<br>
 * 以便冲回已转出的金额
 */
public class DiffTransOutDealVouDataFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		List<RowX> vouRows = new ArrayList<>(10);
		RowX calcRow = null;
		for (RowX row : rows) {
			// 右关联补进来的行：左侧字段为空（差异行的产品总有值）
			if (row.get(sourceRowMeta.getFieldIndex("product")) == null) {
				vouRows.add(row);
			} else {
				// The first row with a product serves as the template for filling.
				if (calcRow == null) {
					calcRow = row;
				}
				collector.collect(row);
			}
		}
		for (RowX vouRow : vouRows) {
			for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
				String field = sourceRowMeta.getFieldNames()[i];
				if (vouRow.get(i) != null) {
					continue;
				}
				// Null fields starting with "comp" or "excomp" become zero; any other null field
				// takes the template's value, and stays null when the group has no row with a
				// product.
				if (field.startsWith("comp") || field.startsWith("excomp")) {
					vouRow.set(i, BigDecimal.ZERO);
				} else if (calcRow != null) {
					vouRow.set(i, calcRow.get(i));
				}
			}
			collector.collect(vouRow);
		}
	}
}
