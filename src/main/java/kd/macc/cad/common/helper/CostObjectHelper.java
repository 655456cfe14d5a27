/*
 * Looks up which of the given materials have isaffectprice equal to the flag, through batched id
 * queries.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 成本对象相关的物料信息
 */
public class CostObjectHelper {

	/**
	 * 辅助属性影响成本的物料（bd_material.isaffectprice），列 effectpricemat
	 */
	public static DataSet getHasAuxptyDimMatDs(Long orgId, Long costAccountId, Set<Long> materialIds,
			boolean onlyAffectPrice) {
		// With onlyAffectPrice false, the filter selects materials whose isaffectprice is false,
		// not all materials.
		QFilter filter = new QFilter("isaffectprice", "=", Boolean.valueOf(onlyAffectPrice));
		return InFilterHelper.queryDataSetIn("bd_material", "id effectpricemat", filter, "id",
				new ArrayList<>(materialIds));
	}
}
