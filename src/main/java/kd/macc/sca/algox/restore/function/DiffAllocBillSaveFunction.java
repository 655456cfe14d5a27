/*
 * Each group of rows becomes sca_purchdiffalloc bills that are saved in one call, and no rows are
 * emitted. The rows are sorted by element and sub-element number. Each row then gives up to two
 * entries: its completed amounts under business type 00 and its ending work-in-process amounts
 * under 01. Entries go to the bill keyed by business type and the DIM_FIELDS values. The cost
 * center comes from the main/joint/by-product map, keyed by the cost object and then the related
 * cost object.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * <p>
 * 按物料分组保存差异分配单（sca_purchdiffalloc）<br>
 * 每个物料维度+成本对象+关联成本对象一张单：完工部分业务类型 00，期末在产部分业务类型 01；分录为各成本要素、子要素的差异，
 * 按要素编码、子要素编码排序。数据已扣减本期已有的分配单，保存的是差额
 */
public class DiffAllocBillSaveFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private static final String[] DIM_FIELDS = new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber",
			"project", "lot", "wbs", "keycol", "keycolid", "costobject", "relacostobject"};

	private DiffCalcDataArgs args;
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;

	public DiffAllocBillSaveFunction(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.args = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Rows are copied into a list because the group iterable cannot be sorted in place.
		List<RowX> listRows = new ArrayList<>(16);
		for (RowX row : rows) {
			listRows.add(row);
		}
		// Sorting first makes entries appear on each bill in element, then sub-element order; null
		// numbers sort as "".
		listRows.sort(Comparator.comparing((RowX row) -> getString(row, "elementnum")).thenComparing(row -> getString(row, "subelementnum")));
		Map<String, DynamicObject> billMap = new LinkedHashMap<>(16);
		for (RowX row : listRows) {
			// Each row is offered twice: the comp amounts go to a 00 bill and the end amounts go
			// to a 01 bill.
			addEntry(billMap, row, "00", "comp");
			addEntry(billMap, row, "01", "end");
		}
		if (!billMap.isEmpty()) {
			// The LinkedHashMap keeps bills in the order they were first created.
			SaveServiceHelper.save(billMap.values().toArray(new DynamicObject[0]));
		}
	}

	private void addEntry(Map<String, DynamicObject> billMap, RowX row, String biztype, String prefix) {
		BigDecimal[] amounts = new BigDecimal[DiffCalcHelper.DIFF_FIELD_ARR.length];
		boolean isZero = true;
		for (int i = 0; i < amounts.length; i++) {
			amounts[i] = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(prefix + DiffCalcHelper.DIFF_FIELD_ARR[i])));
			isZero = isZero && amounts[i].compareTo(BigDecimal.ZERO) == 0;
		}
		// When all 13 amounts are zero, no entry is added and no bill is opened for that business
		// type.
		if (isZero) {
			return;
		}
		StringBuilder key = new StringBuilder(biztype);
		for (String field : DIM_FIELDS) {
			// The key is built from the string form of each value, so a null appears as "null";
			// rows equal on all twelve fields share one bill.
			key.append('@').append(row.get(sourceRowMeta.getFieldIndex(field)));
		}
		// A bill is created only for the first row with a given key; later rows just add entries
		// to it.
		DynamicObject bill = billMap.computeIfAbsent(key.toString(), k -> newBill(row, biztype));
		DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
		entry.set("element", row.getLong(sourceRowMeta.getFieldIndex("costelement")));
		entry.set("subelement", row.getLong(sourceRowMeta.getFieldIndex("costsubelement")));
		for (int i = 0; i < amounts.length; i++) {
			entry.set(DiffCalcHelper.DIFF_FIELD_ARR[i], amounts[i]);
		}
	}

	private DynamicObject newBill(RowX row, String biztype) {
		Long costobject = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
		bill.set("org", args.getOrgId());
		bill.set("costaccount", args.getCostaccountId());
		bill.set("period", args.getPeriodId());
		bill.set("billstatus", "C");
		bill.set("biztype", biztype);
		bill.set("costcenter", getCostCenterId(costobject, relacostobject));
		bill.set("maincostobject", costobject);
		bill.set("becostobject", relacostobject);
		bill.set("material", row.getLong(sourceRowMeta.getFieldIndex("material")));
		bill.set("version", row.getLong(sourceRowMeta.getFieldIndex("mversion")));
		bill.set("auxpty", row.getLong(sourceRowMeta.getFieldIndex("auxpty")));
		bill.set("configuredcode", row.getLong(sourceRowMeta.getFieldIndex("configuredcode")));
		bill.set("tracknumber", row.getLong(sourceRowMeta.getFieldIndex("tracknumber")));
		bill.set("project", row.getLong(sourceRowMeta.getFieldIndex("project")));
		bill.set("lot", row.getString(sourceRowMeta.getFieldIndex("lot")));
		bill.set("wbs", row.getLong(sourceRowMeta.getFieldIndex("wbs")));
		bill.set("keycol", row.getString(sourceRowMeta.getFieldIndex("keycol")));
		bill.set("keycolid", row.getLong(sourceRowMeta.getFieldIndex("keycolid")));
		// costadjustids is copied only when the source has that column, as after
		// DiffAllocCostAdustIdCollectFunction.
		int costadjustIdsIndex = sourceRowMeta.getFieldIndex("costadjustids", false);
		if (costadjustIdsIndex >= 0) {
			bill.set("costadjustids", row.getString(costadjustIdsIndex));
		}
		return bill;
	}

	private Long getCostCenterId(Long costobject, Long relacostobject) {
		Map<Long, CalcResultObjectInfo> productGroupCostObjMap = mainJoinSideCostObjectInfoMap == null ? null
				: mainJoinSideCostObjectInfoMap.get(costobject);
		CalcResultObjectInfo info = productGroupCostObjMap == null ? null : productGroupCostObjMap.get(relacostobject);
		// 0 is returned when there is no map, no entry for either id, or no cost center on the
		// entry.
		return info == null || info.getCostCenterId() == null ? 0L : info.getCostCenterId();
	}

	private String getString(RowX row, String field) {
		String value = row.getString(sourceRowMeta.getFieldIndex(field));
		return value == null ? "" : value;
	}
}
