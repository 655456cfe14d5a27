/*
 * Sets each row's total quantity, amount and difference fields to its current values, and gives
 * rows without a cost sub-element the row's element and sub-element as cost element and cost
 * sub-element.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * <p>
 * 汇总差异：本期发生计入累计（与上期的累计合并后即为本期累计）；<br>
 * 数量、标准金额行（无子要素）取物料的成本要素和子要素，以便与同子要素的差异行及上期结果合并
 */
public class DiffAllocResultSumDealFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		for (RowX row : rows) {
			// The total fields are overwritten, not added to; a null current value becomes a null
			// total.
			copy(row, "currqty", "totalqty");
			copy(row, "curramt", "totalamt");
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				copy(row, "curr" + field, "total" + field);
			}
			Long costsubelement = row.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
			Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
			Long element = row.getLong(sourceRowMeta.getFieldIndex("element"));
			// A cost sub-element of null or 0 counts as missing, and the fill happens only when
			// both element and sub-element are present.
			if ((costsubelement == null || costsubelement == 0L) && subelement != null && element != null) {
				row.set(sourceRowMeta.getFieldIndex("costelement"), element);
				row.set(sourceRowMeta.getFieldIndex("costsubelement"), subelement);
			}
			collector.collect(row);
		}
	}

	private void copy(RowX row, String srcField, String destField) {
		row.set(sourceRowMeta.getFieldIndex(destField), row.getBigDecimal(sourceRowMeta.getFieldIndex(srcField)));
	}
}
