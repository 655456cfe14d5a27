// Stand-in for the host platform (kd.bos.orm): loads, saves and deletes entity objects (header, entries, sub-entries) in the schema's tables.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Maps entity objects to table rows through OrmSchema nodes and OrmDatabase. load reads the header
 * row by id, then recursively fills each entry collection with the rows whose parent column holds
 * the parent's id, ordered by id. save gives a new id when the pk is empty (null, zero or blank),
 * then updates an existing header or inserts one; on update it deletes all entries before
 * reinserting the current ones, so rows dropped from a collection leave the tables. delete removes
 * sub-entries and split-table rows before their parents, then the headers.
 */
public final class OrmStore {

	private OrmStore() {
	}

	/** The object with its entries, or null when there is none with this id. */
	public static DynamicObject load(Object pk, String entityName) {
		OrmSchema.Node node = OrmSchema.entity(entityName);
		List<DynamicObject> objs = loadRows(node, node.idColumn(), OrmDatabase.coerce(node.idType(), pk));
		return objs.isEmpty() ? null : objs.get(0);
	}

	private static List<DynamicObject> loadRows(OrmSchema.Node node, String keyColumn, Object key) {
		StringBuilder cols = new StringBuilder(node.idColumn());
		for (String f : node.fields().keySet()) {
			cols.append(", ").append(node.column(f));
		}
		List<Object[]> rows = OrmDatabase.select("SELECT " + cols + " FROM " + node.getTable() + " WHERE " + keyColumn
			+ " = ? ORDER BY " + node.idColumn(), List.of(key));
		List<DynamicObject> objs = new ArrayList<>();
		for (Object[] row : rows) {
			DynamicObject obj = new DynamicObject(node);
			obj.set("id", row[0]);
			int i = 1;
			for (String f : node.fields().keySet()) {
				obj.set(f, row[i++]);
			}
			for (OrmSchema.Node entry : node.entries()) {
				obj.getDynamicObjectCollection(entry.getName()).addAll(loadRows(entry, entry.parentColumn(), row[0]));
			}
			objs.add(obj);
		}
		return objs;
	}

	/** Inserts new objects (giving ids) or updates existing ones; their entries are written anew. */
	public static void save(DynamicObject obj) {
		OrmSchema.Node node = obj.getType();
		boolean fresh = isEmptyId(obj.getPkValue());
		Object id = fresh ? OrmDatabase.newId() : OrmDatabase.coerce(node.idType(), obj.getPkValue());
		obj.set("id", id);
		if (node.fields().containsKey("masterid") && isEmptyId(obj.getValues().get("masterid"))) {
			obj.set("masterid", id);
		}
		boolean exists = !fresh && !OrmDatabase.select("SELECT 1 FROM " + node.getTable() + " WHERE fid = ?", List.of(id)).isEmpty();
		if (exists) {
			deleteEntries(node, List.of(id));
			StringBuilder sql = new StringBuilder("UPDATE ").append(node.getTable()).append(" SET ");
			List<Object> params = new ArrayList<>();
			for (Map.Entry<String, String> f : node.fields().entrySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(node.column(f.getKey())).append(" = ?");
				params.add(columnValue(f.getValue(), obj.getValues().get(f.getKey())));
			}
			params.add(id);
			if (params.size() > 1) {
				OrmDatabase.execute(sql.append(" WHERE fid = ?").toString(), params);
			}
		} else {
			insert(node, obj, null);
		}
		insertEntries(node, obj);
	}

	private static void insertEntries(OrmSchema.Node node, DynamicObject obj) {
		for (OrmSchema.Node entry : node.entries()) {
			Object rows = obj.getValues().get(entry.getName().toLowerCase());
			if (!(rows instanceof DynamicObjectCollection)) {
				continue;
			}
			for (DynamicObject row : (DynamicObjectCollection) rows) {
				row.set("id", isEmptyId(row.getPkValue()) ? OrmDatabase.newId() : OrmDatabase.coerce(entry.idType(), row.getPkValue()));
				insert(entry, row, obj.getPkValue());
				for (String split : entry.splitTables()) {
					OrmDatabase.execute("INSERT INTO " + split + " (fentryid) VALUES (?)", List.of(row.getPkValue()));
				}
				insertEntries(entry, row);
			}
		}
	}

	private static void insert(OrmSchema.Node node, DynamicObject obj, Object parentId) {
		StringBuilder cols = new StringBuilder(node.idColumn());
		List<Object> params = new ArrayList<>();
		params.add(obj.getPkValue());
		if (node.getParent() != null) {
			cols.append(", ").append(node.parentColumn());
			params.add(parentId);
		}
		for (Map.Entry<String, String> f : node.fields().entrySet()) {
			cols.append(", ").append(node.column(f.getKey()));
			params.add(columnValue(f.getValue(), obj.getValues().get(f.getKey())));
		}
		OrmDatabase.execute("INSERT INTO " + node.getTable() + " (" + cols + ") VALUES (" + "?, ".repeat(params.size() - 1)
			+ "?)", params);
	}

	private static Object columnValue(String type, Object value) {
		Object v = OrmDatabase.coerce(OrmSchema.isReference(type) ? "long" : type, value);
		return v == null ? OrmDatabase.defaultValue(type) : v;
	}

	private static boolean isEmptyId(Object id) {
		return id == null || id instanceof Number && ((Number) id).longValue() == 0L || id.toString().trim().isEmpty();
	}

	/** Deletes the objects with these ids, with their entries and sub-entries. */
	public static void delete(String entityName, Collection<?> pks) {
		OrmSchema.Node node = OrmSchema.entity(entityName);
		List<Object> ids = new ArrayList<>();
		for (Object pk : pks) {
			ids.add(OrmDatabase.coerce(node.idType(), pk));
		}
		deleteEntries(node, ids);
		deleteIn(node.getTable(), "fid", ids);
	}

	private static void deleteEntries(OrmSchema.Node node, List<Object> parentIds) {
		for (OrmSchema.Node entry : node.entries()) {
			List<Object> ids = new ArrayList<>();
			for (Object[] row : OrmDatabase.select("SELECT " + entry.idColumn() + " FROM " + entry.getTable() + " WHERE "
				+ entry.parentColumn() + " IN (" + marks(parentIds.size()) + ")", parentIds)) {
				ids.add(row[0]);
			}
			deleteEntries(entry, ids);
			for (String split : entry.splitTables()) {
				deleteIn(split, "fentryid", ids);
			}
			deleteIn(entry.getTable(), entry.parentColumn(), parentIds);
		}
	}

	private static void deleteIn(String table, String column, List<Object> ids) {
		OrmDatabase.execute("DELETE FROM " + table + " WHERE " + column + " IN (" + marks(ids.size()) + ")", ids);
	}

	private static String marks(int n) {
		return String.join(", ", Collections.nCopies(n, "?"));
	}
}
