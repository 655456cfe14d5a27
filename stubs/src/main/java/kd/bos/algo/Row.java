// Stand-in for the host platform (kd.bos.algo): one row of a data set; getters convert between number types and to text.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

	Object get(int index);

	Object get(String field);

	Long getLong(int index);

	Long getLong(String field);

	String getString(int index);

	String getString(String field);

	Integer getInteger(int index);

	Integer getInteger(String field);

	BigDecimal getBigDecimal(String field);
}
