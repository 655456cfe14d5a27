// Stand-in for the host platform (kd.bos.orm / kd.bos.db): the H2 database behind the ORM (in memory by default, or the JDBC URL in system property orm.jdbc.url); tables are created from the entity schema on first use.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class OrmDatabase {

	private static final String URL_PROPERTY = "orm.jdbc.url";
	private static final String DEFAULT_URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
	private static volatile boolean created;

	private OrmDatabase() {
	}

	/** A new connection (auto-commit) to the database, its tables created. */
	public static Connection connect() throws SQLException {
		Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
		if (!created) {
			createTables(conn);
		}
		return conn;
	}

	/** Empties the database: drops every table; they are created again on next use. */
	public static synchronized void reset() {
		try (Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
				Statement st = conn.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			created = false;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized void createTables(Connection conn) throws SQLException {
		if (created) {
			return;
		}
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE SEQUENCE IF NOT EXISTS orm_ids START WITH 100000000000");
			for (OrmSchema.Node entity : OrmSchema.all()) {
				createTable(st, entity);
			}
		}
		created = true;
	}

	private static void createTable(Statement st, OrmSchema.Node node) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(node.getTable()).append(" (")
			.append(node.idColumn()).append(' ').append(sqlType(node.idType())).append(" PRIMARY KEY");
		if (node.getParent() != null) {
			sql.append(", ").append(node.parentColumn()).append(" BIGINT");
		}
		for (Map.Entry<String, String> f : node.fields().entrySet()) {
			sql.append(", ").append(node.column(f.getKey())).append(' ').append(sqlType(f.getValue()));
		}
		st.execute(sql.append(')').toString());
		for (String split : node.splitTables()) {
			st.execute("CREATE TABLE IF NOT EXISTS " + split + " (fentryid BIGINT PRIMARY KEY)");
		}
		for (OrmSchema.Node entry : node.entries()) {
			createTable(st, entry);
		}
	}

	private static String sqlType(String type) {
		switch (type) {
			case "int":
				return "INT DEFAULT 0";
			case "decimal":
				return "DECIMAL(38,10) DEFAULT 0";
			case "text":
				return "VARCHAR DEFAULT ''";
			case "date":
				return "TIMESTAMP";
			case "boolean":
				return "BOOLEAN DEFAULT FALSE";
			default:
				return "BIGINT DEFAULT 0";
		}
	}

	/** A new id from the database's sequence. */
	public static long newId() {
		try (Connection conn = connect(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR orm_ids")) {
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs one statement with its parameters; gives the update count. */
	public static int execute(String sql, List<?> params) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
		}
	}

	/** Runs a query; gives the rows, the first element of each the column values in order. */
	public static List<Object[]> select(String sql, List<?> params) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = javaValue(rs.getObject(i + 1));
					}
					rows.add(row);
				}
				return rows;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
		}
	}

	static void bind(PreparedStatement ps, List<?> params) throws SQLException {
		for (int i = 0; params != null && i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}

	static Object javaValue(Object v) {
		if (v instanceof Timestamp || v instanceof java.sql.Date) {
			return new Date(((Date) v).getTime());
		}
		return v;
	}

	/** A value converted to a schema type, as stored in or compared with a column of that type. */
	public static Object coerce(String type, Object v) {
		if (v instanceof Character) {
			v = v.toString();
		}
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || type == null) {
			return v;
		}
		String s = v.toString().trim();
		switch (type) {
			case "text":
				return v.toString();
			case "int":
				return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
			case "decimal":
				return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
			case "boolean":
				if (v instanceof Boolean) {
					return v;
				}
				return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
			case "date":
				return v instanceof Date ? v : parseDate(s);
			default:
				return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
		}
	}

	private static Date parseDate(String s) {
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	/** The default a column of the type holds when no value is given. */
	public static Object defaultValue(String type) {
		switch (type) {
			case "text":
				return "";
			case "int":
				return 0;
			case "decimal":
				return BigDecimal.ZERO;
			case "boolean":
				return Boolean.FALSE;
			case "date":
				return null;
			default:
				return 0L;
		}
	}
}
