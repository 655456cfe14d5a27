// Stand-in for the host platform (kd.bos.db): runs SQL on the ORM stand-in's database (every route reaches the same one).
package kd.bos.db;

import kd.bos.orm.impl.OrmDatabase;

public class DB {

	public static boolean execute(DBRoute route, String sql) {
		OrmDatabase.execute(sql, null);
		return true;
	}
}
