// Stand-in for the host platform (kd.bos.algo): a hash join of two in-memory data sets; the output is the left specs then the right specs.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

final class ListJoinDataSet implements JoinDataSet {

	private final ListDataSet left;
	private final ListDataSet right;
	private final JoinType type;
	private final List<String> leftKeys = new ArrayList<>();
	private final List<String> rightKeys = new ArrayList<>();
	private String[] leftSpecs;
	private String[] rightSpecs;

	ListJoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	@Override
	public JoinDataSet on(String leftField, String rightField) {
		leftKeys.add(leftField);
		rightKeys.add(rightField);
		return this;
	}

	@Override
	public JoinDataSet select(String[] leftSpecs, String[] rightSpecs) {
		this.leftSpecs = leftSpecs;
		this.rightSpecs = rightSpecs;
		return this;
	}

	@Override
	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		RowMeta rm = right.getRowMeta();
		int[] lOut = new int[leftSpecs.length];
		int[] rOut = new int[rightSpecs.length];
		Field[] fields = new Field[leftSpecs.length + rightSpecs.length];
		for (int i = 0; i < leftSpecs.length; i++) {
			fields[i] = spec(lm, leftSpecs[i], lOut, i);
		}
		for (int i = 0; i < rightSpecs.length; i++) {
			fields[leftSpecs.length + i] = spec(rm, rightSpecs[i], rOut, i);
		}
		int[] lk = indexes(lm, leftKeys);
		int[] rk = indexes(rm, rightKeys);
		List<Object[]> lRows = left.take();
		List<Object[]> rRows = right.take();
		Map<Object, List<Integer>> rIndex = new HashMap<>();
		for (int j = 0; j < rRows.size(); j++) {
			Object key = Values.key(rRows.get(j), rk);
			if (!((List<?>) key).contains(null)) {
				rIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(j);
			}
		}
		boolean keepLeft = type == JoinType.LEFT;
		boolean keepRight = type == JoinType.RIGHT;
		Set<Integer> rMatched = new LinkedHashSet<>();
		List<Object[]> out = new ArrayList<>();
		for (Object[] l : lRows) {
			List<Integer> matches = rIndex.get(Values.key(l, lk));
			if (matches == null) {
				if (keepLeft) {
					out.add(row(l, lOut, null, rOut));
				}
				continue;
			}
			for (int j : matches) {
				rMatched.add(j);
				out.add(row(l, lOut, rRows.get(j), rOut));
			}
		}
		if (keepRight) {
			for (int j = 0; j < rRows.size(); j++) {
				if (!rMatched.contains(j)) {
					out.add(row(null, lOut, rRows.get(j), rOut));
				}
			}
		}
		return new ListDataSet(new RowMeta(fields), out);
	}

	/** Reads a spec {@code f}, {@code f alias} or {@code f as alias}: stores the source index and gives the output field. */
	private static Field spec(RowMeta meta, String spec, int[] idx, int i) {
		String[] parts = spec.trim().split("\\s+");
		idx[i] = meta.getFieldIndex(parts[0]);
		String name = parts[parts.length - 1];
		return new Field(name, meta.getField(idx[i]).getDataType());
	}

	private static int[] indexes(RowMeta meta, List<String> names) {
		int[] idx = new int[names.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = meta.getFieldIndex(names.get(i));
		}
		return idx;
	}

	private static Object[] row(Object[] l, int[] lOut, Object[] r, int[] rOut) {
		Object[] o = new Object[lOut.length + rOut.length];
		for (int i = 0; i < lOut.length; i++) {
			o[i] = l == null ? null : l[lOut[i]];
		}
		for (int i = 0; i < rOut.length; i++) {
			o[lOut.length + i] = r == null ? null : r[rOut[i]];
		}
		return o;
	}
}
