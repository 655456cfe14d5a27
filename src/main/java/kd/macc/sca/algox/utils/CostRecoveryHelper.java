package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

/**
 * Settings and bookkeeping of a cost recovery run.
 */
public class CostRecoveryHelper {

	private static final Log logger = LogFactory.getLog(CostRecoveryHelper.class);

	public static void afterCalc(boolean isFail, CostRecoveryParams crParams, Long checkResultId) {
		logger.info("成本还原结束：calcReportId {}, checkResultId {}, 失败 {}", crParams.getCalcReportId(), checkResultId,
				isFail);
	}

	/**
	 * The element and sub-element of material costs (sub-element type "001"), used for lines that
	 * carry none.
	 */
	public static void setDefaultElementId(CostRecoveryParams crParams) {
		DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id element,subelement.id subelement",
				new QFilter[] { new QFilter("subelement.type", "=", "001") });
		if (detail != null) {
			crParams.setDefaultElementId(detail.getLong("element"));
			crParams.setDefaultSubElementId(detail.getLong("subelement"));
		}
	}

	/**
	 * Loads the cost accounts of the run (the related accounts, or the run's own account when none
	 * are given) and takes from them the related cal orgs and, from the run's account currency, the
	 * currency and its amount and price scales.
	 */
	public static DynamicObject[] setCommonAttribute(CostRecoveryParams crParams) {
		Set<Long> accountIds = crParams.getRelationCostAccountIds();
		if (accountIds == null || accountIds.isEmpty()) {
			accountIds = new HashSet<>(2);
			accountIds.add(crParams.getCostAccountId());
			crParams.setRelationCostAccountIds(accountIds);
		}
		Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),
				"cal_bd_costaccount");
		Set<Long> calOrgIds = new HashSet<>(accountMap.size());
		for (DynamicObject account : accountMap.values()) {
			calOrgIds.add(account.getLong("calorg.id"));
			if (account.getLong("id") == crParams.getCostAccountId() && account.getLong("currency.id") != 0L) {
				crParams.setCurrencyId(account.getLong("currency.id"));
				crParams.setAmtScale(account.getInt("currency.amtprecision"));
				crParams.setPriceScale(account.getInt("currency.priceprecision"));
			}
		}
		if (crParams.getRelationCalOrgIds() == null || crParams.getRelationCalOrgIds().isEmpty()) {
			crParams.setRelationCalOrgIds(calOrgIds);
		}
		return accountMap.values().toArray(new DynamicObject[0]);
	}

	public static void logInfoIdSet(Log log, String title, Set<String> ids) {
		log.info("{}:{}", title, ids);
	}

	/**
	 * Per cal org, the material keys whose next-period structure a user has changed.
	 */
	public static Map<Long, Set<String>> getModifyMaterialIdSet(CostRecoveryParams crParams, Set<String> materialKeys) {
		QFilter filter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		filter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		filter.and("period.id", "=", crParams.getNextPeriodId());
		filter.and("ismodify", "=", Boolean.TRUE);
		filter.and(CostRecCalcHelper.getMatKeyQFilter(materialKeys, "material.id", "calckeycol.id"));
		DynamicObjectCollection structs = QueryServiceHelper.query("sca_halfprdstructure",
				"org.id org,material.id material,calckeycol.id calckeycol", filter.toArray());
		Map<Long, Set<String>> modifyMap = new HashMap<>(4);
		for (DynamicObject struct : structs) {
			modifyMap.computeIfAbsent(struct.getLong("org"), key -> new HashSet<>(16))
					.add(CostRecCalcHelper.getKeyIdStr(struct.getLong("material"), struct.getLong("calckeycol")));
		}
		return modifyMap;
	}

	/**
	 * Reads the materials set not to recover (sca_matreductset entries with reductparaset, a material
	 * or a whole material group) per cal org: such a material keeps its own lines only and is not
	 * spread where other products use it. Without a production org, the settings of all production
	 * orgs count, and a material set in some of them only is reported as a conflict.
	 */
	public static void setUnRecoveryOrgMaterialIdSetting(Log log, CostRecoveryParams crParams, Long calcReportId,
			DynamicObject[] costaccounts, Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<Long>> unRecoverySubMaterialIdMap, Map<String, Set<Long>> matIdQueryLastMap,
			HashSet<String> conflict) {
		for (DynamicObject costaccount : costaccounts) {
			long orgId = costaccount.getLong("calorg.id");
			QFilter filter = new QFilter("org", "=", orgId);
			filter.and("costaccount", "=", costaccount.getLong("id"));
			filter.and("entryentity.reductparaset", "=", "1");
			if (crParams.getManuOrgId() != 0) {
				filter.and("prdorg", "=", crParams.getManuOrgId());
			}
			DynamicObjectCollection sets = QueryServiceHelper.query("sca_matreductset",
					"prdorg,entryentity.material.masterid material,entryentity.materialsort materialgroup", filter.toArray());
			Map<Long, Set<Long>> prdOrgMatMap = new HashMap<>(4);
			for (DynamicObject set : sets) {
				Set<Long> mats = prdOrgMatMap.computeIfAbsent(set.getLong("prdorg"), key -> new HashSet<>(16));
				if (set.getLong("material") != 0L) {
					mats.add(set.getLong("material"));
				} else {
					for (Object matId : QueryServiceHelper.queryPrimaryKeys("bd_material",
							new QFilter[] { new QFilter("group", "=", set.getLong("materialgroup")) }, null, -1)) {
						mats.add((Long) matId);
					}
				}
			}
			Set<Long> unRecMats = new HashSet<>(16);
			for (Set<Long> mats : prdOrgMatMap.values()) {
				unRecMats.addAll(mats);
			}
			if (unRecMats.isEmpty()) {
				continue;
			}
			List<Long> conflictMats = new ArrayList<>(4);
			for (Long matId : unRecMats) {
				for (Set<Long> mats : prdOrgMatMap.values()) {
					if (!mats.contains(matId)) {
						conflictMats.add(matId);
						break;
					}
				}
			}
			if (!conflictMats.isEmpty()) {
				conflict.add(String.format(ResManager.loadKDString("成本账簿“%1$s”：物料%2$s在各生产组织的还原设置不一致，按不还原处理。",
						"CostRecoveryHelper_0", "macc-sca-algox"), costaccount.getString("name"), conflictMats));
			}
			String key = String.valueOf(orgId);
			unRecoveryMaterialIdMap.computeIfAbsent(key, k -> new HashSet<>(16)).addAll(unRecMats);
			unRecoverySubMaterialIdMap.computeIfAbsent(key, k -> new HashSet<>(16)).addAll(unRecMats);
			log.info("{}:不还原物料 {} {}", calcReportId, key, unRecMats);
		}
	}

	/**
	 * The checks read the related cost accounts from the parameters; a run given none checks its
	 * own account.
	 */
	public static String changeSomeValue(String paramJson) {
		JSONObject param = JSON.parseObject(paramJson);
		if (param.getJSONArray("relationCostAccountIds") == null || param.getJSONArray("relationCostAccountIds").isEmpty()) {
			List<Long> accountIds = new ArrayList<>(1);
			accountIds.add(param.getLong("costAccountId"));
			param.put("relationCostAccountIds", accountIds);
		}
		return param.toJSONString();
	}
}
