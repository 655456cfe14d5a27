// Stand-in for the inventory-costing application fi/cal: serves the account group records of cost accounts, kept in cal_account_grouprecord, as a cached data set.
package kd.fi.cal.service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheDataSet;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalGroupRecordService {

	private static final String FIELDS = "bizgrouprecordid groupid,entryentity.type type,entryentity.period period,"
			+ "entryentity.costrecordentryid costrecordentryid,entryentity.material material,entryentity.costaccount costaccount";

	/** The stand-in keeps the group records in cal_account_grouprecord as given, so there is nothing to rebuild. */
	public static void refreshGroupRecord(Set<Long> costaccountIds) {
	}

	/**
	 * The group records of the given cost accounts (each with its material ids, or null for all),
	 * with the given select fields over groupid, type, period, costrecordentryid, material and
	 * costaccount; returned as the id of a cached data set.
	 */
	public static String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
		DataSet result = null;
		for (Map.Entry<Long, Set<Object>> entry : costAccount2MaterialidMap.entrySet()) {
			QFilter filter = new QFilter("entryentity.costaccount", "=", entry.getKey());
			if (entry.getValue() != null) {
				filter.and("entryentity.material", "in", entry.getValue());
			}
			DataSet ds = QueryServiceHelper.queryDataSet("CalGroupRecordService", "cal_account_grouprecord", FIELDS,
					filter.toArray(), null).select(selectFields);
			result = result == null ? ds : result.union(ds);
		}
		return CacheDataSet.cache(result);
	}
}
