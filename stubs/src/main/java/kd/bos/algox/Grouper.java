// Stand-in for the host platform (kd.bos.algox): a grouping of a job step; groups keep the order in which their keys first appear, rows keep their order in a group.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Values;

public class Grouper {

	private enum Kind {
		SUM, MAX, MIN
	}

	private final DataSetX source;
	private final String[] keyFields;
	private final int[] keys;
	private final List<Kind> kinds;
	private final List<Integer> aggIndexes;
	private final List<Field> aggFields;

	Grouper(DataSetX source, String[] keyFields) {
		this(source, keyFields, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	private Grouper(DataSetX source, String[] keyFields, List<Kind> kinds, List<Integer> aggIndexes, List<Field> aggFields) {
		this.source = source;
		this.keyFields = keyFields;
		this.kinds = kinds;
		this.aggIndexes = aggIndexes;
		this.aggFields = aggFields;
		RowMeta meta = source.getRowMeta();
		keys = new int[keyFields.length];
		for (int i = 0; i < keyFields.length; i++) {
			keys[i] = meta.getFieldIndex(keyFields[i]);
		}
	}

	private Map<Object, List<Object[]>> groups() {
		return Values.group(source.rows(), keys);
	}

	public DataSetX reduceGroup(GroupReduceFunction f) {
		f.sourceRowMeta = source.getRowMeta();
		return new DataSetX(source.session(), f.getResultRowMeta(), () -> {
			List<Object[]> out = new ArrayList<>();
			for (List<Object[]> group : groups().values()) {
				List<RowX> rows = new ArrayList<>(group.size());
				for (Object[] r : group) {
					rows.add(new RowX(r.clone()));
				}
				f.reduce(rows, row -> out.add(row.values().clone()));
			}
			return out;
		});
	}

	public DataSetX sum(String field) {
		return add(Kind.SUM, field, null);
	}

	public DataSetX sum(String field, String alias) {
		return add(Kind.SUM, field, alias);
	}

	public DataSetX max(String field) {
		return add(Kind.MAX, field, null);
	}

	public DataSetX min(String field) {
		return add(Kind.MIN, field, null);
	}

	/** A new grouping with one more aggregate; its result is the keys followed by the aggregates. */
	private DataSetX add(Kind kind, String field, String alias) {
		RowMeta meta = source.getRowMeta();
		int index = meta.getFieldIndex(field);
		Field f = meta.getField(index);
		Grouper g = new Grouper(source, keyFields, new ArrayList<>(kinds), new ArrayList<>(aggIndexes), new ArrayList<>(aggFields));
		g.kinds.add(kind);
		g.aggIndexes.add(index);
		g.aggFields.add(alias == null ? f : new Field(alias, f.getDataType()));
		return g.aggregate();
	}

	private DataSetX aggregate() {
		RowMeta meta = source.getRowMeta();
		Field[] fields = new Field[keys.length + aggFields.size()];
		for (int i = 0; i < keys.length; i++) {
			fields[i] = meta.getField(keys[i]);
		}
		for (int i = 0; i < aggFields.size(); i++) {
			fields[keys.length + i] = aggFields.get(i);
		}
		return new DataSetX(source.session(), new RowMeta(fields), () -> {
			List<Object[]> out = new ArrayList<>();
			for (List<Object[]> group : groups().values()) {
				Object[] o = new Object[fields.length];
				Object[] first = group.get(0);
				for (int i = 0; i < keys.length; i++) {
					o[i] = first[keys[i]];
				}
				for (int a = 0; a < aggFields.size(); a++) {
					o[keys.length + a] = aggregate(kinds.get(a), aggIndexes.get(a), aggFields.get(a).getDataType(), group);
				}
				out.add(o);
			}
			return out;
		}, this);
	}

	private static Object aggregate(Kind kind, int index, DataType type, List<Object[]> group) {
		return kind == Kind.SUM ? Values.sum(group, index, type) : Values.extreme(group, index, kind == Kind.MAX);
	}
}
