/*
 * Turns each grouped row into one insert into t_sca_subdiffresultentry and emits one row holding
 * the group's batch id and the number of rows written. Rows whose cost object has no result id in
 * the given map, or whose amount fields are all zero, are skipped. The parameter array built in
 * reduce and the column list built by getInsertSql both walk DIM_FIELDS and then AMT_FIELDS in the
 * same order, so a change to either array affects both sides together.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * <p>
 * 保存下阶分摊结果：每行写入成本对象差异计算结果单（sca_diffcalcresult）的下阶分录（entryentity2，表 t_sca_subdiffresultentry），<br>
 * 按批次插入，返回本批保存的分录数（size）
 */
public class DiffAllocSubCalcResultSaveFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	// 行字段 -> 下阶分录字段
	private static final String[][] DIM_FIELDS = new String[][]{{"type", "type2"}, {"relacostobject", "relacostobject2"},
			{"material", "material2"}, {"auxpty", "auxpty2"}, {"mversion", "matversion2"}, {"configuredcode", "configuredcode2"},
			{"tracknumber", "tracknumber2"}, {"project", "project2"}, {"lot", "lot2"}, {"wbs", "wbs2"}, {"keycol", "keycol2"},
			{"keycolid", "keycol2id"}, {"costelement", "element2"}, {"costsubelement", "subelement2"}, {"baseunit", "baseunit2"}};

	/**
	 * Each name is both a row field and, with "f" prefixed and "2" appended, an entry column, such
	 * as startqty to fstartqty2.
	 */
	private static final String[] AMT_FIELDS = DiffCalcHelper.stringArrUnion(new String[]{"startqty", "startamt", "currqty",
					"curramt", "compqty", "compamt", "endqty", "endamt", "totalqty", "totalamt", "startstdcost", "startactcostupamt",
					"currstdcost", "curractcostupamt", "compstdcost", "compactcostupamt", "endstdcost", "endactcostupamt",
					"totalstdcost", "totalactcostupamt"},
			DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
			DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"),
			DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total"));

	/**
	 * Maps cost object to the id of its result bill, written as fid; cost objects missing from it
	 * are not saved.
	 */
	private Map<Long, Long> costobjectDiffCalcResultIdMap;
	private Long periodId;
	private Long orgId;
	private int batchExecuteSize;

	public DiffAllocSubCalcResultSaveFunction(Map<Long, Long> costobjectDiffCalcResultIdMap, Long periodId, Long orgId, int batchExecuteSize) {
		this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
		this.periodId = periodId;
		this.orgId = orgId;
		this.batchExecuteSize = batchExecuteSize;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(new Field[]{new Field("batchgroupId", DataType.IntegerType), new Field("size", DataType.IntegerType)});
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Read on every row, skipped ones included, so the emitted batch id is the last row's; it
		// stays null only when the group is empty.
		Integer batchgroupId = null;
		List<Object[]> paramsList = new ArrayList<>(16);
		for (RowX row : rows) {
			batchgroupId = row.getInteger(sourceRowMeta.getFieldIndex("batchgroupId"));
			Long resultId = costobjectDiffCalcResultIdMap.get(row.getLong(sourceRowMeta.getFieldIndex("costobject")));
			if (resultId == null || isAmtZero(row)) {
				continue;
			}
			// Slot 0 gets a generated entry id after filtering and slot 1 the result id, followed
			// by dimension values and then amounts, with null amounts written as zero.
			Object[] params = new Object[2 + DIM_FIELDS.length + AMT_FIELDS.length];
			params[1] = resultId;
			int i = 2;
			for (String[] fields : DIM_FIELDS) {
				params[i++] = row.get(sourceRowMeta.getFieldIndex(fields[0]));
			}
			for (String field : AMT_FIELDS) {
				params[i++] = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
			}
			paramsList.add(params);
		}
		if (!paramsList.isEmpty()) {
			// 分录直接插入下阶分录表，并行的各批次写同一张计算结果单时互不覆盖
			long[] entryIds = DB.genLongIds("t_sca_subdiffresultentry", paramsList.size());
			for (int i = 0; i < entryIds.length; i++) {
				paramsList.get(i)[0] = entryIds[i];
			}
			// The sharding hint on period and org is active only inside this block, around every
			// batch of inserts.
			try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
					new HintCondition("fperiodid", "=", periodId), new HintCondition("forgid", "=", orgId))) {
				// Guava's partition rejects a size below 1, so batchExecuteSize must be positive;
				// the last batch may be shorter.
				for (List<Object[]> batchParams : Lists.partition(paramsList, batchExecuteSize)) {
					DB.executeBatch(new DBRoute("cal"), getInsertSql(), batchParams);
				}
			}
		}
		RowX result = new RowX(2);
		// The count emitted is the number of rows inserted, 0 when every row was skipped.
		result.setValues(new Object[]{batchgroupId, paramsList.size()});
		collector.collect(result);
	}

	private String getInsertSql() {
		StringBuilder columns = new StringBuilder("fentryid,fid");
		StringBuilder values = new StringBuilder("?,?");
		for (String[] fields : DIM_FIELDS) {
			columns.append(",f").append(fields[1]);
			values.append(",?");
		}
		for (String field : AMT_FIELDS) {
			columns.append(",f").append(field).append('2');
			values.append(",?");
		}
		return "insert into t_sca_subdiffresultentry (" + columns + ") values (" + values + ")";
	}

	/**
	 * Null amounts count as zero; a single nonzero field is enough to keep the row.
	 */
	private boolean isAmtZero(RowX row) {
		for (String field : AMT_FIELDS) {
			if (BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field))).compareTo(BigDecimal.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}
}
