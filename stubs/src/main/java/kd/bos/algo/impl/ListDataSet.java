// Stand-in for the host platform (kd.bos.algo): the in-memory data set; each operation returns a new set, and iterating reads a set once.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {

	private final RowMeta meta;
	private List<Object[]> rows;
	private boolean read;

	public ListDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** The rows, without reading the set. */
	public List<Object[]> rows() {
		return rows;
	}

	/** The rows for an operation building a new set; iterating reads a set, once. */
	List<Object[]> take() {
		if (read) {
			throw new IllegalStateException("data set already read or closed: " + meta);
		}
		return rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = take().iterator();
		read = true;
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new ArrayRow(meta, it.next());
			}
		};
	}

	@Override
	public void close() {
		read = true;
		rows = new ArrayList<>(0);
	}

	@Override
	public DataSet copy() {
		return new ListDataSet(meta, take());
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public DataSet filter(String expr) {
		Expr e = Expr.parse(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : take()) {
			if (Boolean.TRUE.equals(e.eval(meta, r))) {
				out.add(r);
			}
		}
		return new ListDataSet(meta, out);
	}

	@Override
	public DataSet select(String commaSeparatedExprs) {
		return select(Expr.splitTopLevel(commaSeparatedExprs).toArray(new String[0]));
	}

	@Override
	public DataSet select(String[] exprs) {
		return compute(new String[0], exprs, null);
	}

	@Override
	public DataSet addFields(String[] exprs, String[] names) {
		return compute(meta.getFieldNames(), exprs, names);
	}

	/** Keeps the named fields and appends a column per expression, named by {@code names} or else by the expression's alias. */
	private DataSet compute(String[] kept, String[] exprs, String[] names) {
		int n = kept.length + exprs.length;
		Expr[] es = new Expr[n];
		Field[] fields = new Field[n];
		for (int i = 0; i < n; i++) {
			boolean isKept = i < kept.length;
			es[i] = Expr.parse(isKept ? kept[i] : exprs[i - kept.length]);
			String name = isKept || names == null ? es[i].alias() : names[i - kept.length];
			fields[i] = new Field(name, es[i].type(meta));
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : take()) {
			Object[] o = new Object[n];
			for (int i = 0; i < n; i++) {
				Object v = es[i].eval(meta, r);
				o[i] = es[i].isField() ? v : Values.convert(v, fields[i].getDataType());
			}
			out.add(o);
		}
		return new ListDataSet(new RowMeta(fields), out);
	}

	@Override
	public DataSet removeFields(String[] names) {
		Set<Integer> removed = new LinkedHashSet<>();
		for (String name : names) {
			removed.add(meta.getFieldIndex(name));
		}
		List<String> kept = new ArrayList<>();
		for (int i = 0; i < meta.getFieldCount(); i++) {
			if (!removed.contains(i)) {
				kept.add(meta.getField(i).getName());
			}
		}
		return select(kept.toArray(new String[0]));
	}

	@Override
	public DataSet distinct() {
		int[] all = new int[meta.getFieldCount()];
		Arrays.setAll(all, i -> i);
		Set<Object> seen = new java.util.HashSet<>();
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : take()) {
			if (seen.add(Values.key(r, all))) {
				out.add(r);
			}
		}
		return new ListDataSet(meta, out);
	}

	@Override
	public DataSet union(DataSet other) {
		ListDataSet o = (ListDataSet) other;
		if (o.meta.getFieldCount() != meta.getFieldCount()) {
			throw new IllegalArgumentException("union needs the same number of fields: " + meta + " / " + o.meta);
		}
		List<Object[]> out = new ArrayList<>(take());
		out.addAll(o.take());
		return new ListDataSet(meta, out);
	}

	@Override
	public DataSet orderBy(String[] items) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String item : items) {
			String[] parts = item.trim().split("\\s+");
			int idx = meta.getFieldIndex(parts[0]);
			Comparator<Object[]> c = (a, b) -> Values.compareNullsFirst(a[idx], b[idx]);
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				c = c.reversed();
			}
			cmp = cmp.thenComparing(c);
		}
		List<Object[]> out = new ArrayList<>(take());
		out.sort(cmp);
		return new ListDataSet(meta, out);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new ListGroupbyDataSet(this, fields);
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new ListJoinDataSet(this, (ListDataSet) right, type);
	}

	@Override
	public JoinDataSet leftJoin(DataSet right) {
		return join(right, JoinType.LEFT);
	}
}
