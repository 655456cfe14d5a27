// Stand-in for the host platform (kd.bos.orm.query): a query filter (property, operator, value), or an expression with ? parameters, with ANDed / ORed nests; the ORM stand-in turns it into SQL with bound parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final String expr;
	private final Object[] params;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp.trim().toLowerCase(), inValue(cp, value), null, null);
	}

	private QFilter(String property, String cp, Object value, String expr, Object[] params) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.expr = expr;
		this.params = params;
	}

	/** A filter written as an expression over properties, with ? for each parameter. */
	public static QFilter of(String expr, Object... params) {
		return new QFilter(null, null, null, expr, params == null ? new Object[0] : params);
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		nests.add(new Object[] {"or", new QFilter(property, cp, value)});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** The property, or null for an expression filter. */
	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	/** The value; for in / not in a list of the members. */
	public Object getValue() {
		return value;
	}

	public String getExpr() {
		return expr;
	}

	public Object[] getParams() {
		return params;
	}

	/** The filters joined to this one, in order, each as {"and"|"or", QFilter}. */
	public List<Object[]> getNests() {
		return Collections.unmodifiableList(nests);
	}

	// The members of a collection or an array given to in / not in, copied to a list.
	private static Object inValue(String cp, Object value) {
		String op = cp.trim().toLowerCase();
		if (!"in".equals(op) && !"not in".equals(op)) {
			return value;
		}
		return new ArrayList<>(value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (expr != null) {
			sb.append(expr).append(' ').append(Arrays.toString(params));
		} else {
			sb.append(property).append(' ').append(cp).append(' ');
			sb.append(value instanceof Character || value instanceof String ? "'" + value + "'" : String.valueOf(value));
		}
		String text = sb.toString();
		for (Object[] nest : nests) {
			text = "(" + text + ") " + ((String) nest[0]).toUpperCase() + " (" + nest[1] + ")";
		}
		return text;
	}
}
