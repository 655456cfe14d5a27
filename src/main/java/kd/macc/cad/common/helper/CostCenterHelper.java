/*
 * Lists the ids of the cost centers of one org whose costcentertype is among the given types.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCenterHelper {

	/**
	 * 组织下指定类型（bos_costcenter.costcentertype）的成本中心
	 */
	public static List<Long> getCostCenterByOrg(Long orgId, Long[] types) {
		QFilter filter = new QFilter("org", "=", orgId);
		// All types are matched with one in condition; an org without such centers gives an empty
		// list.
		filter.and("costcentertype", "in", Arrays.asList(types));
		List<Long> costCenterIds = new ArrayList<>(16);
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
			costCenterIds.add(costCenter.getLong("id"));
		}
		return costCenterIds;
	}
}
