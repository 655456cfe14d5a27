// Stand-in for the host platform (kd.bos.algo): the column types of the in-memory data-set engine.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;

public final class DataType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DataType LongType = new DataType("Long", Long.class);
	public static final DataType IntegerType = new DataType("Integer", Integer.class);
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
	public static final DataType StringType = new DataType("String", String.class);
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
	public static final DataType DoubleType = new DataType("Double", Double.class);
	public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
	public static final DataType DateType = new DataType("Date", java.util.Date.class);
	public static final DataType AnyType = new DataType("Any", Object.class);

	private final String name;
	private final Class<?> javaType;

	private DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getJavaType() {
		return javaType;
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
