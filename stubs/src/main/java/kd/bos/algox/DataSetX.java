// Stand-in for the host platform (kd.bos.algox): one step of a job plan; its RowMeta is known at once, its rows are made only when the session commits.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.algo.impl.Values;
import kd.bos.algo.output.Output;

public class DataSetX {

	private final JobSession session;
	private final RowMeta rowMeta;
	private final Supplier<List<Object[]>> plan;
	/** The grouping this set is the result of, so that sum/max/min add to it; else null. */
	private final Grouper grouper;
	private List<Object[]> rows;

	DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> plan, Grouper grouper) {
		this.session = session;
		this.rowMeta = rowMeta;
		this.plan = plan;
		this.grouper = grouper;
	}

	DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> plan) {
		this(session, rowMeta, plan, null);
	}

	/** The rows, made once; they are never changed afterwards (functions get copies). */
	List<Object[]> rows() {
		if (rows == null) {
			rows = plan.get();
		}
		return rows;
	}

	JobSession session() {
		return session;
	}

	private DataSetX next(RowMeta meta, Supplier<List<Object[]>> step) {
		return new DataSetX(session, meta, step);
	}

	static List<Object[]> rowsOf(DataSet ds) {
		return ((ListDataSet) ds).rows();
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/**
	 * A step made by an operation of the data-set engine on this step's rows; its meta is the one
	 * the operation gives an empty set.
	 */
	private DataSetX apply(UnaryOperator<DataSet> op) {
		RowMeta meta = op.apply(new ListDataSet(rowMeta, new ArrayList<>())).getRowMeta();
		return next(meta, () -> rowsOf(op.apply(new ListDataSet(rowMeta, rows()))));
	}

	public DataSetX filter(String expr) {
		return apply(ds -> ds.filter(expr));
	}

	public DataSetX select(String[] names) {
		return apply(ds -> ds.select(names));
	}

	public DataSetX removeFields(String[] names) {
		return apply(ds -> ds.removeFields(names));
	}

	public DataSetX addFields(Field[] fields, Object[] values) {
		int n = rowMeta.getFieldCount();
		Field[] all = Arrays.copyOf(rowMeta.getFields(), n + fields.length);
		System.arraycopy(fields, 0, all, n, fields.length);
		return next(new RowMeta(all), () -> {
			List<Object[]> out = new ArrayList<>();
			for (Object[] r : rows()) {
				Object[] o = Arrays.copyOf(r, all.length);
				System.arraycopy(values, 0, o, n, fields.length);
				out.add(o);
			}
			return out;
		});
	}

	public DataSetX map(MapFunction f) {
		f.sourceRowMeta = rowMeta;
		return next(f.getResultRowMeta(), () -> {
			List<Object[]> out = new ArrayList<>();
			for (Object[] r : rows()) {
				out.add(f.map(new RowX(r.clone())).values());
			}
			return out;
		});
	}

	public Grouper groupBy(String[] fields) {
		return new Grouper(this, fields);
	}

	public JoinDataSetX join(DataSetX right) {
		return new JoinDataSetX(this, right, JoinType.INNER);
	}

	public JoinDataSetX leftJoin(DataSetX right) {
		return new JoinDataSetX(this, right, JoinType.LEFT);
	}

	public JoinDataSetX rightJoin(DataSetX right) {
		return new JoinDataSetX(this, right, JoinType.RIGHT);
	}

	/** By position: the other set must have the same columns in the same order. */
	public DataSetX union(DataSetX other) {
		return next(rowMeta, () -> {
			List<Object[]> out = new ArrayList<>(rows());
			out.addAll(other.rows());
			return out;
		});
	}

	public DataSetX orderBy(String[] items) {
		return apply(ds -> ds.orderBy(items));
	}

	/** One row (the first) for each distinct value of the given fields. */
	public DataSetX distinct(String[] fields) {
		int[] idx = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			idx[i] = rowMeta.getFieldIndex(fields[i]);
		}
		return next(rowMeta, () -> {
			Set<Object> seen = new LinkedHashSet<>();
			List<Object[]> out = new ArrayList<>();
			for (Object[] r : rows()) {
				if (seen.add(Values.key(r, idx))) {
					out.add(r);
				}
			}
			return out;
		});
	}

	public DataSetX sum(String field) {
		return grouper.sum(field);
	}

	public DataSetX sum(String field, String alias) {
		return grouper.sum(field, alias);
	}

	public DataSetX max(String field) {
		return grouper.max(field);
	}

	public DataSetX min(String field) {
		return grouper.min(field);
	}

	public void output(Output output) {
		session.addOutput(this, output);
	}
}
