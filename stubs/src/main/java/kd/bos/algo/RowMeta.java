// Stand-in for the host platform (kd.bos.algo): the ordered columns of a data set; names are looked up ignoring case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Field[] fields;
	private final Map<String, Integer> index = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
		for (int i = 0; i < fields.length; i++) {
			index.putIfAbsent(fields[i].getName().toLowerCase(), i);
		}
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	public int getFieldIndex(String name, boolean throwIfAbsent) {
		Integer i = index.get(name.trim().toLowerCase());
		if (i == null) {
			if (throwIfAbsent) {
				throw new IllegalArgumentException("field not found: " + name + " in " + java.util.Arrays.toString(getFieldNames()));
			}
			return -1;
		}
		return i;
	}

	public Field getField(int i) {
		return fields[i];
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public int getFieldCount() {
		return fields.length;
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(fields);
	}
}
