// Stand-in for the host platform (kd.bos.orm.query): the comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String large_equals = ">=";
	public static final String less_equals = "<=";
	public static final String in = "in";

	private QCP() {
	}
}
