// Stand-in for the host platform (kd.bos.algo): value conversions, comparisons and group aggregates shared by rows, expressions and the engines.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;

public final class Values {

	private Values() {
	}

	public static Long toLong(Object v) {
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s).longValue();
	}

	public static Integer toInteger(Object v) {
		Long l = toLong(v);
		return l == null ? null : l.intValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** Converts a value to the given column type (numbers between number types, anything to text). */
	public static Object convert(Object v, DataType type) {
		if (DataType.LongType.equals(type)) {
			return toLong(v);
		}
		if (DataType.IntegerType.equals(type)) {
			return toInteger(v);
		}
		if (DataType.BigDecimalType.equals(type)) {
			return toBigDecimal(v);
		}
		if (DataType.StringType.equals(type)) {
			return toText(v);
		}
		return v;
	}

	public static String toText(Object v) {
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	static boolean isNumeric(String s) {
		String t = s.trim();
		if (t.isEmpty()) {
			return false;
		}
		try {
			new BigDecimal(t);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Orders two non-null values: numbers by value across number types (a number and a numeric
	 * string by value too), otherwise by their natural order or, failing that, their text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			if ((a instanceof Number || isNumeric(a.toString())) && (b instanceof Number || isNumeric(b.toString()))) {
				return toBigDecimal(a).compareTo(toBigDecimal(b));
			}
			return toText(a).compareTo(toText(b));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return toText(a).compareTo(toText(b));
	}

	/** Orders with nulls first. */
	static int compareNullsFirst(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return compare(a, b);
	}

	/** A value usable as a hash key in which equal numbers of different types are one key. */
	static Object key(Object v) {
		if (v instanceof Number && !(v instanceof Double) && !(v instanceof Float)) {
			BigDecimal d = toBigDecimal(v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		return v;
	}

	public static Object key(Object[] row, int[] idx) {
		Object[] k = new Object[idx.length];
		for (int i = 0; i < idx.length; i++) {
			k[i] = key(row[idx[i]]);
		}
		return Arrays.asList(k);
	}

	/** The rows by their values of the key columns; groups in the order their keys first appear, rows in their order. */
	public static Map<Object, List<Object[]>> group(List<Object[]> rows, int[] keys) {
		Map<Object, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] r : rows) {
			groups.computeIfAbsent(key(r, keys), k -> new ArrayList<>()).add(r);
		}
		return groups;
	}

	/** The sum of a column over the rows, null counted as 0, in the column's number type. */
	public static Object sum(List<Object[]> rows, int i, DataType type) {
		BigDecimal s = BigDecimal.ZERO;
		for (Object[] r : rows) {
			if (r[i] != null) {
				s = s.add(toBigDecimal(r[i]));
			}
		}
		if (DataType.LongType.equals(type)) {
			return s.longValue();
		}
		return DataType.IntegerType.equals(type) ? s.intValue() : s;
	}

	/** The greatest (or least) non-null value of a column over the rows; null when there is none. */
	public static Object extreme(List<Object[]> rows, int i, boolean greatest) {
		Object best = null;
		for (Object[] r : rows) {
			if (r[i] != null && (best == null || (greatest ? compare(r[i], best) > 0 : compare(r[i], best) < 0))) {
				best = r[i];
			}
		}
		return best;
	}
}
