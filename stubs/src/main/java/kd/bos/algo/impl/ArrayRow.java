// Stand-in for the host platform (kd.bos.algo): a row over an array of values; getters convert between number types and to text.
package kd.bos.algo.impl;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class ArrayRow implements Row {

	private final RowMeta meta;
	private final Object[] values;

	ArrayRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	@Override
	public Long getLong(int index) {
		return Values.toLong(get(index));
	}

	@Override
	public Long getLong(String field) {
		return Values.toLong(get(field));
	}

	@Override
	public String getString(int index) {
		return Values.toText(get(index));
	}

	@Override
	public String getString(String field) {
		return Values.toText(get(field));
	}

	@Override
	public Integer getInteger(int index) {
		return Values.toInteger(get(index));
	}

	@Override
	public Integer getInteger(String field) {
		return Values.toInteger(get(field));
	}

	@Override
	public BigDecimal getBigDecimal(String field) {
		return Values.toBigDecimal(get(field));
	}
}
