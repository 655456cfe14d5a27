/*
 * Works in one pass. It finds the previous period, collects the keys of the structures already in
 * this period, and loads every hidden structure of the previous period. It then saves a structure
 * plus hidden copy for each key not yet present. Both queries share getFilter, so the previous and
 * current sets are scoped by the same orgs, accounts and production org. Keys combine org,
 * account, storage org, material and calckeycol, so a product with another calckeycol counts as
 * absent.
 */
package kd.macc.sca.algox.costrec;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * Builds the opening (beginning of period) half-product structures of the run: a product of the
 * run's orgs and accounts that has no structure in the period takes the one saved for the previous
 * period, copied into this period both as the structure and its hidden copy.
 */
public class BopHalfprdStructureEngineV2 {

	private static final Log logger = LogFactory.getLog(BopHalfprdStructureEngineV2.class);

	/**
	 * Reference fields are copied by id: the source is read as field.id and that id is set on the
	 * new object.
	 */
	private static final String[] HEAD_REFS = { "org", "costaccount", "prdorg", "storageorgunit", "material" };

	/**
	 * Plain long fields, copied as they are.
	 */
	private static final String[] HEAD_LONGS = { "materialversion", "auxprop", "calckeycol" };

	/**
	 * Only these entry fields are carried over; a field added to the entry must also be listed
	 * here to be copied.
	 */
	private static final String[] ENTRY_FIELDS = { "level", "treepath", "keytreepath", "submaterial",
			"submaterialversion", "submaterialauxprop", "subcalckeycol", "element", "subelement", "isunabsorb", "qty",
			"amountcoeff" };

	public void genBopHalfprdStructure(CostRecoveryParams crParams) {
		// With no previous period there is nothing to carry, so the method ends without querying.
		Long prePeriodId = PeriodHelper.getPrePeriodId(crParams.getPeriodId());
		if (prePeriodId == null) {
			return;
		}
		Set<String> existKeys = new HashSet<>(16);
		for (DynamicObject struct : QueryServiceHelper.query("sca_halfprdstructure",
				"org,costaccount,storageorgunit,material,calckeycol", getFilter(crParams, crParams.getPeriodId()).toArray())) {
			existKeys.add(getKey(struct.getLong("org"), struct.getLong("costaccount"), struct.getLong("storageorgunit"),
					struct.getLong("material"), struct.getLong("calckeycol")));
		}
		// The source is the previous period's hidden copy, not its visible structure.
		List<Object> preIds = QueryServiceHelper.queryPrimaryKeys("sca_halfprdhide",
				getFilter(crParams, prePeriodId).toArray(), null, -1);
		if (preIds.isEmpty()) {
			return;
		}
		Map<Object, DynamicObject> preStructs = BusinessDataServiceHelper.loadFromCache(preIds.toArray(), "sca_halfprdhide");
		int count = 0;
		for (DynamicObject pre : preStructs.values()) {
			String key = getKey(pre.getLong("org.id"), pre.getLong("costaccount.id"), pre.getLong("storageorgunit.id"),
					pre.getLong("material.id"), pre.getLong("calckeycol"));
			if (existKeys.contains(key)) {
				// Products that already have a structure this period are left as they are.
				continue;
			}
			DynamicObject struct = copy(pre, "sca_halfprdstructure", crParams.getPeriodId());
			struct.set("ismodify", Boolean.FALSE);
			// Structure and hidden copy are saved together per product, so each carried product
			// gets both. Only the structure copy gets ismodify set to false.
			SaveServiceHelper.save(new DynamicObject[] { struct, copy(pre, "sca_halfprdhide", crParams.getPeriodId()) });
			count++;
		}
		logger.info("期初半成品结构：由上期带入 {} 个", count);
	}

	private DynamicObject copy(DynamicObject src, String entity, long periodId) {
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entity);
		for (String field : HEAD_REFS) {
			target.set(field, src.getLong(field + ".id"));
		}
		for (String field : HEAD_LONGS) {
			target.set(field, src.getLong(field));
		}
		target.set("period", periodId);
		DynamicObjectCollection entries = target.getDynamicObjectCollection("entryentity");
		for (DynamicObject srcEntry : src.getDynamicObjectCollection("entryentity")) {
			DynamicObject entry = entries.addNew();
			for (String field : ENTRY_FIELDS) {
				entry.set(field, srcEntry.get(field));
			}
		}
		return target;
	}

	private QFilter getFilter(CostRecoveryParams crParams, long periodId) {
		QFilter filter = new QFilter("org", "in", crParams.getRelationCalOrgIds());
		filter.and("costaccount", "in", crParams.getRelationCostAccountIds());
		filter.and("period", "=", periodId);
		// A manuOrgId of 0 means no limit on production org.
		if (crParams.getManuOrgId() != 0) {
			filter.and("prdorg", "=", crParams.getManuOrgId());
		}
		return filter;
	}

	/**
	 * Example: org 1, account 2, storage org 3, material 10 and calckeycol 0 give "1@2@3@10-0".
	 */
	private String getKey(long org, long costaccount, long invOrg, long material, long calckeycol) {
		return org + "@" + costaccount + "@" + invOrg + "@" + material + "-" + calckeycol;
	}
}
