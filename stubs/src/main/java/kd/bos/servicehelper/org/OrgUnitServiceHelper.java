// Stand-in for the host platform (kd.bos.servicehelper.org): org relations between organisation views, read from entity bos_org_relation.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

	private OrgUnitServiceHelper() {
	}

	/**
	 * The orgs of view toView that org orgId of view fromView reaches (a bos_org_relation row each:
	 * fromview, toview, fromorg, toorg), the org itself included when a row relates it to itself
	 * (the code always asks with includeSelf).
	 */
	public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
		QFilter filter = new QFilter("fromview", "=", fromView);
		filter.and("toview", "=", toView);
		filter.and("fromorg", "=", orgId);
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", "toorg", filter.toArray())) {
			orgs.add(row.getLong("toorg"));
		}
		return orgs;
	}
}
