// Stand-in for the host platform (kd.bos.dataentity.entity): a data object, either an entity object of the schema (loaded or new; references held by id and loaded when navigated) or a query result row keyed by alias.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.impl.Values;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.orm.impl.OrmSchema;
import kd.bos.orm.impl.OrmStore;

public class DynamicObject {

	private final OrmSchema.Node type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, DynamicObject> loadedRefs = new HashMap<>();

	/** An object of an entity, entry or sub-entry of the schema; null for a query result row. */
	public DynamicObject(OrmSchema.Node type) {
		this.type = type;
	}

	/** The schema node of this object, or null for a query result row. */
	public OrmSchema.Node getType() {
		return type;
	}

	/** The values by lower-case name (entries as collections, references as ids or objects). */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public void set(String name, Object value) {
		String key = name.toLowerCase();
		values.put(key, value);
		loadedRefs.remove(key);
	}

	/** The value of a property; a dotted key not held as such navigates references. */
	public Object get(String name) {
		String key = name.trim().toLowerCase();
		if (values.containsKey(key)) {
			return type != null && type.entry(key) == null && OrmSchema.isReference(type.type(key)) ? getDynamicObject(key) : values.get(key);
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			String head = key.substring(0, dot);
			String rest = key.substring(dot + 1);
			Object raw = values.get(head);
			if ("id".equals(rest) && !(raw instanceof DynamicObject)) {
				return raw;
			}
			DynamicObject ref = getDynamicObject(head);
			return ref == null ? null : ref.get(rest);
		}
		if (type != null && type.entry(key) != null) {
			return getDynamicObjectCollection(key);
		}
		return null;
	}

	/** A referenced object: the one set, or the one loaded by the id held. */
	public DynamicObject getDynamicObject(String name) {
		String key = name.toLowerCase();
		Object raw = values.get(key);
		if (raw instanceof DynamicObject || raw == null) {
			return (DynamicObject) raw;
		}
		String refType = type == null ? null : type.type(key);
		if (!OrmSchema.isReference(refType) || Long.valueOf(0L).equals(raw)) {
			return null;
		}
		return loadedRefs.computeIfAbsent(key, k -> OrmStore.load(raw, refType));
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		String key = name.toLowerCase();
		Object v = values.get(key);
		if (v == null) {
			OrmSchema.Node entry = type == null ? null : type.entry(key);
			if (entry == null) {
				return null;
			}
			v = new DynamicObjectCollection(entry);
			values.put(key, v);
		}
		return (DynamicObjectCollection) v;
	}

	// A value with references given as their ids.
	private Object raw(String name) {
		String key = name.trim().toLowerCase();
		Object v = values.containsKey(key) ? values.get(key) : get(key);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	public long getLong(String name) {
		Long v = Values.toLong(raw(name));
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		Integer v = Values.toInteger(raw(name));
		return v == null ? 0 : v;
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal v = Values.toBigDecimal(raw(name));
		return v == null ? BigDecimal.ZERO : v;
	}

	public String getString(String name) {
		return Values.toText(raw(name));
	}

	public Date getDate(String name) {
		return (Date) raw(name);
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(OrmDatabase.coerce("boolean", raw(name)));
	}

	@Override
	public String toString() {
		return (type == null ? "" : type.getName()) + values;
	}
}
