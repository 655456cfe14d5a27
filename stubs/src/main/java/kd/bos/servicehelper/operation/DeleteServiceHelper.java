// Stand-in for the host platform (kd.bos.servicehelper.operation): deletes entity objects with their entries from the stand-in database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

	public static void delete(String entityName, QFilter[] filters) {
		OrmStore.delete(entityName, QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1));
	}

	public static void delete(MainEntityType type, Object[] pks) {
		OrmStore.delete(type.getName(), Arrays.asList(pks));
	}
}
