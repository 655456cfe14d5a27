// Stand-in for the host platform (kd.bos.db): the route (database) a statement goes to; the stand-in has one database for every route.
package kd.bos.db;

public class DBRoute {

	public DBRoute(String routeKey) {
	}
}
