/*
 * Splits the completed part of a cost object's row among the other members of its product group,
 * emitting one extra row per member. For each input row the group map is looked up by the row's
 * cost object, getJoinWeightMap turns the members' finish quantities and weights into ratios, and
 * allocToJoinProduct copies the row per member, gives the copy its share and subtracts that share
 * from the original. The original row is always emitted last, holding what the shares leave; a row
 * with no group or a one-member group passes through only relabelled.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * <p>
 * 主联分摊：主产品成本对象的完工部分按主联产品的完工数量×权重分给各主联产品（关联成本对象），<br>
 * 分出的部分同时作为该产品的本期发生；期末在产留在主产品；副产品不参与分摊。无主联关系的成本对象关联自身
 */
public class DiffAllocMainJoinAllocSumFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private DiffCalcDataArgs args;
	/**
	 * Keyed by cost object, then by the cost objects of its group, including itself; when null,
	 * every row passes through with itself as related cost object.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;

	public DiffAllocMainJoinAllocSumFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.args = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		for (RowX row : rows) {
			Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
			Map<Long, CalcResultObjectInfo> productGroupCostObjMap = mainJoinSideCostObjectInfoMap == null ? null
					: mainJoinSideCostObjectInfoMap.get(costobject);
			// The row's own entry in its group supplies the product type; without one the type
			// defaults to "C".
			CalcResultObjectInfo mainInfo = productGroupCostObjMap == null ? null : productGroupCostObjMap.get(costobject);
			row.set(sourceRowMeta.getFieldIndex("relacostobject"), costobject);
			row.set(sourceRowMeta.getFieldIndex("relaproducttype"), mainInfo == null || mainInfo.getProductType() == null
					? "C" : mainInfo.getProductType());
			// An empty map means no split: no group, a group of one, a zero total weight, or no
			// other member with a nonzero weighted quantity.
			Map<Long, BigDecimal> joinWeightMap = getJoinWeightMap(costobject, productGroupCostObjMap);
			if (!joinWeightMap.isEmpty()) {
				allocToJoinProduct(row, productGroupCostObjMap, joinWeightMap, collector);
			}
			collector.collect(row);
		}
	}

	/**
	 * 主产品之外分摊完工的主联产品：成本对象 -> 分摊比例；仅主产品自己时为空
	 */
	private Map<Long, BigDecimal> getJoinWeightMap(Long costobject, Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
		Map<Long, BigDecimal> joinWeightMap = new LinkedHashMap<>(8);
		if (productGroupCostObjMap == null || productGroupCostObjMap.size() <= 1) {
			return joinWeightMap;
		}
		// Weights are used only if some non-"B" member has a nonzero weight; otherwise every
		// non-"B" member counts with weight 1, so the split follows finish quantity alone.
		boolean hasWeight = false;
		for (CalcResultObjectInfo info : productGroupCostObjMap.values()) {
			if (!"B".equals(info.getProductType()) && BigDecimalUtils.getBigDecimalOrZero(info.getWeight()).compareTo(BigDecimal.ZERO) != 0) {
				hasWeight = true;
			}
		}
		BigDecimal totalWeight = BigDecimal.ZERO;
		Map<Long, BigDecimal> weightMap = new LinkedHashMap<>(8);
		for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
			CalcResultObjectInfo info = entry.getValue();
			if ("B".equals(info.getProductType())) {
				continue;
			}
			// Example: A (weight 2, finish 10) and J (weight 1, finish 20) give 20 and 20, total
			// 40, so J's ratio is 0.5000000000; type "B" members never enter the total.
			BigDecimal weight = hasWeight ? BigDecimalUtils.getBigDecimalOrZero(info.getWeight()) : BigDecimal.ONE;
			weight = weight.multiply(info.getFinishQty());
			weightMap.put(entry.getKey(), weight);
			totalWeight = totalWeight.add(weight);
		}
		if (totalWeight.compareTo(BigDecimal.ZERO) == 0) {
			return joinWeightMap;
		}
		for (Map.Entry<Long, BigDecimal> entry : weightMap.entrySet()) {
			// The row's own cost object is left out, so its share is whatever remains after the
			// others are subtracted; ratios keep 10 decimals.
			if (!entry.getKey().equals(costobject) && entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
				joinWeightMap.put(entry.getKey(), entry.getValue().divide(totalWeight, 10, RoundingMode.HALF_UP));
			}
		}
		return joinWeightMap;
	}

	/**
	 * 完工部分分给其他主联产品，尾差留在主产品
	 */
	private void allocToJoinProduct(RowX row, Map<Long, CalcResultObjectInfo> productGroupCostObjMap, Map<Long, BigDecimal> joinWeightMap,
									Collector collector) {
		List<String[]> compFields = new ArrayList<>(16);
		compFields.add(new String[]{"compqty", "currqty"});
		compFields.add(new String[]{"compamt", "curramt"});
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			compFields.add(new String[]{"comp" + field, "curr" + field});
		}
		int precisionIndex = sourceRowMeta.getFieldIndex("precision", false);
		Integer precision = precisionIndex < 0 ? null : row.getInteger(precisionIndex);
		// Completed values are captured before any subtraction, so every member's share is
		// computed from the original completed value, not from what earlier members left.
		BigDecimal[] mainComps = new BigDecimal[compFields.size()];
		for (int i = 0; i < compFields.size(); i++) {
			mainComps[i] = getValue(row, compFields.get(i)[0]);
		}
		for (Map.Entry<Long, BigDecimal> entry : joinWeightMap.entrySet()) {
			RowX joinRow = row.copy();
			joinRow.set(sourceRowMeta.getFieldIndex("relacostobject"), entry.getKey());
			joinRow.set(sourceRowMeta.getFieldIndex("relaproducttype"), productGroupCostObjMap.get(entry.getKey()).getProductType());
			// Opening and closing fields are zeroed on the copy, so those balances stay only on
			// the original row.
			for (String field : sourceRowMeta.getFieldNames()) {
				if (field.startsWith("start") || field.startsWith("end")) {
					joinRow.set(sourceRowMeta.getFieldIndex(field), BigDecimal.ZERO);
				}
			}
			for (int i = 0; i < compFields.size(); i++) {
				String[] fields = compFields.get(i);
				// Quantities round to the row's precision field, or to 10 places when the row meta
				// has no such field; amounts round to the configured amount precision.
				int scale = "compqty".equals(fields[0]) ? (precision == null ? 10 : precision) : args.getAmtPrecision();
				BigDecimal comp = mainComps[i].multiply(entry.getValue()).setScale(scale, RoundingMode.HALF_UP);
				joinRow.set(sourceRowMeta.getFieldIndex(fields[0]), comp);
				// The share becomes both the completed and the current value of the member and is
				// subtracted from both on the original; example: compamt 100 with ratio 0.5 and
				// amount precision 2 gives 50.00 to J and leaves 50.00 on A, with any rounding
				// residue staying on A.
				joinRow.set(sourceRowMeta.getFieldIndex(fields[1]), comp);
				row.set(sourceRowMeta.getFieldIndex(fields[0]), getValue(row, fields[0]).subtract(comp));
				row.set(sourceRowMeta.getFieldIndex(fields[1]), getValue(row, fields[1]).subtract(comp));
			}
			collector.collect(joinRow);
		}
	}

	/**
	 * Reads a decimal field by name, with null read as zero.
	 */
	private BigDecimal getValue(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}
}
