/*
 * Rewrites the baseunit entry of parameter maps from the bd_material records of their materials,
 * with one query for all materials.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 推送存货核算单据的参数处理
 */
public class CalBillPushHelper {

	/**
	 * 处理参数中的单位相关数据：每个参数的基本单位（baseunit）取其物料（material）的基本单位；
	 * 物料未维护基本单位时保留参数中的值
	 */
	public static void updateParamsUnit(Set<Map<String, Object>> params) {
		// Only Number values count as material ids; maps whose material is missing or of another
		// type are left untouched.
		Set<Long> materialIds = new HashSet<>(16);
		for (Map<String, Object> param : params) {
			Object material = param.get("material");
			if (material instanceof Number) {
				materialIds.add(((Number) material).longValue());
			}
		}
		// No query is issued when no map names a material.
		if (materialIds.isEmpty()) {
			return;
		}
		Map<Long, Long> materialUnitMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", materialIds);
		for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,baseunit", filter.toArray())) {
			// A baseunit of zero counts as not maintained and is left out of the lookup.
			if (material.getLong("baseunit") != 0L) {
				materialUnitMap.put(material.getLong("id"), material.getLong("baseunit"));
			}
		}
		// Maps are changed in place, so the caller's maps must be mutable. Several maps naming one
		// material all get the same unit.
		for (Map<String, Object> param : params) {
			Object material = param.get("material");
			Long baseUnit = material instanceof Number ? materialUnitMap.get(((Number) material).longValue()) : null;
			if (baseUnit != null) {
				param.put("baseunit", baseUnit);
			}
		}
	}
}
