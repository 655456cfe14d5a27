// Stand-in for the host platform (kd.bos.servicehelper): loads whole entity objects (with entries) from the stand-in database and makes new ones; the cache forms load the same way.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmSchema;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** The object with its entries, or null when there is none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return OrmStore.load(pk, entityName);
	}

	/** The first object matching the filters, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1);
		return ids.isEmpty() ? null : OrmStore.load(ids.get(0), entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return OrmStore.load(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
		return OrmStore.load(pk, type.getName());
	}

	/** The objects found, by id. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject obj = OrmStore.load(pk, entityName);
			if (obj != null) {
				objs.put(obj.getPkValue(), obj);
			}
		}
		return objs;
	}

	/** The objects found, in the order of the ids. */
	public static DynamicObject[] load(Object[] pks, String entityName) {
		List<DynamicObject> objs = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = OrmStore.load(pk, entityName);
			if (obj != null) {
				objs.add(obj);
			}
		}
		return objs.toArray(new DynamicObject[0]);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(OrmSchema.entity(entityName));
	}
}
