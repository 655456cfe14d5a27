// Stand-in for the host platform (kd.bos.servicehelper): ORM queries on the stand-in database, as data sets or as rows keyed by alias (else by the path text).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
		String orderBys) {
		OrmQuery.Result r = OrmQuery.query(entityName, selectFields, filters, orderBys, -1);
		return new ListDataSet(r.rowMeta, r.rows);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(null, entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
		String orderBys) {
		OrmQuery.Result r = OrmQuery.query(entityName, selectFields, filters, orderBys, -1);
		String[] names = r.rowMeta.getFieldNames();
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Object[] values : r.rows) {
			DynamicObject row = new DynamicObject(null);
			for (int i = 0; i < names.length; i++) {
				row.set(names[i], values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/** The first row, or null when there is none. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !OrmQuery.query(entityName, "id", filters, null, 1).rows.isEmpty();
	}

	/** The ids of the matching objects, each once, at most limit of them (all when limit is negative). */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
		Set<Object> ids = new LinkedHashSet<>();
		for (Object[] row : OrmQuery.query(entityName, "id", filters, orderBys, -1).rows) {
			if (limit < 0 || ids.size() < limit) {
				ids.add(row[0]);
			}
		}
		return new ArrayList<>(ids);
	}
}
