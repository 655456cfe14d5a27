/*
 * Splits each row's opening-plus-current quantity, amount and every difference field into a
 * completed part and an ending work-in-process part using a completion ratio per cost object. The
 * ratio comes from the main/joint/by-product map and can use an equivalent quantity in place of
 * the ending quantity. The rows are modified in place and emitted with the source RowMeta.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * <p>
 * 在产品计算：成本对象耗用的材料数量、金额和差异（期初+本期）分为完工和期末在产<br>
 * 完工比例 = 主联产品完工数量 / (主联产品完工数量 + 期末在产数量)；成本中心设了在产品分配标准且有约当产量时，
 * 期末在产数量取约当产量；主联产品均已完工时全部完工。期末 = 期初 + 本期 - 完工
 */
public class DiffAllocInCostCalcSumFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private DiffCalcDataArgs args;
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	private Map<String, String> diffProAllocStdMap;
	private Map<String, BigDecimal> equivalentMap;
	private DebugInfoMsgHandler msgHander;

	public DiffAllocInCostCalcSumFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
										  Map<String, String> diffProAllocStdMap, Map<String, BigDecimal> equivalentMap, DebugInfoMsgHandler msgHander) {
		this.args = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.diffProAllocStdMap = diffProAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.msgHander = msgHander;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// The precision column is optional; a negative index means it is absent.
		int precisionIndex = sourceRowMeta.getFieldIndex("precision", false);
		for (RowX row : rows) {
			BigDecimal compRadio = getCompRadio(row);
			Integer precision = precisionIndex < 0 ? null : row.getInteger(precisionIndex);
			// Quantities are rounded to the row's precision or to 10 places when none is
			// available; amounts and differences use the amount precision from args.
			int qtyScale = precision == null ? 10 : precision;
			split(row, "startqty", "currqty", "compqty", "endqty", compRadio, qtyScale);
			split(row, "startamt", "curramt", "compamt", "endamt", compRadio, args.getAmtPrecision());
			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				split(row, "start" + field, "curr" + field, "comp" + field, "end" + field, compRadio, args.getAmtPrecision());
			}
			collector.collect(row);
		}
	}

	private BigDecimal getCompRadio(RowX row) {
		Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
		Map<Long, CalcResultObjectInfo> productGroupCostObjMap = mainJoinSideCostObjectInfoMap == null ? null
				: mainJoinSideCostObjectInfoMap.get(costobject);
		// 无计算结果的成本对象全部留在在产
		if (productGroupCostObjMap == null || productGroupCostObjMap.isEmpty()) {
			return BigDecimal.ZERO;
		}
		if (ScaCalcHelper.isMainJoinAllFacted(productGroupCostObjMap)) {
			// When every main and joint product is finished, the ratio is 1, so all cost moves to
			// completed.
			return BigDecimal.ONE;
		}
		BigDecimal finQty = ScaCalcHelper.getMainAndJoinProFinQty(productGroupCostObjMap);
		BigDecimal endQty = ScaCalcHelper.getMainAndJoinProEndQty(productGroupCostObjMap);
		Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
		// The equivalent quantity is tried only when the cost center is a key in
		// diffProAllocStdMap, with the id as a string, and equivalentMap is present.
		if (diffProAllocStdMap != null && diffProAllocStdMap.containsKey(String.valueOf(costcenter)) && equivalentMap != null) {
			Long subelement = row.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
			// A null or 0 costsubelement falls back to the subelement column.
			if (subelement == null || subelement == 0L) {
				subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
			}
			BigDecimal equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap, args.getCostaccountId(),
					row.getLong(sourceRowMeta.getFieldIndex("manuorg")), costcenter, costobject, subelement);
			// Only a positive equivalent replaces the ending quantity; otherwise the quantity from
			// the map stays.
			if (equivalent != null && equivalent.compareTo(BigDecimal.ZERO) > 0) {
				endQty = equivalent;
			}
		}
		BigDecimal totalQty = finQty.add(endQty);
		// Example: finished 30, ending 70 gives 0.3; an equivalent of 20 gives 30 / 50 = 0.6; a
		// zero total gives 0, not a division error.
		BigDecimal compRadio = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
				: finQty.divide(totalQty, 10, RoundingMode.HALF_UP);
		// The debug message is written only for the cost object equal to the debug column value.
		if (StringUtils.isNotEmpty(args.getDebugColValue()) && args.getDebugColValue().equals(String.valueOf(costobject))
				&& msgHander != null) {
			msgHander.dealInfoMsg(String.format("costobject:%s,finQty:%s,endQty:%s,compRadio:%s", costobject, finQty, endQty, compRadio));
		}
		return compRadio;
	}

	private void split(RowX row, String startField, String currField, String compField, String endField, BigDecimal compRadio, int scale) {
		BigDecimal total = getValue(row, startField).add(getValue(row, currField));
		// Only the completed part is rounded. The ending part is the remainder, so comp + end
		// always equals start + curr: 40 + 60 at ratio 0.25 and scale 2 gives comp 25.00 and end
		// 75.00.
		BigDecimal comp = total.multiply(compRadio).setScale(scale, RoundingMode.HALF_UP);
		row.set(sourceRowMeta.getFieldIndex(compField), comp);
		row.set(sourceRowMeta.getFieldIndex(endField), total.subtract(comp));
	}

	private BigDecimal getValue(RowX row, String field) {
		return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
	}
}
