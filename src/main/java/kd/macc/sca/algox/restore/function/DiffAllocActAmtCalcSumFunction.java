/*
 * For every row and each of the five prefixes, the function sets stdcost to the standard amount
 * and actcostupamt to that amount plus all 13 difference fields. It writes into the incoming row,
 * so the source must already carry these columns and batchgroupId. It then assigns a save batch
 * from the cost object id.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <p>
 * 汇总计算实际成本发生额：标准成本 = 标准金额，实际成本 = 标准金额 + 各项差异（期初、本期、完工、期末、累计）；<br>
 * 按成本对象分保存批次，同一成本对象的结果在一个批次保存
 */
public class DiffAllocActAmtCalcSumFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private static final String[] PREFIXES = new String[]{"start", "curr", "comp", "end", "total"};

	private DiffCalcDataArgs args;
	private int batchSize;

	public DiffAllocActAmtCalcSumFunction(DiffCalcDataArgs args, int batchSize) {
		this.args = args;
		this.batchSize = batchSize;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		for (RowX row : rows) {
			for (String prefix : PREFIXES) {
				BigDecimal stdAmt = getValue(row, prefix + "amt");
				BigDecimal actAmt = stdAmt;
				// With prefix "end" this adds endorddiff through endreservediffy, each null
				// treated as 0.
				for (String field : DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, prefix)) {
					actAmt = actAmt.add(getValue(row, field));
				}
				row.set(sourceRowMeta.getFieldIndex(prefix + "stdcost"), stdAmt);
				row.set(sourceRowMeta.getFieldIndex(prefix + "actcostupamt"), actAmt);
			}
			Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			// floorMod gives a value from 0 to batchSize - 1 even for negative ids, so cost object
			// 1005 with batchSize 10 goes to batch 5; a null cost object goes to batch 0.
			row.set(sourceRowMeta.getFieldIndex("batchgroupId"), Math.floorMod(costobject == null ? 0L : costobject, batchSize));
			collector.collect(row);
		}
	}

	private BigDecimal getValue(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}
}
