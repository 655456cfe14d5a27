// Stand-in for the host platform (kd.bos.algo): grouping of an in-memory data set; output is the keys then the aggregates, groups in order of first appearance.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class ListGroupbyDataSet implements GroupbyDataSet {

	private final ListDataSet source;
	private final String[] keys;
	private final List<String> aggFields = new ArrayList<>();
	private final List<Boolean> aggIsSum = new ArrayList<>();

	ListGroupbyDataSet(ListDataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	@Override
	public GroupbyDataSet sum(String field) {
		aggFields.add(field);
		aggIsSum.add(true);
		return this;
	}

	@Override
	public GroupbyDataSet max(String field) {
		aggFields.add(field);
		aggIsSum.add(false);
		return this;
	}

	private Map<Object, List<Object[]>> groups() {
		RowMeta meta = source.getRowMeta();
		int[] idx = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			idx[i] = meta.getFieldIndex(keys[i]);
		}
		return Values.group(source.take(), idx);
	}

	@Override
	public DataSet finish() {
		RowMeta meta = source.getRowMeta();
		int k = keys.length;
		Field[] fields = new Field[k + aggFields.size()];
		int[] idx = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			idx[i] = meta.getFieldIndex(i < k ? keys[i] : aggFields.get(i - k));
			fields[i] = meta.getField(idx[i]);
		}
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : groups().values()) {
			Object[] o = new Object[fields.length];
			for (int i = 0; i < k; i++) {
				o[i] = group.get(0)[idx[i]];
			}
			for (int i = k; i < fields.length; i++) {
				o[i] = aggIsSum.get(i - k) ? Values.sum(group, idx[i], fields[i].getDataType())
						: Values.extreme(group, idx[i], true);
			}
			out.add(o);
		}
		return new ListDataSet(new RowMeta(fields), out);
	}

	@Override
	public DataSet reduceGroup(ReduceGroupFunction f) {
		RowMeta meta = source.getRowMeta();
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : groups().values()) {
			List<Row> rows = new ArrayList<>(group.size());
			for (Object[] r : group) {
				rows.add(new ArrayRow(meta, r));
			}
			f.reduce(rows.iterator()).forEachRemaining(out::add);
		}
		return new ListDataSet(f.getResultRowMeta(), out);
	}
}
