// Stand-in for the host platform (kd.bos.servicehelper.operation): saves entity objects to the stand-in database (insert or update, entries included, ids given to new rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			OrmStore.save(obj);
		}
		return objs;
	}
}
