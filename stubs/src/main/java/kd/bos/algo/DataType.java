// Stand-in for the host platform (kd.bos.algo): the column types of the in-memory data-set engine.
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType StringType = new DataType("String");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType DoubleType = new DataType("Double");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataType && ((DataType) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
