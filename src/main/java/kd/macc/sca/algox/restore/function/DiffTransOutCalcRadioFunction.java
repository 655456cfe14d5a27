/*
 * Spreads each difference column of a group across the group's rows into the matching
 * "comp"-prefixed column. A one-row group simply copies each amount. For several rows, factAmtCalc
 * gets per-row weights from getFactRowsWeight and splits the amount read from the group's first
 * row by those weights. Each share is rounded to the amount precision, and the rounding remainder
 * goes to the row with the largest absolute weight. Weights come from graded product group weights
 * when gradeWeightCalc can apply them, otherwise from quantity shares, otherwise from equal
 * shares.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * <p>
 * 组内计算差异转移转出分摊的金额与比例<br>
 * 处理逻辑：1.组内只有一行时，差异金额全部分给该行；<br>
 * _2.多行时，优先按分级产品组权重计算比例，不可用时按数量计算比例；<br>
 * _3.按比例分摊差异金额，尾差补到比例最大的一行
 */
public class DiffTransOutCalcRadioFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the amount precision used to round each share.
	 */
	private DiffCalcDataArgs args = null;

	//分级产品组 -> 来源字段名
	//权重的key为：分级产品组@来源字段值
	private Map<Long, String> groupFieldMap = null;
	private Map<String, BigDecimal> groupWeightMap = null;
	
	public  DiffTransOutCalcRadioFunction(
			DiffCalcDataArgs args,Map<Long, String> groupFieldMap,
			Map<String, BigDecimal> groupWeightMap) {
		this.args = args;
		this.groupFieldMap = groupFieldMap;
		this.groupWeightMap = groupWeightMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : rows) {
			listRows.add(row);
		}
		if (listRows.size() == 1) {
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				listRows.get(0).set(sourceRowMeta.getFieldIndex("comp" + field),
						listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex(field)));
			}
		} else {
			// factAmtCalc writes the comp columns directly into the rows held in listRows.
			int returnCode = factAmtCalc(listRows);
			if (returnCode == 0) {
				RowX row = listRows.get(0);
				row.set(sourceRowMeta.getFieldIndex("sourcebill"), 0L);
				row.set(sourceRowMeta.getFieldIndex("sourcebillentry"), 0L);
				for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
					row.set(sourceRowMeta.getFieldIndex("comp" + field),
							row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
				}
				listRows = Lists.newArrayList();
				listRows.add(row);
			}
		}
		for (RowX row : listRows) {
			collector.collect(row);
		}
	}


	// 实际转移比例计算逻辑
	private int factAmtCalc(List<RowX> listRows) {
		Map<RowX, BigDecimal> factRowsWeightMap = getFactRowsWeight(listRows);

		RowX fillDiffRow = null;
		BigDecimal maxRadio = BigDecimal.ZERO;
		// The fill row is the entry with the largest absolute weight. On ties the entry met first in
		// HashMap order is kept, which is not row order.
		for (Map.Entry<RowX, BigDecimal> entry : factRowsWeightMap.entrySet()) {
			if (fillDiffRow == null || entry.getValue().abs().compareTo(maxRadio.abs()) > 0) {
				maxRadio = entry.getValue();
				fillDiffRow = entry.getKey();
			}
		}

		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {

			// The total to split is taken from the first row only; a null counts as zero, and a
			// zero amount leaves that comp column untouched on every row.
			BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex(field)));
			if (amount.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal diffAmt = amount;

			for (RowX row : listRows) {
				BigDecimal radio = factRowsWeightMap.get(row);
				if (radio == null) {
					continue;
				}
				// Example: amount 100.00, precision 2 and three weights of 0.3333333333 give 33.33
				// each, leaving 0.01 in diffAmt.
				BigDecimal cost = radio.multiply(amount)
						.setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
				row.set(sourceRowMeta.getFieldIndex("comp" + field), cost);
				diffAmt = diffAmt.subtract(cost);
			}

			// The remainder is added to the fill row's share, so in the example that row ends at
			// 33.34 and the shares sum back to 100.00.
			if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
				if (fillDiffRow != null) {
					BigDecimal cost = fillDiffRow.getBigDecimal(sourceRowMeta.getFieldIndex("comp" + field));
					cost = cost.add(diffAmt);
					fillDiffRow.set(sourceRowMeta.getFieldIndex("comp" + field), cost);
				}
			}

		}
		return 1;
	}

	private Map<RowX, BigDecimal> getFactRowsWeight(List<RowX> rows) {
		Map<RowX, BigDecimal> rowWeightMap = new HashMap<>(10);
		if (rows.size() == 1) {
			rowWeightMap.put(rows.get(0), BigDecimal.ONE);
			return rowWeightMap;
		}

		//按分级产品组权重计算
		if(gradeWeightCalc(rowWeightMap, rows)){
			return rowWeightMap;
		}

		// Quantity fallback: each row's weight is its qty divided by the group's total qty, with
		// null qty read as zero.
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal maxQty = BigDecimal.ZERO;
		for (RowX row : rows) {
			BigDecimal proFinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			totalQty = totalQty.add(proFinQty);
			if (proFinQty.abs().compareTo(maxQty) > 0) {
				maxQty =  proFinQty.abs();
			}
		}
		// When quantities cancel out, for example 5 and -5, the largest absolute qty (5) becomes
		// the divisor, giving weights 1 and -1.
		if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
			totalQty = maxQty;
		}

		// All quantities zero or null: every row gets an equal share to 10 places, for example
		// 0.3333333333 each for three rows.
		if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
			BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()),10, RoundingMode.HALF_UP);
			for (RowX row : rows) {
				rowWeightMap.put(row,radio);
			}
			return rowWeightMap;
		}

		for (RowX row : rows) {
			BigDecimal proFinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			// Example: qty 2 and 6 give a total of 8 and weights 0.25 and 0.75.
			rowWeightMap.put(row, proFinQty.divide(totalQty, 10, RoundingMode.HALF_UP));
		}
		return rowWeightMap;
	}

	/**
	 * Returns false, leaving rowWeightMap empty so the caller falls back to quantities, when
	 * either map is null, there is no gradeprodgroup or matching fact source column, the first
	 * row's group is empty, or any row's group@value key has no weight. The map is filled only
	 * after every row's weight has been found.
	 */
	private boolean gradeWeightCalc(Map<RowX, BigDecimal> rowWeightMap, List<RowX> rows) {
		if(this.groupFieldMap == null || this.groupWeightMap == null){
			return false;
		}

		int factgradeprodgroupIndex = sourceRowMeta.getFieldIndex("gradeprodgroup",false);
		if(factgradeprodgroupIndex < 0){
			return false;
		}
		// The group comes from the first row and is applied to every row in the group.
		Long factgradeprodgroup = rows.get(0).getLong(factgradeprodgroupIndex);
		if(CadEmptyUtils.isEmpty(factgradeprodgroup)){
			return false;
		}

		String srcField = groupFieldMap.get(factgradeprodgroup);
		int srcFieldIndex = sourceRowMeta.getFieldIndex("fact"+srcField,false);
		if(srcFieldIndex < 0){
			return false;
		}

		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal maxQty = BigDecimal.ZERO;
		for (RowX row : rows) {
			BigDecimal factqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			String srcVal = row.getString(srcFieldIndex);
			//分级产品组@来源字段值
			BigDecimal weight = groupWeightMap
							.get(String.format("%s@%s",factgradeprodgroup,srcVal));
			if(weight == null){
				return false;
			}
			// Weighted qty is qty × weight at 10 places. Example: qty 4 with weight 1.5 gives 6,
			// and qty 2 with weight 1 gives 2, for a total of 8.
			totalQty = totalQty.add(factqty.multiply(weight).setScale(10, RoundingMode.HALF_UP));
			if (factqty.abs().compareTo(maxQty) > 0) {
				maxQty =  factqty.abs();
			}
		}
		if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
			totalQty = maxQty;
		}

		if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
			BigDecimal radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()),10, RoundingMode.HALF_UP);
			for (RowX row : rows) {
				rowWeightMap.put(row,radio);
			}
			return true;
		}

		for (RowX row : rows) {
			BigDecimal factqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
			String srcVal = row.getString(srcFieldIndex);
			BigDecimal weight = groupWeightMap
					.get(String.format("%s@%s",factgradeprodgroup,srcVal));
			// The weighted qty is recomputed in the same way so the numerator matches the terms of
			// the total; the example yields 0.75 and 0.25.
			factqty =  factqty.multiply(weight).setScale(10, RoundingMode.HALF_UP);
			rowWeightMap.put(row, factqty.divide(totalQty, 10, RoundingMode.HALF_UP));
		}
		
		return true;
	}

}
