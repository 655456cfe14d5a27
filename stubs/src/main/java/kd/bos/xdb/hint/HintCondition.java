// Stand-in for the host platform (kd.bos.xdb.hint): one sharding condition (column, operator, value) of a hint.
package kd.bos.xdb.hint;

public class HintCondition {

	private final String column;
	private final String op;
	private final Object value;

	public HintCondition(String column, String op, Object value) {
		this.column = column;
		this.op = op;
		this.value = value;
	}

	@Override
	public String toString() {
		return column + " " + op + " " + value;
	}
}
