// Stand-in for the host platform (kd.bos.orm): the entity schema read from entity-schema.json (entity -> table, typed fields, entries with sub-entries) and its column rule.
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The schema file maps each entity name to {"table", "fields": {name: type}, "entries": [...]};
 * an entry is {"name", "table", "fields", "entries" (sub-entries), "splitTables" (optional tables
 * holding further columns of the entry, keyed by fentryid)}. A type is long, int, decimal, text,
 * date, boolean or the name of the referenced entity. Columns: field x is fx, a reference x is
 * fxid; the id is fid on a header, fentryid on an entry, fdetailid on a sub-entry; an entry's
 * parent column is fid, a sub-entry's fentryid. A header may declare "id" with another type.
 */
public final class OrmSchema {

	private static final String RESOURCE = "entity-schema.json";
	private static final List<String> BASE_TYPES = List.of("long", "int", "decimal", "text", "date", "boolean");
	private static volatile Map<String, Node> entities;

	private OrmSchema() {
	}

	/** The header node of an entity. */
	public static Node entity(String name) {
		Node node = entities().get(name.trim().toLowerCase());
		if (node == null) {
			throw new IllegalArgumentException("entity not in " + RESOURCE + ": " + name);
		}
		return node;
	}

	public static Collection<Node> all() {
		return entities().values();
	}

	private static Map<String, Node> entities() {
		if (entities == null) {
			synchronized (OrmSchema.class) {
				if (entities == null) {
					entities = read();
				}
			}
		}
		return entities;
	}

	private static Map<String, Node> read() {
		try (InputStream in = OrmSchema.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException(RESOURCE + " not on the class path");
			}
			JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
			Map<String, Node> map = new LinkedHashMap<>();
			for (String name : json.keySet()) {
				map.put(name.toLowerCase(), new Node(name, json.getJSONObject(name), null));
			}
			return Collections.unmodifiableMap(map);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An entity header, an entry or a sub-entry. */
	public static final class Node {
		private final String name;
		private final String table;
		private final Node parent;
		private final String idType;
		private final Map<String, String> fields = new LinkedHashMap<>();
		private final List<Node> entries = new ArrayList<>();
		private final List<String> splitTables = new ArrayList<>();

		Node(String name, JSONObject def, Node parent) {
			this.name = name;
			this.table = def.getString("table");
			this.parent = parent;
			JSONObject fs = def.getJSONObject("fields");
			String declaredIdType = "long";
			if (fs != null) {
				for (String f : fs.keySet()) {
					if ("id".equalsIgnoreCase(f)) {
						declaredIdType = fs.getString(f);
					} else {
						fields.put(f.toLowerCase(), fs.getString(f));
					}
				}
			}
			this.idType = declaredIdType;
			JSONArray es = def.getJSONArray("entries");
			if (es != null) {
				for (int i = 0; i < es.size(); i++) {
					JSONObject e = es.getJSONObject(i);
					entries.add(new Node(e.getString("name"), e, this));
				}
			}
			JSONArray split = def.getJSONArray("splitTables");
			if (split != null) {
				splitTables.addAll(split.toJavaList(String.class));
			}
		}

		public String getName() {
			return name;
		}

		public String getTable() {
			return table;
		}

		/** The header or entry this entry belongs to; null on a header. */
		public Node getParent() {
			return parent;
		}

		/** 0 for a header, 1 for an entry, 2 for a sub-entry. */
		public int level() {
			return parent == null ? 0 : parent.level() + 1;
		}

		public String idType() {
			return idType;
		}

		public String idColumn() {
			return level() == 0 ? "fid" : level() == 1 ? "fentryid" : "fdetailid";
		}

		/** The column holding the parent's id; null on a header. */
		public String parentColumn() {
			return parent == null ? null : parent.idColumn();
		}

		/** The fields other than id, by lower-case name, in schema order. */
		public Map<String, String> fields() {
			return fields;
		}

		/** The type of a field (id included), or null when the node has no such field. */
		public String type(String field) {
			String f = field.toLowerCase();
			return "id".equals(f) ? idType : fields.get(f);
		}

		public String column(String field) {
			String f = field.toLowerCase();
			if ("id".equals(f)) {
				return idColumn();
			}
			return isReference(fields.get(f)) ? "f" + f + "id" : "f" + f;
		}

		public List<Node> entries() {
			return entries;
		}

		public Node entry(String entryName) {
			for (Node e : entries) {
				if (e.name.equalsIgnoreCase(entryName)) {
					return e;
				}
			}
			return null;
		}

		public List<String> splitTables() {
			return splitTables;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static boolean isReference(String type) {
		return type != null && !BASE_TYPES.contains(type);
	}
}
