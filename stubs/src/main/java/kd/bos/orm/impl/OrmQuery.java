// Stand-in for the host platform (kd.bos.orm): turns an ORM select string, QFilters and an order into one SQL query on the schema's tables (reference hops and entry paths become left joins, entry paths give one row per entry) and runs it.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.orm.query.QFilter;

public final class OrmQuery {

	private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not", "is",
		"null", "in", "like", "between", "true", "false", "as", "asc", "desc");
	private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([a-z_][a-z0-9_]*)$");
	private static final Pattern BARE_ALIAS = Pattern.compile("(?is)^(.*[\\w')])\\s+([a-z_][a-z0-9_]*)$");

	private final OrmSchema.Node root;
	private final StringBuilder joins = new StringBuilder();
	private final Map<String, String> joinAliases = new HashMap<>();
	private final List<Object> params = new ArrayList<>();

	private OrmQuery(String entityName) {
		this.root = OrmSchema.entity(entityName);
	}

	/** The rows of a query, with the column names (alias, else the path text) and their types. */
	public static final class Result {
		public final RowMeta rowMeta;
		public final List<Object[]> rows;

		Result(RowMeta rowMeta, List<Object[]> rows) {
			this.rowMeta = rowMeta;
			this.rows = rows;
		}
	}

	public static Result query(String entityName, String selectFields, QFilter[] filters, String orderBy, int limit) {
		return new OrmQuery(entityName).run(selectFields, filters, orderBy, limit);
	}

	private Result run(String selectFields, QFilter[] filters, String orderBy, int limit) {
		List<String> names = new ArrayList<>();
		StringBuilder cols = new StringBuilder();
		for (String item : Expr.splitTopLevel(selectFields)) {
			String text = item.trim();
			if (text.isEmpty()) {
				continue;
			}
			String name = text;
			Matcher m = AS_ALIAS.matcher(text);
			Matcher b = BARE_ALIAS.matcher(text);
			if (m.matches()) {
				text = m.group(1);
				name = m.group(2);
			} else if (b.matches() && !KEYWORDS.contains(b.group(2).toLowerCase())) {
				text = b.group(1);
				name = b.group(2);
			}
			cols.append(cols.length() == 0 ? "" : ", ").append(expr(text, null));
			names.add(name);
		}
		StringBuilder where = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					where.append(where.length() == 0 ? " WHERE " : " AND ").append('(').append(filter(f)).append(')');
				}
			}
		}
		String order = orderBy(orderBy, names);
		String sql = "SELECT " + cols + " FROM " + root.getTable() + " t0" + joins + where + order
			+ (limit >= 0 ? " LIMIT " + limit : "");
		try (Connection conn = OrmDatabase.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			OrmDatabase.bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Field[] fields = new Field[names.size()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new Field(names.get(i), dataType(md.getColumnType(i + 1)));
				}
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] row = new Object[fields.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = OrmDatabase.javaValue(rs.getObject(i + 1));
					}
					rows.add(row);
				}
				return new Result(new RowMeta(fields), rows);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
		}
	}

	private static DataType dataType(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return DataType.LongType;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return DataType.IntegerType;
			case Types.DECIMAL:
			case Types.NUMERIC:
				return DataType.BigDecimalType;
			case Types.BOOLEAN:
			case Types.BIT:
				return DataType.BooleanType;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return DataType.DoubleType;
			case Types.TIMESTAMP:
			case Types.DATE:
				return DataType.TimestampType;
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.LONGVARCHAR:
				return DataType.StringType;
			default:
				return DataType.AnyType;
		}
	}

	private String orderBy(String orderBy, List<String> names) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String item : Expr.splitTopLevel(orderBy)) {
			String[] parts = item.trim().split("\\s+");
			String dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC";
			int pos = -1;
			for (int i = 0; i < names.size() && pos < 0; i++) {
				pos = names.get(i).equalsIgnoreCase(parts[0]) ? i + 1 : -1;
			}
			sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(pos > 0 ? String.valueOf(pos) : resolve(parts[0]).sql)
				.append(dir);
		}
		return sb.toString();
	}

	private String filter(QFilter f) {
		String sql;
		if (f.getExpr() != null) {
			sql = expr(f.getExpr(), f.getParams());
		} else {
			Column c = resolve(f.getProperty());
			String cp = f.getCP();
			Object value = f.getValue();
			if ("in".equals(cp) || "not in".equals(cp)) {
				List<?> values = (List<?>) value;
				if (values.isEmpty()) {
					sql = "in".equals(cp) ? "1=0" : "1=1";
				} else {
					StringBuilder sb = new StringBuilder(c.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
					for (int i = 0; i < values.size(); i++) {
						sb.append(i == 0 ? "?" : ",?");
						params.add(OrmDatabase.coerce(c.type, values.get(i)));
					}
					sql = sb.append(')').toString();
				}
			} else if (value == null) {
				sql = "=".equals(cp) ? c.sql + " IS NULL" : "!=".equals(cp) ? c.sql + " IS NOT NULL" : "1=0";
			} else {
				sql = c.sql + " " + cp + " ?";
				params.add(OrmDatabase.coerce(c.type, value));
			}
		}
		for (Object[] nest : f.getNests()) {
			sql = "(" + sql + ") " + ((String) nest[0]).toUpperCase() + " (" + filter((QFilter) nest[1]) + ")";
		}
		return sql;
	}

	/** An ORM expression in SQL: paths become columns, 0L a BIGINT, ? takes the next parameter. */
	private String expr(String text, Object[] exprParams) {
		StringBuilder sb = new StringBuilder();
		int p = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\'') {
				int j = i + 1;
				while (j < text.length() && (text.charAt(j) != '\'' || j + 1 < text.length() && text.charAt(j + 1) == '\'')) {
					j += text.charAt(j) == '\'' ? 2 : 1;
				}
				sb.append(text, i, Math.min(j + 1, text.length()));
				i = j + 1;
			} else if (Character.isDigit(c)) {
				int j = i;
				while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
					j++;
				}
				if (j < text.length() && (text.charAt(j) == 'L' || text.charAt(j) == 'l')) {
					sb.append("CAST(").append(text, i, j).append(" AS BIGINT)");
					j++;
				} else {
					sb.append(text, i, j);
				}
				i = j;
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
					j++;
				}
				String word = text.substring(i, j);
				int k = j;
				while (k < text.length() && Character.isWhitespace(text.charAt(k))) {
					k++;
				}
				boolean function = k < text.length() && text.charAt(k) == '(';
				sb.append(KEYWORDS.contains(word.toLowerCase()) || function ? word : resolve(word).sql);
				i = j;
			} else if (c == '?') {
				sb.append('?');
				params.add(exprParams[p++]);
				i++;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static final class Column {
		final String sql;
		final String type;

		Column(String sql, String type) {
			this.sql = sql;
			this.type = type;
		}
	}

	/**
	 * A property path as a column: entry names join the entry (and sub-entry) tables, a reference
	 * followed by more than "id" joins the referenced entity's table.
	 */
	private Column resolve(String path) {
		String[] segs = path.trim().toLowerCase().split("\\.");
		OrmSchema.Node node = root;
		String alias = "t0";
		String prefix = "";
		boolean inMain = true;
		for (int i = 0; i < segs.length; i++) {
			String s = segs[i];
			boolean last = i == segs.length - 1;
			OrmSchema.Node entry = inMain ? node.entry(s) : null;
			if (entry != null) {
				prefix += s + ".";
				alias = join(prefix, entry.getTable(), entry.parentColumn(), alias + "." + node.idColumn());
				node = entry;
				if (last) {
					return new Column(alias + "." + node.idColumn(), node.idType());
				}
				continue;
			}
			String type = node.type(s);
			if (type == null) {
				throw new IllegalArgumentException("no property " + s + " in " + node + " (path " + path + " of " + root + ")");
			}
			String col = alias + "." + node.column(s);
			boolean idNext = i == segs.length - 2 && "id".equals(segs[i + 1]);
			if (last || idNext) {
				return new Column(col, OrmSchema.isReference(type) ? "long" : type);
			}
			if (!OrmSchema.isReference(type)) {
				throw new IllegalArgumentException(s + " is not a reference (path " + path + " of " + root + ")");
			}
			prefix += s + ".";
			node = OrmSchema.entity(type);
			alias = join(prefix, node.getTable(), "fid", col);
			inMain = false;
		}
		throw new IllegalArgumentException("empty path in " + root);
	}

	private String join(String key, String table, String column, String on) {
		String alias = joinAliases.get(key);
		if (alias == null) {
			alias = "t" + (joinAliases.size() + 1);
			joinAliases.put(key, alias);
			joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
				.append(column).append(" = ").append(on);
		}
		return alias;
	}
}
