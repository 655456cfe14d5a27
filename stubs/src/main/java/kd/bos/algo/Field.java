// Stand-in for the host platform (kd.bos.algo): a named, typed column of a data set.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Objects;

public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Field)) {
			return false;
		}
		Field f = (Field) o;
		return name.equalsIgnoreCase(f.name) && Objects.equals(dataType, f.dataType);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
