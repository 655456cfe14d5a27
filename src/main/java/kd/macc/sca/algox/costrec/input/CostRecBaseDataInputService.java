/*
 * Reads the data sets a cost recovery run needs for one cal org and cost account, and sorts the
 * materials to recover into levels. Subclasses supply only the calculation result entity, which
 * buildFinishDataSet and getMatLvlList query. The other readers use sca_halfprdstructure,
 * cal_balance, cal_costrecord_subentity and bd_period. The run parameters in crParams are shared
 * state, so setCrParams must be called before any reader: the period, the manu org and the related
 * orgs and accounts are all read from it. Material keys narrow most queries, either as key filters
 * or through the material ids they hold.
 */
package kd.macc.sca.algox.costrec.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MaterialLevelHelper;

/**
 * Reads cost recovery data for the run's parameters. Finished products come from the app's
 * calculation result, structures from sca_halfprdstructure, opening balances from cal_balance.
 */
public abstract class CostRecBaseDataInputService implements CostRecDataInputService {

	/**
	 * Prefix of every algo key passed by the queries here, followed by the query's own name.
	 */
	protected static final String ALGOKEY_PRE = "CostRecInput-";

	/**
	 * Product columns shared by both calc-result queries of buildFinishDataSet, so both data sets
	 * carry the same five join keys.
	 */
	private static final String PRODUCT_KEY = "costobject.manuorg invOrgId,costobject.material materialId,"
			+ "costobject.bomversion materialVerId,costobject.auxpty materialAuxPropId,costobject.calckeycol calckeycolId";

	/**
	 * Read by every reader method and null until setCrParams runs; a manu org id of 0 means no
	 * manu org filter is applied.
	 */
	protected CostRecoveryParams crParams;

	public void setCrParams(CostRecoveryParams crParams) {
		this.crParams = crParams;
	}

	/**
	 * The entity holding the app's calculation result (header costobject, component entries).
	 */
	protected abstract String getCalcResultEntity();

	/**
	 * Builds the finished lines from two queries over the same filter. Lines whose datatype is
	 * neither 98 nor 99 are summed per product and line. Lines of datatype 98 or 99 are summed per
	 * product into productQty, which is then joined back onto each line of its product.
	 */
	@Override
	public DataSet buildFinishDataSet(Long calOrgId, Long costaccountId, Set<String> matKeys,
			IInfoMsgHandler inMsgHandler) {
		QFilter compFilter = getCalcResultFilter(calOrgId, costaccountId, matKeys);
		compFilter.and("entryentity.datatype", "not in", new String[] { "98", "99" });
		DataSet compDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "finish", getCalcResultEntity(), PRODUCT_KEY
				+ ",entryentity.material subMaterialId,entryentity.matversion subMertialVerId,"
				+ "entryentity.auxpty subMerialAuxPropId,entryentity.keycolid subCalckeycolId,entryentity.element elementId,"
				+ "entryentity.subelement subElementId,'A' isUnAbsorbd,entryentity.subelement.type subElementType,"
				+ "entryentity.pdcompqty finishQty,entryentity.pdcompanount finishAmount", compFilter.toArray(), null);
		// Rows equal in all thirteen columns collapse into one row, and their finishQty and
		// finishAmount are added together.
		compDs = compDs.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
				"calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId",
				"subElementId", "isUnAbsorbd", "subElementType" }).sum("finishQty").sum("finishAmount").finish();

		// A fresh filter is needed because and() changes compFilter in place; reusing it would
		// join the "not in" and "in" conditions, which no row can meet.
		QFilter sumFilter = getCalcResultFilter(calOrgId, costaccountId, matKeys);
		sumFilter.and("entryentity.datatype", "in", new String[] { "98", "99" });
		DataSet productDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "finishProduct", getCalcResultEntity(),
				PRODUCT_KEY + ",entryentity.pdcompqty productQty", sumFilter.toArray(), null);
		productDs = productDs.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
				"calckeycolId" }).sum("productQty").finish();

		// The left join keeps every component line; a product with no line of datatype 98 or 99
		// gets a null productQty here.
		DataSet finishDs = compDs.leftJoin(productDs).on("invOrgId", "invOrgId").on("materialId", "materialId")
				.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(compDs.getRowMeta().getFieldNames(), new String[] { "productQty" }).finish();
		// A null productQty becomes 0.00, so a line whose product has no such line reports a
		// product quantity of 0.
		return finishDs.select("invOrgId,materialId,materialVerId,materialAuxPropId,calckeycolId,subMaterialId,"
				+ "subMertialVerId,subMerialAuxPropId,subCalckeycolId,elementId,subElementId,isUnAbsorbd,subElementType,"
				+ "finishQty,finishAmount,case when productQty is null then 0.00 else productQty end as productQty");
	}

	@Override
	public DataSet buildPreConstrDataSet(Long calOrgId, Long costaccountId, long periodId, Set<String> matKeys,
			Map<String, Set<String>> matQueryLastMap) {
		return buildPreConstrDataSet(calOrgId, costaccountId, periodId, matKeys);
	}

	/**
	 * Saved structure lines of the given org, account and period, narrowed by the manu org when
	 * one is set and by the material keys on material and calckeycol.
	 */
	@Override
	public DataSet buildPreConstrDataSet(Long calOrgId, Long costaccountId, long periodId, Set<String> matKeys) {
		QFilter filter = new QFilter("org", "=", calOrgId);
		filter.and("costaccount", "=", costaccountId);
		filter.and("period", "=", periodId);
		if (crParams.getManuOrgId() != 0) {
			filter.and("prdorg", "=", crParams.getManuOrgId());
		}
		filter.and(CostRecCalcHelper.getMatKeyQFilter(matKeys, "material", "calckeycol"));
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "preConstr", "sca_halfprdstructure",
				"storageorgunit invOrgId,entryentity.level level,entryentity.treepath treepath,"
						+ "entryentity.keytreepath keytreepath,material materialId,materialversion materialVerId,"
						+ "auxprop materialAuxPropId,calckeycol calckeycolId,entryentity.submaterial subMaterialId,"
						+ "entryentity.submaterialversion subMertialVerId,entryentity.submaterialauxprop subMerialAuxPropId,"
						+ "entryentity.subcalckeycol subCalckeycolId,entryentity.element elementId,"
						+ "entryentity.subelement subElementId,entryentity.isunabsorb isUnAbsorbd,entryentity.qty qty,"
						+ "entryentity.amountcoeff amountCoeff",
				filter.toArray(), null);
	}

	/**
	 * The balance rows of account type D, read as the difference check reads them: the row of the
	 * period holds the opening figures; a row carried from an earlier period (period before,
	 * endperiod after this one) opens with its closing figures.
	 */
	@Override
	public DataSet buildBalanceDataSet(Long calOrgId, Long costaccountId, Set<String> matKeys) {
		// periodNum is year * 100 + number, so period 12 of year Y gives 100*Y+12, which is below
		// 100*(Y+1)+1; period and endperiod of cal_balance are compared against it as plain
		// integers.
		DynamicObject period = BusinessDataServiceHelper.loadSingle(crParams.getPeriodId(), "bd_period");
		int periodNum = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
		QFilter filter = new QFilter("costaccount", "=", costaccountId);
		// A row qualifies when it starts at or before this period and ends after it, that is when
		// its span covers the period.
		filter.and("period", "<=", periodNum);
		filter.and("endperiod", ">", periodNum);
		filter.and("accounttype", "=", "D");
		filter.and("material", "in", getMaterialIds(matKeys));
		DataSet balDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "balance", "cal_balance",
				"storageorgunit invOrgId,material materialId,mversion materialVerId,assist materialAuxPropId,0L calckeycolId,"
						+ "period,periodbeginqty,beginstandardcost + periodbegincostdiff as beginamount,periodendqty,"
						+ "periodendstandardcost + periodendcostdiff as endamount",
				filter.toArray(), null);
		// For this period P, a row whose period is P yields periodbeginqty and beginamount, while
		// a row from an earlier period still open at P yields periodendqty and endamount, its
		// closing figures.
		balDs = balDs.select("invOrgId,materialId,materialVerId,materialAuxPropId,calckeycolId,"
				+ "case when period = " + periodNum + " then periodbeginqty else periodendqty end as preProQty,"
				+ "case when period = " + periodNum + " then beginamount else endamount end as balanceAmount");
		// Rows of one product (org, material, version, aux prop) are summed, giving one row per
		// product; calckeycolId is the constant 0 because cal_balance is read by material only.
		return balDs.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
				"calckeycolId" }).sum("preProQty").sum("balanceAmount").finish();
	}

	/**
	 * Materials to recover are the products finished in the period and those with an opening
	 * structure. A product comes after the products it consumes; products consuming each other form
	 * a nest group that shares one level. The sub-materials of the calc results and of the opening
	 * structures' lines without a structure of their own (raw materials) come first as the lowest
	 * level, so that their units are read with the others.
	 */
	@Override
	public List<Set<String>> getMatLvlList(List<List<String>> nestMatGroups, Set<String> nestMatTreePaths) {
		// Maps each product key to the keys of the products it consumes. Keys keep insertion order
		// and each set of consumed keys is sorted.
		Map<String, Set<String>> graph = new LinkedHashMap<>(64);
		// Unlike the readers above, this query spans all related cost accounts of the run rather
		// than one org and account.
		QFilter filter = new QFilter("costaccount", "in", crParams.getRelationCostAccountIds());
		filter.and("period", "=", crParams.getPeriodId());
		if (crParams.getManuOrgId() != 0) {
			filter.and("costobject.manuorg", "=", crParams.getManuOrgId());
		}
		DataSet compDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "matLvl", getCalcResultEntity(),
				"costobject.material materialId,costobject.calckeycol calckeycolId,entryentity.material subMaterialId,"
						+ "entryentity.keycolid subCalckeycolId,entryentity.subelement.type subElementType",
				filter.toArray(), null);
		// Edges are held back until the structure products have also entered the graph, because an
		// edge counts only when its sub-material is itself a product.
		List<String[]> edges = new ArrayList<>(64);
		for (Row row : compDs) {
			String matKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"), row.getLong("calckeycolId"));
			graph.computeIfAbsent(matKey, key -> new TreeSet<>());
			Long subMaterialId = row.getLong("subMaterialId");
			// Only lines of sub-element type 001 with a non-zero sub-material give an edge; every
			// other line only registers its product.
			if ("001".equals(row.getString("subElementType")) && subMaterialId != null && subMaterialId != 0L) {
				edges.add(new String[] { matKey, CostRecCalcHelper.getKeyIdStr(subMaterialId, row.getLong("subCalckeycolId")) });
			}
		}
		QFilter structFilter = new QFilter("costaccount", "in", crParams.getRelationCostAccountIds());
		structFilter.and("period", "=", crParams.getPeriodId());
		if (crParams.getManuOrgId() != 0) {
			structFilter.and("prdorg", "=", crParams.getManuOrgId());
		}
		Set<String> structSubMats = new HashSet<>(16);
		for (DynamicObject struct : QueryServiceHelper.query("sca_halfprdstructure",
				"material,calckeycol,entryentity.submaterial submaterial,entryentity.subcalckeycol subcalckeycol",
				structFilter.toArray())) {
			graph.computeIfAbsent(CostRecCalcHelper.getKeyIdStr(struct.getLong("material"), struct.getLong("calckeycol")),
					key -> new TreeSet<>());
			// Structure lines with sub-material 0 add no sub-material.
			if (struct.getLong("submaterial") != 0L) {
				structSubMats.add(CostRecCalcHelper.getKeyIdStr(struct.getLong("submaterial"), struct.getLong("subcalckeycol")));
			}
		}
		Set<String> subMats = new HashSet<>(16);
		// A structure sub-material that is not a product in either source is treated as a raw
		// material and goes to the lowest level.
		for (String structSubMat : structSubMats) {
			if (!graph.containsKey(structSubMat)) {
				subMats.add(structSubMat);
			}
		}
		// Edge A->B with B a product adds B to A's set. Edge A->R with R not a product puts R
		// among the raw materials. Edge A->A does neither, so a product consuming itself is not
		// raised a level and is not listed as a raw material.
		for (String[] edge : edges) {
			if (graph.containsKey(edge[1]) && !edge[0].equals(edge[1])) {
				graph.get(edge[0]).add(edge[1]);
			} else if (!graph.containsKey(edge[1])) {
				subMats.add(edge[1]);
			}
		}
		// LevelBuilder numbers the product levels from 0, and it adds the nest groups to the
		// caller's lists. Inserting the raw materials at index 0 then shifts every product level
		// up by one.
		List<Set<String>> levels = new LevelBuilder(graph).build(nestMatGroups, nestMatTreePaths);
		levels.add(0, subMats);
		return levels;
	}

	/**
	 * Inventory cost records of direct transfers into the org (im_transdirbill, IN) in the period,
	 * with the org and period they left from. A transfer that left in an earlier period is resolved
	 * from the structure saved by that period's run, that is under the period after it.
	 */
	@Override
	public DataSet buildTransInDataSet(Long costaccountId, Long calOrgId, Set<String> matKeys) {
		// Reads transfers into this cal org and account in the run's period, for the keys'
		// materials only; calckeycolId is fixed at 0.
		QFilter filter = new QFilter("calorg", "=", calOrgId);
		filter.and("costaccount", "=", costaccountId);
		filter.and("period", "=", crParams.getPeriodId());
		filter.and("calbilltype", "=", "IN");
		filter.and("bizentityobject", "=", "im_transdirbill");
		filter.and("entry.material", "in", getMaterialIds(matKeys));
		DataSet transDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "transIn", "cal_costrecord_subentity",
				"storageorgunit transInOrgId,transoutorg transOutOrgId,entry.material materialId,entry.mversion materialVerId,"
						+ "entry.assist materialAuxPropId,0L calckeycolId,outperiod outPeriodId,entry.baseqty transInQty,"
						+ "entry.actualcost transInAmt",
				filter.toArray(), null);
		// Summed per receiving org, sending org, material dimensions and out period, giving one
		// row per combination.
		transDs = transDs.groupBy(new String[] { "transInOrgId", "transOutOrgId", "materialId", "materialVerId",
				"materialAuxPropId", "calckeycolId", "outPeriodId" }).sum("transInQty").sum("transInAmt").finish();
		DataSet nextPeriodDs = getNextPeriodDataSet();
		// The out period's successor becomes getHalfHidePeriodId. An out period with no successor
		// row leaves it null: either the latest period, or a period that bd_period does not
		// return.
		return transDs.leftJoin(nextPeriodDs).on("outPeriodId", "periodId")
				.select(transDs.getRowMeta().getFieldNames(), new String[] { "nextPeriodId getHalfHidePeriodId" })
				.finish();
	}

	/**
	 * Inventory cost records of purchases (im_purinbill, IN) of the run's cal orgs in the period that
	 * were sold by another cal org of the run.
	 */
	@Override
	public DataSet buildPurInDataSet(Set<String> matKeys) {
		// Both orgs and accounts range over the run's related sets, so all the run's cal orgs are
		// read in one query.
		QFilter filter = new QFilter("calorg", "in", crParams.getRelationCalOrgIds());
		filter.and("costaccount", "in", crParams.getRelationCostAccountIds());
		filter.and("period", "=", crParams.getPeriodId());
		filter.and("calbilltype", "=", "IN");
		filter.and("bizentityobject", "=", "im_purinbill");
		filter.and("salescalorg", "in", crParams.getRelationCalOrgIds());
		filter.and("entry.material", "in", getMaterialIds(matKeys));
		DataSet purDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "purIn", "cal_costrecord_subentity",
				"calorg calOrgId,storageorgunit invOrgId,salescalorg salesCalOrgId,entry.material materialId,"
						+ "entry.mversion materialVerId,entry.assist materialAuxPropId,0L calckeycolId,entry.baseqty pursInQty,"
						+ "entry.actualcost pursInAmt",
				filter.toArray(), null);
		// Purchases whose seller is the buyer's own cal org are dropped. The rest are summed per
		// buyer, receiving org, seller and material.
		return purDs.filter("salesCalOrgId != calOrgId").groupBy(new String[] { "calOrgId", "invOrgId", "salesCalOrgId",
				"materialId", "materialVerId", "materialAuxPropId", "calckeycolId" }).sum("pursInQty").sum("pursInAmt")
				.finish();
	}

	/**
	 * Each period with the one after it, by year and number.
	 */
	protected DataSet getNextPeriodDataSet() {
		// Reads all periods without a filter and keys each one by year * 100 + number.
		List<Object[]> periods = new ArrayList<>(16);
		for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[0])) {
			periods.add(new Object[] { period.getLong("id"), period.getInt("periodyear") * 100 + period.getInt("periodnumber") });
		}
		// Sorting by that key puts the periods in order, and each row pairs a period with the next
		// one in the list. The last period therefore gets no row, and fewer than two periods give
		// an empty data set.
		periods.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
		List<Object[]> rows = new ArrayList<>(periods.size());
		for (int i = 0; i + 1 < periods.size(); i++) {
			rows.add(new Object[] { periods.get(i)[0], periods.get(i + 1)[0] });
		}
		RowMeta rowMeta = new RowMeta(new Field[] { new Field("periodId", DataType.LongType),
				new Field("nextPeriodId", DataType.LongType) });
		return Algo.create(ALGOKEY_PRE + "nextPeriod").createDataSet(rows.iterator(), rowMeta);
	}

	/**
	 * Gives the material ids held by the keys, for filters on entities queried by material only.
	 */
	protected Set<Long> getMaterialIds(Set<String> matKeys) {
		Set<Long> materialIds = new HashSet<>(matKeys.size());
		CostRecCalcHelper.getMaterialIdFromKey(matKeys, materialIds, new HashSet<>(4));
		return materialIds;
	}

	/**
	 * Each call returns a new filter on org, account and run period, plus the manu org when one is
	 * set and the material keys on the cost object; callers then add their own conditions.
	 */
	protected QFilter getCalcResultFilter(Long calOrgId, Long costaccountId, Set<String> matKeys) {
		QFilter filter = new QFilter("org", "=", calOrgId);
		filter.and("costaccount", "=", costaccountId);
		filter.and("period", "=", crParams.getPeriodId());
		if (crParams.getManuOrgId() != 0) {
			filter.and("costobject.manuorg", "=", crParams.getManuOrgId());
		}
		filter.and(CostRecCalcHelper.getMatKeyQFilter(matKeys, "costobject.material", "costobject.calckeycol"));
		return filter;
	}

	/**
	 * Low-level codes over the product graph: strongly connected parts are nest groups; a part's
	 * level is one above the highest level of the parts it consumes.
	 */
	private static class LevelBuilder {
		private final Map<String, Set<String>> graph;

		LevelBuilder(Map<String, Set<String>> graph) {
			this.graph = graph;
		}

		/**
		 * A part gets level 0 unless it consumes another part; then it sits one above the highest
		 * part it consumes. If A consumes B and B consumes C, then C is 0, B is 1 and A is 2. If B
		 * and C consume each other, they form one part at 0 and A is at 1.
		 */
		List<Set<String>> build(List<List<String>> nestMatGroups, Set<String> nestMatTreePaths) {
			Map<String, Integer> partOf = new HashMap<>(64);
			// a part comes after every part it consumes
			List<List<String>> parts = MaterialLevelHelper.strongComponents(graph.keySet(), graph, partOf);
			// Indexed by part number and read only for consumed parts, so a consumed part must
			// have a lower number than any part that consumes it.
			List<Integer> partLevel = new ArrayList<>(parts.size());
			List<Set<String>> levels = new ArrayList<>(8);
			for (int p = 0; p < parts.size(); p++) {
				List<String> part = parts.get(p);
				int level = 0;
				for (String member : part) {
					for (String sub : graph.get(member)) {
						// Edges lead only to graph keys, so sub is one of the nodes handed to
						// strongComponents.
						int subPart = partOf.get(sub);
						// Links inside the part are skipped, so the mutual use within a nest group
						// does not raise its own level.
						if (subPart != p) {
							level = Math.max(level, partLevel.get(subPart) + 1);
						}
					}
				}
				partLevel.add(level);
				// Grows the level list on demand, because levels are not reached in order.
				while (levels.size() <= level) {
					levels.add(new HashSet<>(16));
				}
				levels.get(level).addAll(part);
				// Parts with two or more members are nest groups. Their path joins the members
				// with @ and repeats the first member, so members k1 and k2 give k1@k2@k1.
				if (part.size() > 1) {
					nestMatGroups.add(part);
					nestMatTreePaths.add(String.join("@", part) + "@" + part.get(0));
				}
			}
			return levels;
		}
	}
}
