/*
 * Splits an id list into slices of BATCH_SIZE, queries each slice together with the extra filter,
 * and unions the resulting DataSets.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 大数量的 in 条件分批查询，结果合并为一个 DataSet
 */
public class InFilterHelper {

	private static final int BATCH_SIZE = 1000;

	public static DataSet queryDataSetIn(String entity, String selectFields, QFilter filter, String inField,
			List<?> ids) {
		String algoKey = InFilterHelper.class.getName() + "." + entity;
		DataSet result = null;
		int from = 0;
		// Example: 2500 ids give slices 0-999, 1000-1999 and 2000-2499, which are three queries
		// unioned in order. The loop body runs once even for an empty list.
		do {
			List<?> batch = ids.subList(from, Math.min(from + BATCH_SIZE, ids.size()));
			QFilter inFilter = new QFilter(inField, "in", batch);
			QFilter[] filters = filter == null ? inFilter.toArray() : new QFilter[] { filter, inFilter };
			DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
			result = result == null ? ds : result.union(ds);
			from += BATCH_SIZE;
		} while (from < ids.size());
		return result;
	}
}
