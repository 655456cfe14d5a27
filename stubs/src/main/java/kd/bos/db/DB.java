// Stand-in for the host platform (kd.bos.db): runs SQL, alone or as a batch with parameters, on the ORM stand-in's database (every route reaches the same one) and gives new row ids.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.impl.OrmDatabase;

public class DB {

	public static boolean execute(DBRoute route, String sql) {
		OrmDatabase.execute(sql, null);
		return true;
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		int[] counts = new int[paramsList.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = OrmDatabase.execute(sql, Arrays.asList(paramsList.get(i)));
		}
		return counts;
	}

	/** New ids for rows of the table, from the database's id sequence. */
	public static long[] genLongIds(String tableName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = OrmDatabase.newId();
		}
		return ids;
	}
}
