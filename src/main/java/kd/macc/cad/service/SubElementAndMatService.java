/*
 * Maps materials to the element and subelement set for them under one org in cad_subelementandmat,
 * using one query.
 */
package kd.macc.cad.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料的默认要素与子要素（cad_subelementandmat：org、material、element、subelement）
 */
public class SubElementAndMatService {

	/**
	 * key：物料，value：[0] 要素，[1] 子要素；returnId 为 true 时取 id，否则取 masterid。
	 * 没有设置的物料不在结果中。
	 */
	public Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialIds, Date date, boolean returnId) {
		Map<Long, Long[]> matIdToPairMap = new HashMap<>(16);
		// Null or empty material ids return an empty map without querying.
		if (materialIds == null || materialIds.isEmpty()) {
			return matIdToPairMap;
		}
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("material", "in", materialIds);
		String idField = returnId ? "id" : "masterid";
		// Element and subelement both read the same field, id or masterid, and are aliased so
		// row.getLong can read them by name.
		String selectFields = "material,element." + idField + " element,subelement." + idField + " subelement";
		for (DynamicObject row : QueryServiceHelper.query("cad_subelementandmat", selectFields, filter.toArray())) {
			// A material with several rows keeps the last one read, since put overwrites.
			matIdToPairMap.put(row.getLong("material"), new Long[] { row.getLong("element"), row.getLong("subelement") });
		}
		return matIdToPairMap;
	}
}
