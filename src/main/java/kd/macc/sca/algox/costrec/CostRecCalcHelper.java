package kd.macc.sca.algox.costrec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Material keys of cost recovery. A key is "materialId-calckeycolId", for example "1001-0"; a
 * keytreepath joins the keys of a structure path with "@", for example "11-2@33-0".
 */
public class CostRecCalcHelper {

	/**
	 * Calc key dimension to its field on cad_calckeycol.
	 */
	private static final Map<String, String> KEYCOL_FIELD_MAP = new HashMap<>(16);
	static {
		KEYCOL_FIELD_MAP.put("mversion", "matvers");
		KEYCOL_FIELD_MAP.put("auxpty", "auxproperty");
		KEYCOL_FIELD_MAP.put("configuredcode", "configuredcode");
		KEYCOL_FIELD_MAP.put("tracknumber", "tracknumber");
		KEYCOL_FIELD_MAP.put("project", "project");
		KEYCOL_FIELD_MAP.put("lot", "lot");
		KEYCOL_FIELD_MAP.put("wbs", "wbs");
	}

	public static String getKeyIdStr(Long materialId, Long calckeycolId) {
		return materialId + "-" + calckeycolId;
	}

	/**
	 * Rebuilds a keytreepath from a treepath without calc keys: "11@33" gives "11-0@33-0".
	 */
	public static String getKeytreepath(String treepath) {
		StringBuilder keytreepath = new StringBuilder();
		for (String seg : treepath.split("@")) {
			if (keytreepath.length() > 0) {
				keytreepath.append('@');
			}
			keytreepath.append(seg).append("-0");
		}
		return keytreepath.toString();
	}

	/**
	 * True when both keys are in one nest group.
	 */
	public static boolean isNestMat(List<Set<String>> nestGroups, String key1, String key2) {
		if (nestGroups == null) {
			return false;
		}
		for (Set<String> group : nestGroups) {
			if (group.contains(key1) && group.contains(key2)) {
				return true;
			}
		}
		return false;
	}

	public static void getMaterialIdFromKey(Set<String> keys, Set<Long> materialIds, Set<Long> calckeyIds) {
		for (String key : keys) {
			Tuple2<Long, Long> ids = getMaterialKeyId(key);
			materialIds.add(ids.t1);
			calckeyIds.add(ids.t2);
		}
	}

	public static Tuple2<Long, Long> getMaterialKeyId(String key) {
		String[] ids = key.split("-");
		return new Tuple2<>(Long.valueOf(ids[0]), Long.valueOf(ids[1]));
	}

	/**
	 * Text per calc key record, the values of the recovery dimensions in brackets, for example
	 * "(L01)" for the lot.
	 */
	public static Map<Long, String> getKeyColNameMap(Set<Long> calckeyIds, Set<String> calcKeys) {
		List<String> fields = new ArrayList<>(calcKeys.size());
		for (String calcKey : calcKeys) {
			if (KEYCOL_FIELD_MAP.containsKey(calcKey)) {
				fields.add(KEYCOL_FIELD_MAP.get(calcKey));
			}
		}
		Map<Long, String> keyColNameMap = new HashMap<>(calckeyIds.size());
		if (fields.isEmpty()) {
			return keyColNameMap;
		}
		DynamicObjectCollection keycols = QueryServiceHelper.query("cad_calckeycol", "id," + String.join(",", fields),
				new QFilter[] { new QFilter("id", "in", calckeyIds) });
		for (DynamicObject keycol : keycols) {
			List<String> values = new ArrayList<>(fields.size());
			for (String field : fields) {
				values.add(keycol.getString(field));
			}
			keyColNameMap.put(keycol.getLong("id"), "(" + String.join(",", values) + ")");
		}
		return keyColNameMap;
	}

	/**
	 * Matches the (material, calc key) pairs of the keys. Keys sharing one calc key become one "in"
	 * filter; otherwise each pair is a term of an "or".
	 */
	public static QFilter getMatKeyQFilter(Set<String> matKeys, String materialField, String keycolField) {
		Set<Long> materialIds = new HashSet<>(matKeys.size());
		Set<Long> calckeyIds = new HashSet<>(4);
		getMaterialIdFromKey(matKeys, materialIds, calckeyIds);
		if (calckeyIds.size() <= 1) {
			QFilter filter = new QFilter(materialField, "in", materialIds);
			filter.and(keycolField, "in", calckeyIds);
			return filter;
		}
		StringBuilder expr = new StringBuilder();
		List<Object> params = new ArrayList<>(matKeys.size() * 2);
		for (String matKey : matKeys) {
			Tuple2<Long, Long> ids = getMaterialKeyId(matKey);
			if (expr.length() > 0) {
				expr.append(" or ");
			}
			expr.append('(').append(materialField).append(" = ? and ").append(keycolField).append(" = ?)");
			params.add(ids.t1);
			params.add(ids.t2);
		}
		return QFilter.of("(" + expr + ")", params.toArray());
	}

	/**
	 * Writes the recovery dimensions of the run onto the next period's structures of these materials,
	 * so the structures show which dimensions they were recovered by.
	 */
	public static void updatePrdStructCalcKeycolInfo(CostRecoveryParams crParams, Set<String> matKeys,
			Set<String> calcKeys) {
		String keycols = String.join(",", calcKeys);
		for (String entity : new String[] { "sca_halfprdstructure", "sca_halfprdhide" }) {
			QFilter filter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
			filter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
			filter.and("period.id", "=", crParams.getNextPeriodId());
			filter.and(getMatKeyQFilter(matKeys, "material.id", "calckeycol.id"));
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1);
			if (ids.isEmpty()) {
				continue;
			}
			Map<Object, DynamicObject> structs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entity);
			for (DynamicObject struct : structs.values()) {
				struct.set("keycols", keycols);
			}
			SaveServiceHelper.save(structs.values().toArray(new DynamicObject[0]));
		}
	}
}
