/*
 * Wraps an ORM query of an entity as a DataSetX in a JobSession, optionally returning null when
 * the query has no rows.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按子分录（如 entryentity.subentryentity）展开查询单据，字段路径与别名同 ORM 查询
 */
public class JsonEntryServiceHelper {

	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entity, String selectFields,
			String subEntryPath, QFilter[] filters, JobSession session) {
		return session.fromInput(new OrmInput(algoKey, entity, selectFields, filters));
	}

	/**
	 * nullIfEmpty 为 true 时，没有数据返回 null
	 */
	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entity, String selectFields,
			String subEntryPath, QFilter[] filters, JobSession session, boolean nullIfEmpty) {
		if (!nullIfEmpty) {
			return queryJsonSubEntryDataSetX(algoKey, entity, selectFields, subEntryPath, filters, session);
		}
		// The empty check needs rows, so this path runs the query at once and wraps the resulting
		// DataSet. The other path hands the ORM input to the session.
		DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
		if (ds.isEmpty()) {
			return null;
		}
		return session.fromInput(new DataSetInput(ds));
	}
}
