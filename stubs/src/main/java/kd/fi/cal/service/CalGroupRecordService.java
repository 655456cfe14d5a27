// Stand-in for the inventory-costing application fi/cal: serves the account group records (cal_account_grouprecord) of cost accounts as a cached data set, from a copy refreshed on request.
package kd.fi.cal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheDataSet;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalGroupRecordService {

	private static final String FIELDS = "bizgrouprecordid groupid,entryentity.type type,entryentity.period period,"
			+ "entryentity.costrecordentryid costrecordentryid,entryentity.material material,entryentity.costaccount costaccount";

	/** cost account id -> cache id of its group records as last refreshed */
	private static final Map<Long, String> RECORDS = new ConcurrentHashMap<>();

	public static void refreshGroupRecord(Set<Long> costaccountIds) {
		for (Long costaccountId : costaccountIds) {
			DataSet ds = QueryServiceHelper.queryDataSet("CalGroupRecordService", "cal_account_grouprecord", FIELDS,
					new QFilter("entryentity.costaccount", "=", costaccountId).toArray(), null);
			RECORDS.put(costaccountId, CacheDataSet.cache(ds));
		}
	}

	/**
	 * The group records of the given cost accounts (each with its material ids, or null for all),
	 * with the given select fields over groupid, type, period, costrecordentryid, material and
	 * costaccount; returned as the id of a cached data set.
	 */
	public static String getGroupRecordDS(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
		DataSet result = null;
		for (Map.Entry<Long, Set<Object>> entry : costAccount2MaterialidMap.entrySet()) {
			if (!RECORDS.containsKey(entry.getKey())) {
				refreshGroupRecord(Set.of(entry.getKey()));
			}
			DataSet ds = Algo.getCacheDataSet(RECORDS.get(entry.getKey())).toDataSet(Algo.create("CalGroupRecordService"), false);
			if (entry.getValue() != null) {
				List<String> ids = new ArrayList<>();
				for (Object id : entry.getValue()) {
					ids.add(String.valueOf(id));
				}
				ds = ds.filter(ids.isEmpty() ? "1 = 0" : "material in (" + String.join(",", ids) + ")");
			}
			ds = ds.select(selectFields);
			result = result == null ? ds : result.union(ds);
		}
		return CacheDataSet.cache(result);
	}
}
