/*
 * Reduces each group to one row that holds the KEY_FIELDS values and a comma-joined list of the
 * distinct non-zero costadjustid values in first-seen order. The output RowMeta reuses the source
 * field definitions for the key columns, so types match the input.
 */
package kd.macc.sca.algox.restore.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;

/**
 * <p>
 * 收集成本调整单ID<br>
 * 每个物料维度+成本对象一行，costadjustids 为关联的差异调整单id（逗号分隔，去重）
 */
public class DiffAllocCostAdustIdCollectFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;

	private static final String[] KEY_FIELDS = new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber",
			"project", "lot", "wbs", "keycol", "keycolid", "costobject"};

	private DebugInfoMsgHandler msgHander;

	public DiffAllocCostAdustIdCollectFunction(DebugInfoMsgHandler msgHander) {
		this.msgHander = msgHander;
	}

	@Override
	public RowMeta getResultRowMeta() {
		Field[] fields = new Field[KEY_FIELDS.length + 1];
		for (int i = 0; i < KEY_FIELDS.length; i++) {
			// Each field definition is taken from the source by name, so a missing key field fails
			// here.
			fields[i] = sourceRowMeta.getFields()[sourceRowMeta.getFieldIndex(KEY_FIELDS[i])];
		}
		fields[KEY_FIELDS.length] = new Field("costadjustids", DataType.StringType);
		return new RowMeta(fields);
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Set<String> costadjustIds = new LinkedHashSet<>(16);
		RowX keyRow = null;
		for (RowX row : rows) {
			// The key values come from the last row, so grouping must be by these fields for the
			// values to stand for every row.
			keyRow = row;
			Long costadjustId = row.getLong(sourceRowMeta.getFieldIndex("costadjustid"));
			// Null and 0 ids are skipped, and the set drops repeats: ids 7, 0, 7, 9 give "7,9".
			if (costadjustId != null && costadjustId != 0L) {
				costadjustIds.add(costadjustId.toString());
			}
		}
		Object[] values = new Object[KEY_FIELDS.length + 1];
		for (int i = 0; i < KEY_FIELDS.length; i++) {
			values[i] = keyRow.get(sourceRowMeta.getFieldIndex(KEY_FIELDS[i]));
		}
		// With no valid ids the column is "", not null.
		values[KEY_FIELDS.length] = String.join(",", costadjustIds);
		RowX result = new RowX(values.length);
		result.setValues(values);
		collector.collect(result);
	}
}
