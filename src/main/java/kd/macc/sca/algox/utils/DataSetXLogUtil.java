/*
 * Sends debug rows to a message handler, for both lazy DataSetX pipelines and plain DataSets. Both
 * paths first require a debug column and value, and the column must exist. Each matching row is
 * rendered as the field-name list followed by its values. The DataSetX path reports per row while
 * the job runs; the DataSet path builds one message from a copy.
 */
package kd.macc.sca.algox.utils;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * 调试日志：只输出调试列等于调试值的行。调试列或调试值为空时不做任何处理。
 */
public class DataSetXLogUtil {

	/**
	 * 在作业提交时输出匹配的行，返回原数据集（不改变其数据）
	 */
	public static DataSetX logDataSetX(DataSetX ds, String debugColName, String debugColValue, String title,
			IInfoMsgHandler msgHandler) {
		if (!isDebug(ds.getRowMeta(), debugColName, debugColValue) || msgHandler == null) {
			return ds;
		}
		// IgnoreOutput gives the map branch a sink so it runs with the job, while the caller keeps
		// using ds itself.
		ds.map(new LogMapFunction(debugColName, debugColValue, title, msgHandler)).output(new IgnoreOutput());
		return ds;
	}

	/**
	 * 读取数据集的副本并输出匹配的行，原数据集仍可继续使用
	 */
	public static void logDataSet(DataSet ds, String debugColName, String debugColValue, String title,
			IInfoMsgHandler msgHandler) {
		if (!isDebug(ds.getRowMeta(), debugColName, debugColValue) || msgHandler == null) {
			return;
		}
		RowMeta rowMeta = ds.getRowMeta();
		int index = rowMeta.getFieldIndex(debugColName);
		String[] fieldNames = rowMeta.getFieldNames();
		StringBuilder msg = new StringBuilder(title).append("\r\n").append(Arrays.toString(fieldNames));
		for (Row row : ds.copy()) {
			// Calling equals on debugColValue means a null cell simply does not match.
			if (debugColValue.equals(row.getString(index))) {
				Object[] values = new Object[fieldNames.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				msg.append("\r\n").append(Arrays.toString(values));
			}
		}
		msgHandler.dealInfoMsg(msg.toString());
	}

	/**
	 * A negative index means the column is absent, so logging stays off.
	 */
	private static boolean isDebug(RowMeta rowMeta, String debugColName, String debugColValue) {
		return StringUtils.isNotEmpty(debugColName) && StringUtils.isNotEmpty(debugColValue)
				&& rowMeta.getFieldIndex(debugColName, false) >= 0;
	}

	/**
	 * Holds only strings and the serializable handler, so the function can be serialized with the
	 * job.
	 */
	private static class LogMapFunction extends MapFunction {

		private static final long serialVersionUID = 1L;

		private final String debugColName;
		private final String debugColValue;
		private final String title;
		private final IInfoMsgHandler msgHandler;

		LogMapFunction(String debugColName, String debugColValue, String title, IInfoMsgHandler msgHandler) {
			this.debugColName = debugColName;
			this.debugColValue = debugColValue;
			this.title = title;
			this.msgHandler = msgHandler;
		}

		@Override
		public RowMeta getResultRowMeta() {
			// Rows pass through unchanged, so the output schema is the input schema.
			return sourceRowMeta;
		}

		@Override
		public RowX map(RowX row) {
			if (debugColValue.equals(row.getString(sourceRowMeta.getFieldIndex(debugColName)))) {
				msgHandler.dealInfoMsg(title + "\r\n" + Arrays.toString(sourceRowMeta.getFieldNames()) + "\r\n"
						+ Arrays.toString(row.values()));
			}
			return row;
		}
	}
}
