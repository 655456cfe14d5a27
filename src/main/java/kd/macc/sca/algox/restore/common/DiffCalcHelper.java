/*
 * Shared helpers for difference allocation: they build and parse material keys, reduce keys to the
 * calculation dimensions, filter data sets down to level materials, and create difference
 * calculation result bills. Dimension values always pass through newMaterialCodeDto in DIM_FIELDS
 * order, with lot as a string and every other dimension as a long. getMatDimKey, getRowDimString
 * and clearDiffDimValue blank a dimension the same way (0, or an empty string for lot) when
 * diffMatLvlDim lacks it. Because of this, keys built from DTOs, from parsed keys and from data
 * set rows line up. DIFF_FIELD_ARR and DIFF_BILL_FIELD_ARR are parallel arrays matched by index.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 差异分摊公共方法
 * <p>
 * A material key lists material, matversion, auxpty, configuredcode, tracknumber, project, lot and
 * wbs joined by "@", as MaterialCodeDto.getMaterialKey() builds it; every key built here goes
 * through a MaterialCodeDto so that the two forms never drift apart.
 */
public class DiffCalcHelper {

	private static final Log logger = LogFactory.getLog(DiffCalcHelper.class);

	/**
	 * 13个差异字段：订单差异、发票差异、费用差异、量差、制造差异、未吸收差异、标准成本更新差、制造更新差、其他差异、跌价差异、预留差异X/W/Y
	 */
	public static final String[] DIFF_FIELD_ARR = new String[]{"orddiff", "invoicediff", "feediff", "diffqty", "madediff",
			"unjoindiffamt", "stdcostupamt", "madeupamt", "otherdiff", "falldiff", "reservediffx", "reservediffw", "reservediffy"};

	/** 差异字段对应的标准成本差异单分录字段 */
	private static final String[] DIFF_BILL_FIELD_ARR = new String[]{"diff_g", "diff_h", "diff_k", "diff_p", "diff_q",
			"diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

	/** 物料之外的维度字段（materialkey 中的顺序） */
	private static final String[] DIM_FIELDS = new String[]{"matversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs"};

	/** 层级物料维度数据集的维度字段 */
	private static final String[] LVL_DIM_FIELDS = new String[]{"auxpty", "configuredcode", "tracknumber", "project", "lot", "wbs"};

	private DiffCalcHelper() {
	}

	/**
	 * Prefixes every name and keeps the order, so {"orddiff"} with "comp" gives {"comporddiff"}.
	 */
	public static String[] fieldsAddPre(String[] fields, String pre) {
		String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = pre + fields[i];
		}
		return result;
	}

	public static List<String> fieldsAddPreToList(String[] fields, String pre) {
		// Wraps the result in a new ArrayList so callers can add to or remove from it.
		return new ArrayList<>(Arrays.asList(fieldsAddPre(fields, pre)));
	}

	public static String[] stringArrUnion(String[]... arrays) {
		// A LinkedHashSet keeps the first-seen order and drops repeats, so {"a","b"} and {"b","c"}
		// give {"a","b","c"}.
		Set<String> result = new LinkedHashSet<>(16);
		for (String[] array : arrays) {
			result.addAll(Arrays.asList(array));
		}
		return result.toArray(new String[0]);
	}

	public static String[] removeArr(String[] src, String[] remove) {
		// Removes every occurrence of each listed name and keeps the rest in source order; repeats
		// inside src that are not listed stay.
		Set<String> removeSet = new HashSet<>(Arrays.asList(remove));
		List<String> result = new ArrayList<>(src.length);
		for (String field : src) {
			if (!removeSet.contains(field)) {
				result.add(field);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * 差异字段（带前缀）对应的标准成本差异单字段，如 comporddiff -> diff_g；无对应时返回null
	 */
	public static String getDiffTypeField(String field, String pre) {
		// Strips the prefix only when the field starts with it, so "comporddiff" with "comp"
		// becomes "orddiff", which is found at index 0 and yields "diff_g".
		String diffField = field.startsWith(pre) ? field.substring(pre.length()) : field;
		for (int i = 0; i < DIFF_FIELD_ARR.length; i++) {
			if (DIFF_FIELD_ARR[i].equals(diffField)) {
				return DIFF_BILL_FIELD_ARR[i];
			}
		}
		// Non-difference fields such as "compamt" end up here.
		return null;
	}

	public static QFilter getGroupOrgCostaccountQFilter(DiffCalcDataArgs args, String entity) {
		return ScaCalcHelper.getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostaccountId(), args.isExtMarkup(),
				args.getGroupAccountType(), entity);
	}

	/**
	 * 按维度归集层级物料的维度值：material 总有，其余维度在计算维度内才有
	 */
	public static Map<String, Set<Object>> getDimMatMapFromLvl(Collection<MaterialCodeDto> mats, Set<String> diffMatLvlDim) {
		Map<String, Set<Object>> dimMatMap = new HashMap<>(8);
		// Material is always collected; the loop below adds only the listed dimensions that
		// diffMatLvlDim contains, so matversion and lot never get a set here.
		dimMatMap.put("material", new HashSet<>(16));
		for (String dim : new String[]{"auxpty", "configuredcode", "tracknumber", "project", "wbs"}) {
			if (diffMatLvlDim != null && diffMatLvlDim.contains(dim)) {
				dimMatMap.put(dim, new HashSet<>(16));
			}
		}
		for (MaterialCodeDto mat : mats) {
			for (Map.Entry<String, Set<Object>> entry : dimMatMap.entrySet()) {
				// Each material adds its value to every set present, so each set holds the
				// distinct values of one dimension across all materials.
				entry.getValue().add(getDimValue(mat, entry.getKey()));
			}
		}
		return dimMatMap;
	}

	/**
	 * 辅助属性值id -> 名称
	 */
	public static Map<Long, String> getAuxValueNameMap(Set<Object> auxValueIds) {
		Map<Long, String> auxValueNameMap = new HashMap<>(16);
		DataSet auxDs = QueryServiceHelper.queryDataSet("DiffCalcHelper-getAuxValueNameMap", "bd_auxproperty", "id,name",
				new QFilter("id", "in", auxValueIds).toArray(), null);
		for (Row row : auxDs) {
			// If the query returns an id twice, the later row's name wins.
			auxValueNameMap.put(row.getLong("id"), row.getString("name"));
		}
		return auxValueNameMap;
	}

	/**
	 * 层级上的物料id
	 */
	public static Set<Long> getDimMatIdMapFromLvl(List<MaterialCodeDto> mats) {
		Set<Long> matIds = new HashSet<>(16);
		for (MaterialCodeDto mat : mats) {
			matIds.add(mat.getMaterial());
		}
		return matIds;
	}

	/**
	 * 层级物料的维度数据集：material,auxpty,configuredcode,tracknumber,project,lot,wbs，每个维度组合一行
	 */
	public static DataSet getDimMatDsFromLvl(List<MaterialCodeDto> mats) {
		Field[] fields = new Field[]{new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
				new Field("configuredcode", DataType.LongType), new Field("tracknumber", DataType.LongType),
				new Field("project", DataType.LongType), new Field("lot", DataType.StringType), new Field("wbs", DataType.LongType)};
		// Keyed by the content list of each row, so materials with identical dimension values
		// produce a single data set row.
		Map<List<Object>, Object[]> rows = new HashMap<>(16);
		for (MaterialCodeDto mat : mats) {
			Object[] row = new Object[]{mat.getMaterial(), mat.getAuxpty(), mat.getConfiguredcode(), mat.getTracknumber(),
					mat.getProject(), mat.getLot() == null ? "" : mat.getLot(), mat.getWbs()};
			rows.putIfAbsent(Arrays.asList(row), row);
		}
		// The order of the row array must match the order of the fields array, because RowMeta
		// maps values by position.
		return Algo.create("DiffCalcHelper-getDimMatDsFromLvl").createDataSet(new ArrayList<>(rows.values()).iterator(), new RowMeta(fields));
	}

	/**
	 * 按物料和计算维度过滤数据集，只保留原数据集的字段
	 */
	public static DataSet joinDimMatDsToFilterDs(DataSet ds, DataSet dimMatDs, Set<String> diffMatLvlDim) {
		// The join keys are material plus the kept level dimensions; matversion is never a join
		// key here.
		String[] joinFields = getJoinDimFields(diffMatLvlDim);
		// Distinct on the join keys lets each ds row match at most one dimension row, so joining
		// does not repeat ds rows.
		DataSet dimDs = dimMatDs.select(joinFields).distinct();
		JoinDataSet joinDs = ds.join(dimDs);
		for (String field : joinFields) {
			joinDs.on(field, field);
		}
		// Only the fields of ds are selected and none from dimDs, so the result has the same
		// columns as the input.
		return joinDs.select(ds.getRowMeta().getFieldNames(), new String[0]).finish();
	}

	public static DataSetX joinDimMatDsXToFilterDs(DataSetX dsx, DataSetX dimMatDsX, Set<String> diffMatLvlDim) {
		String[] joinFields = getJoinDimFields(diffMatLvlDim);
		DataSetX dimDsx = dimMatDsX.select(joinFields).distinct(joinFields);
		// joinFields always starts with material, so index 0 exists; the first on() creates the
		// JoinDataSetX and later ones are chained.
		JoinDataSetX joinDsx = dsx.join(dimDsx).on(joinFields[0], joinFields[0]);
		for (int i = 1; i < joinFields.length; i++) {
			joinDsx = joinDsx.on(joinFields[i], joinFields[i]);
		}
		return joinDsx.select(dsx.getRowMeta().getFieldNames(), new String[0]);
	}

	/**
	 * 前序嵌套组的物料key转为计算维度key（见 getMatDimKey）
	 */
	public static List<List<String>> getLvlNestGroupDimList(List<List<String>> nestMatGroups, Map<String, MaterialCodeDto> materialCodeMap,
															 Set<String> diffMatLvlDim) {
		List<List<String>> nestGroupDims = new ArrayList<>(nestMatGroups.size());
		for (List<String> group : nestMatGroups) {
			List<String> groupDims = new ArrayList<>(group.size());
			for (String matKey : group) {
				// When the map is null or lacks the key, the key string itself is parsed into a
				// DTO.
				MaterialCodeDto mat = materialCodeMap == null ? null : materialCodeMap.get(matKey);
				if (mat == null) {
					mat = getDiffMaterialDtoFromString(matKey);
				}
				groupDims.add(getMatDimKey(mat, diffMatLvlDim));
			}
			nestGroupDims.add(groupDims);
		}
		return nestGroupDims;
	}

	/**
	 * 物料在计算维度下的key：计算维度外的维度值清空后的 materialkey
	 */
	public static String getMatDimKey(MaterialCodeDto mat, Set<String> diffMatLvlDim) {
		Object[] values = new Object[DIM_FIELDS.length];
		for (int i = 0; i < DIM_FIELDS.length; i++) {
			// Dimensions outside diffMatLvlDim are blanked; with {auxpty}, only material and
			// auxpty keep their values and matversion, lot and the rest become 0 or "".
			values[i] = isKeptDim(DIM_FIELDS[i], diffMatLvlDim) ? getDimValue(mat, DIM_FIELDS[i]) : emptyDimValue(DIM_FIELDS[i]);
		}
		return newMaterialCodeDto(mat.getMaterial(), values).getMaterialKey();
	}

	/**
	 * 解析物料key（material@matversion@auxpty@configuredcode@tracknumber@project@lot@wbs，可带其后的calckeycol）
	 */
	public static MaterialCodeDto getDiffMaterialDtoFromString(String matKey) {
		// The -1 limit keeps trailing empty segments, so "5@@@" still yields four parts; strs[0]
		// is the material.
		String[] strs = matKey.split("@", -1);
		Object[] values = new Object[DIM_FIELDS.length];
		for (int i = 0; i < DIM_FIELDS.length; i++) {
			// DIM_FIELDS[i] sits in segment i + 1; missing segments count as null, and segments
			// after wbs, such as a calckeycol, are ignored.
			String str = strs.length > i + 1 ? strs[i + 1] : null;
			if ("lot".equals(DIM_FIELDS[i])) {
				// For lot, a null or the text "null" becomes "", while an empty segment stays "".
				values[i] = str == null || "null".equals(str) ? "" : str;
			} else {
				// Long dimensions that are missing, empty or the text "null" become 0; other text
				// is trimmed and parsed, and non-numeric text throws NumberFormatException.
				values[i] = str == null || str.isEmpty() || "null".equals(str) ? 0L : Long.parseLong(str.trim());
			}
		}
		return newMaterialCodeDto(Long.parseLong(strs[0].trim()), values);
	}

	/**
	 * 行的物料key，列 material,matversion,auxpty,configuredcode,tracknumber,project,lot,wbs
	 */
	public static String getRowDimString(Row row) {
		Object[] values = new Object[DIM_FIELDS.length];
		for (int i = 0; i < DIM_FIELDS.length; i++) {
			values[i] = getRowDimValue(row, DIM_FIELDS[i]);
		}
		// A null material counts as 0, the same as the blank dimension values.
		return newMaterialCodeDto(longValue(row.getLong("material")), values).getMaterialKey();
	}

	/**
	 * 带前缀的行的物料key，计算维度外的维度按空值处理
	 */
	public static String getRowDimString(Row row, Set<String> diffMatLvlDim, String prefix) {
		Object[] values = new Object[DIM_FIELDS.length];
		for (int i = 0; i < DIM_FIELDS.length; i++) {
			// The prefix is applied to material and to every kept dimension, so with "sub" the
			// columns read are submaterial, subauxpty and so on.
			values[i] = isKeptDim(DIM_FIELDS[i], diffMatLvlDim) ? getRowDimValue(row, prefix + DIM_FIELDS[i]) : emptyDimValue(DIM_FIELDS[i]);
		}
		return newMaterialCodeDto(longValue(row.getLong(prefix + "material")), values).getMaterialKey();
	}

	/**
	 * 清除维度值：计算维度外的维度字段（含sub前缀字段）置为0或空串
	 */
	public static DataSet clearDiffDimValue(DataSet ds, Set<String> diffMatLvlDim) {
		return clearDiffDimValue(ds, diffMatLvlDim, true);
	}

	public static DataSet clearDiffDimValue(DataSet ds, Set<String> diffMatLvlDim, boolean withSub) {
		RowMeta rowMeta = ds.getRowMeta();
		List<Integer> clearIndexes = new ArrayList<>(16);
		for (String dim : DIM_FIELDS) {
			if (isKeptDim(dim, diffMatLvlDim)) {
				continue;
			}
			// A field absent from the data set gives a negative index and is skipped, so inputs
			// without some dimension columns still work.
			int index = rowMeta.getFieldIndex(dim, false);
			if (index >= 0) {
				clearIndexes.add(index);
			}
			// With withSub, the matching "sub"-prefixed column is cleared too, so sub-material
			// dimensions are reduced the same way.
			if (withSub) {
				index = rowMeta.getFieldIndex("sub" + dim, false);
				if (index >= 0) {
					clearIndexes.add(index);
				}
			}
		}
		Field[] fields = rowMeta.getFields();
		List<Object[]> rows = new ArrayList<>(16);
		// Every row is copied into memory before a new data set is built from the list.
		for (Row row : ds) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = row.get(i);
			}
			for (int index : clearIndexes) {
				// String columns such as lot are set to "" and all other columns to 0L, the same
				// empty values used by emptyDimValue.
				values[index] = DataType.StringType.equals(fields[index].getDataType()) ? "" : 0L;
			}
			rows.add(values);
		}
		// The original RowMeta is reused, so the field names and their order are unchanged.
		return Algo.create("DiffCalcHelper-clearDiffDimValue").createDataSet(rows.iterator(), rowMeta);
	}

	/**
	 * 生成成本对象的差异计算结果单（表头），已有的直接取id；返回新生成的单数
	 */
	public static int generateCostobjectDiffCalcResult(DiffCalcDataArgs args, Map<Long, Long> costobjectDiffCalcResultIdMap,
													   Set<Long> costobjectIds, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		// 主联副产品的成本对象同样需要计算结果单
		Set<Long> allCostobjectIds = new HashSet<>(costobjectIds);
		// Related cost objects of each cost object are added so that they also get a result bill.
		if (mainJoinSideCostObjectInfoMap != null) {
			for (Long costobjectId : costobjectIds) {
				Map<Long, CalcResultObjectInfo> relaInfoMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
				if (relaInfoMap != null) {
					allCostobjectIds.addAll(relaInfoMap.keySet());
				}
			}
		}
		// Cost objects already in the map are skipped; 0 and null are then removed as non-ids.
		allCostobjectIds.removeAll(costobjectDiffCalcResultIdMap.keySet());
		allCostobjectIds.remove(0L);
		allCostobjectIds.remove(null);
		if (allCostobjectIds.isEmpty()) {
			return 0;
		}
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostaccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("costobject", "in", allCostobjectIds);
		// Existing bills for the same org, cost account and period are reused by putting their ids
		// into the map first.
		DataSet resultDs = QueryServiceHelper.queryDataSet("DiffCalcHelper-getDiffCalcResult", "sca_diffcalcresult", "id,costobject",
				filter.toArray(), null);
		for (Row row : resultDs) {
			costobjectDiffCalcResultIdMap.put(row.getLong("costobject"), row.getLong("id"));
		}
		// What is left has no bill yet.
		allCostobjectIds.removeAll(costobjectDiffCalcResultIdMap.keySet());
		if (allCostobjectIds.isEmpty()) {
			return 0;
		}
		DataSet costobjectDs = QueryServiceHelper.queryDataSet("DiffCalcHelper-getCostobject", "cad_costobject", "id,costcenter,material",
				new QFilter("id", "in", allCostobjectIds).toArray(), null);
		List<DynamicObject> results = new ArrayList<>(allCostobjectIds.size());
		// An id missing from cad_costobject gets no bill, so the count can be smaller than the
		// number of ids asked for.
		for (Row row : costobjectDs) {
			DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
			result.set("org", args.getOrgId());
			result.set("costaccount", args.getCostaccountId());
			result.set("period", args.getPeriodId());
			result.set("costobject", row.getLong("id"));
			result.set("costcenter", row.getLong("costcenter"));
			result.set("entryproduct", row.getLong("material"));
			result.set("isunallocdiff", false);
			results.add(result);
		}
		SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
		// The ids are read from the saved objects and added to the map, which then covers both
		// existing and new bills.
		for (DynamicObject result : results) {
			costobjectDiffCalcResultIdMap.put(result.getLong("costobject"), result.getLong("id"));
		}
		logger.info("差异分摊-生成差异计算结果单：{}", results.size());
		// Example: costobjectIds {1,2}, relation 1→{3} and a map holding 2 leave {1,3}; if 1
		// already has a bill, only 3 is created and 1 is returned.
		return results.size();
	}

	private static String[] getJoinDimFields(Set<String> diffMatLvlDim) {
		List<String> joinFields = new ArrayList<>(8);
		joinFields.add("material");
		for (String dim : LVL_DIM_FIELDS) {
			// Fields are added in LVL_DIM_FIELDS order after material, so both join methods use
			// the same key order.
			if (diffMatLvlDim != null && diffMatLvlDim.contains(dim)) {
				joinFields.add(dim);
			}
		}
		return joinFields.toArray(new String[0]);
	}

	private static boolean isKeptDim(String dim, Set<String> diffMatLvlDim) {
		// A null set keeps no dimension, so every non-material dimension is blanked.
		return diffMatLvlDim != null && diffMatLvlDim.contains(dim);
	}

	private static Object emptyDimValue(String dim) {
		return "lot".equals(dim) ? "" : 0L;
	}

	private static Object getRowDimValue(Row row, String field) {
		// endsWith also matches prefixed names such as "sublot", which are read as strings with
		// null turned into "".
		if (field.endsWith("lot")) {
			String lot = row.getString(field);
			return lot == null ? "" : lot;
		}
		return longValue(row.getLong(field));
	}

	private static long longValue(Long value) {
		return value == null ? 0L : value;
	}

	private static Object getDimValue(MaterialCodeDto mat, String dim) {
		switch (dim) {
			case "material":
				return mat.getMaterial();
			case "matversion":
				return mat.getMatversion();
			case "auxpty":
				return mat.getAuxpty();
			case "configuredcode":
				return mat.getConfiguredcode();
			case "tracknumber":
				return mat.getTracknumber();
			case "project":
				return mat.getProject();
			case "lot":
				return mat.getLot() == null ? "" : mat.getLot();
			// Any name other than those listed returns wbs.
			default:
				return mat.getWbs();
		}
	}

	/**
	 * values 按 DIM_FIELDS 的顺序
	 */
	private static MaterialCodeDto newMaterialCodeDto(long material, Object[] values) {
		MaterialCodeDto mat = new MaterialCodeDto();
		mat.setMaterial(material);
		// The casts require values 0–4 and 6 to be Long and value 5 to be String, otherwise a
		// ClassCastException is thrown.
		mat.setMatversion((Long) values[0]);
		mat.setAuxpty((Long) values[1]);
		mat.setConfiguredcode((Long) values[2]);
		mat.setTracknumber((Long) values[3]);
		mat.setProject((Long) values[4]);
		mat.setLot((String) values[5]);
		mat.setWbs((Long) values[6]);
		return mat;
	}
}
