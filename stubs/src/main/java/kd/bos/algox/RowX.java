// Stand-in for the host platform (kd.bos.algox): one mutable row of a job, read and written by index; equal only to itself.
package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.impl.Values;

public class RowX {

	private Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	RowX(Object[] values) {
		this.values = values;
	}

	public void setValues(Object[] values) {
		this.values = values.clone();
	}

	public Object[] values() {
		return values;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public BigDecimal getBigDecimal(int index) {
		return Values.toBigDecimal(values[index]);
	}

	public Long getLong(int index) {
		return Values.toLong(values[index]);
	}

	public Integer getInteger(int index) {
		return Values.toInteger(values[index]);
	}

	public String getString(int index) {
		return Values.toText(values[index]);
	}

	public RowX copy() {
		return new RowX(values.clone());
	}
}
