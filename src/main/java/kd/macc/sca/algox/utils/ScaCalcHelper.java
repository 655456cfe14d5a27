/*
 * Utility methods for cost calculation. They resolve allocation standards and load equivalent-unit
 * values, with a fallback lookup from the most specific to the most general key. They expand
 * main-product cost objects into their joint ("A") and by-product ("B") cost objects. They also
 * build, for each main product, a map of CalcResultObjectInfo holding status, plan, finished and
 * prior-period quantities and allocation weights. The full getMainJoinSideCalcResultInfo overload
 * drives the main path: getMainJoinSideCostobjDsFromMainId yields the member rows, then the
 * private query methods are left-joined onto them one after another. Several predicates and totals
 * work over the resulting per-main maps.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 *  <p>成本计算常用方法定义工具类</p>
 */
public class ScaCalcHelper {

 
	private static final Log logger = LogFactory.getLog(ScaCalcHelper.class);
	
	/**
	 * Keys are cost center IDs as strings. For finish and realtime-finish tasks, every cost center
	 * returned for the org with the argument 4L maps to "5". For period-end tasks the map is
	 * copied from ProAllocStdHelper for type "1" and app "sca". Any other task type gives an empty
	 * map.
	 */
	public static Map<String, String> getProAllocStd(Long orgId,Long costAccountId,CalcTaskType taskType){
		Map<String, String> resultMap = new HashMap<>(16);
		
		switch(taskType) {
		case FinishCalc :
		case RealtimeFinishCalc :
			List<Long> costCenters = CostCenterHelper.getCostCenterByOrg(orgId, new Long[] { 4L });
	    	if(CadEmptyUtils.isEmpty(costCenters)) {
	    		return resultMap;
	    	}
	    	Map<String,String> proAllocStdMap = new HashMap<>(costCenters.size());
	    	for(Long costCenter : costCenters) {
	    		proAllocStdMap.put(String.valueOf(costCenter), "5");
	    	}
	    	resultMap.putAll(proAllocStdMap);
			break;
		case PeriodEndCalc :
			Map<String,String> periodEndAllocStdMap = ProAllocStdHelper.getProAllocStdMap(orgId, costAccountId, "1", "sca");
	    	if(CadEmptyUtils.isEmpty(periodEndAllocStdMap)) {
	    		// This branch returns null when nothing is configured, while the finish branch
	    		// returns an empty map. Callers of PeriodEndCalc therefore have to handle null.
	    		return null;
	    	}
	    	resultMap.putAll(periodEndAllocStdMap);
			break;
			default :
				break;
		}
    	
    	return resultMap;
	}
	
	/**
	 * Builds one flat map with two key shapes, read back by getCostobjectEquivalent. A plain ID
	 * maps to the entry's total. "costObjectId@subElementId" maps to the sub-element's detail
	 * value. Only the latest period matching the group/org/account filter and the optional
	 * manufacturing orgs is used. isDiff switches both values to the diff-calc columns.
	 */
	public static Map<String, BigDecimal> getEquivalentMap(Long orgId,Long costAccountId,Set<Long> manuOrgIds,Collection costObjectIds,boolean isDiff,boolean extMarkup,String groupAccountType){
    	Map<String, BigDecimal> resultMap = new HashMap<>(16);
		QFilter filter = ScaCalcHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, extMarkup,groupAccountType,"sca_equivalent");
    	if(!CadEmptyUtils.isEmpty(manuOrgIds)) {
    		filter.and("manuorg", "in", manuOrgIds);
    	}
    	
    	Long maxPeriodId = null;
    	// Rows come sorted by period descending, so the first row holds the latest period. Later
    	// rows are read but ignored.
    	try(DataSet periodDs = QueryServiceHelper.queryDataSet("equivalent_maxperiod","sca_equivalent", "period as periodId", filter.toArray(), "period desc")){
    		Iterator<Row> iterator = periodDs.iterator();
        	Row row = null;
        	
        	while(iterator.hasNext()) {
        		row = iterator.next();
        		if(maxPeriodId == null) {
        			maxPeriodId = row.getLong("periodId");
        		}
        	}
    	}
    	
    	// With no rows at all, -1 is used as the period in the filter below.
    	if(CadEmptyUtils.isEmpty(maxPeriodId)) {
    		maxPeriodId = -1L;
    	}
    	
    	filter.and("period", "=", maxPeriodId);
    	
    	// Copying into a new list leaves the caller's collection unchanged. The added 0 lets
    	// entries with no cost object pass the filter, so values set at cost center, manufacturing
    	// org or account level are loaded too.
    	List<Object> cbIds = new ArrayList<Object>(costObjectIds);
    	cbIds.add(0L);
    	
	    filter.and("entryentity.costobject", "in", cbIds);
	    
	    // Aliases stay the same whichever columns isDiff picks, so the loop reads totalvalen and
	    // detailvalen in both cases.
	    String selectFields = "billno,period as periodId,manuorg,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity."+(
	    		isDiff ? "diffcalctotalvalen" : "totalvalen")
	    				+" as totalvalen,entryentity.entryentitydetail.element as elementId,entryentity.entryentitydetail.subelement as subElementId,entryentity.entryentitydetail."+(
	    		isDiff ? "diffcalcdetailvalen" : "detailvalen")
	    				+" as detailvalen";
	    DataSet equivalentsDs = QueryServiceHelper.queryDataSet("CalcAction.initialEquivalent", "sca_equivalent",
	    		selectFields, filter.toArray(), "period asc");
	    if(!equivalentsDs.isEmpty()) {
		    for(Row equivalent : equivalentsDs) {
		    	// Null IDs become "0", so the level tests below treat a missing ID and a zero ID
		    	// the same way.
		    	String costObjectId = equivalent.get("costObjectId") == null ? "0" : equivalent.getString("costObjectId");
		    	String costCenterId = equivalent.get("costCenterId") == null ? "0" : equivalent.getString("costCenterId");
		    	String manuOrgId = equivalent.get("manuorg") == null ? "0" : equivalent.getString("manuorg");
		    	BigDecimal totalValen = equivalent.getBigDecimal("totalvalen");
		    	
		    	boolean noCostObject = "0".equals(costObjectId);
		    	boolean noCostCenter = "0".equals(costCenterId);
		    	boolean noManuOrg = "0".equals(manuOrgId);
		    	
		    	// Exactly one plain key is written per row, at the most specific level present.
		    	// Example: cost object 0 and cost center 88 stores the total under "88". With cost
		    	// object, cost center and manufacturing org all 0, the total goes under the cost
		    	// account ID. Rows repeat per detail entry, so the same total is rewritten.
		    	if(!noCostObject) {
		    		resultMap.put(costObjectId, totalValen);
		    	}
		    	if(noCostObject && !noCostCenter) {
		    		resultMap.put(costCenterId, totalValen);
		    	}
		    	if(noCostObject && noCostCenter && !noManuOrg) {
		    		resultMap.put(manuOrgId, totalValen);
		    	}
		    	if(noCostObject && noCostCenter && noManuOrg) {
		    		resultMap.put(String.valueOf(costAccountId), totalValen);
		    	}
		    	
		    	BigDecimal detailValen = equivalent.getBigDecimal("detailvalen");
		    	// A null or zero detail value deletes any earlier key for this cost object and
		    	// sub-element. Lookups for that pair then fall back to the plain totals. Rows
		    	// without a cost object produce keys such as "0@7".
		    	if(detailValen == null || BigDecimal.ZERO.compareTo(detailValen) == 0) {
		    		String subElementId = equivalent.getString("subElementId");
		    		String key = String.format("%s@%s", costObjectId,subElementId);
		    		resultMap.remove(key);
		    		continue;
		    	}
		    	
		    	String subElementId = equivalent.getString("subElementId");
		    	String key = String.format("%s@%s", costObjectId,subElementId);
		    	resultMap.put(key, detailValen);
		    }
	    }
	    equivalentsDs.close();
	    
	    return resultMap;
    }
    
    /**
     * The lookup order is: the detail key, then the cost object, cost center, manufacturing org
     * and cost account IDs. Each later step runs only when CadEmptyUtils finds the previous result
     * empty. Example: map {"101@7":2, "88":5}. Object 101, sub-element 7 gives 2. Sub-element 8
     * finds no detail key and no "101", so it returns 5 through cost center 88. If no key is
     * found, the result is null.
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> resultMap,Long costAccountId,Long manoOrgId,Long costcenterId,Long costobjectId,Long subelementId) {
    	String key = String.format("%s@%s", costobjectId,subelementId);
    	if(resultMap.containsKey(key)) {
    		return resultMap.get(key);
    	}
    	
    	BigDecimal equivalent = resultMap.get(String.valueOf(costobjectId));
    	if(CadEmptyUtils.isEmpty(equivalent)) {
    		equivalent = resultMap.get(String.valueOf(costcenterId));
    	}
    	if(CadEmptyUtils.isEmpty(equivalent)) {
    		equivalent = resultMap.get(String.valueOf(manoOrgId));
    	}
    	if(CadEmptyUtils.isEmpty(equivalent)) {
    		equivalent = resultMap.get(String.valueOf(costAccountId));
    	}
    	
    	return equivalent;
    }
	

	/**
	 * 返回map中，key：主联产品成本对象ID，value为Map（key：成本对象ID，value：成本对象计算结果）
	 * @param orgId 核算组织
	 * @param costAccountId 成本核算体系
	 * @param periodId 核算期间
	 * @param prePeriodId 核算期间上期
	 * @param costobjectIds 当前层级成本对象ID集合（这些都是主联产品成本对象）
	 * @return Map<key:主联产品成本对象ID, value:Map<key:成本对象ID,value:成本对象计算结果>>
	 */
	public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(
			Long orgId, Long costAccountId, Long periodId, Long prePeriodId, Set<Long> costobjectIds) {
		// The account's group settings come from GroupCostHelper. Null dates make the full
		// overload derive the period's start and end.
		Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(costAccountId);
		return getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, prePeriodId, costobjectIds,null,null,tuple.t1,tuple.t2);
	}
	
	/**
	 * 所有主联副的成本对象，按主产品成本对象分组
	 * @param orgId 核算组织
	 * @param costaccountId 成本核算体系
	 * @param costobjectIds 该层级的主产品成本对象 
	 * @return
	 */
	public static Map<Long,List<Long>> getMainJoinSideCostObjectIds(Long orgId,Long costaccountId,Set<Long> costobjectIds){
		// Members are main, joint and by-products. Main rows carry their own ID as
		// mainCostObjectId, so each main lists itself. Mains without a product group still appear,
		// because "C" is requested.
		Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(costaccountId);
		DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId, costaccountId, costobjectIds,
				new String[] {"C", "A", "B"}, tuple.t1,tuple.t2);
		Map<Long,List<Long>> mainjoinCbMap = new HashMap<>(10);
		for(Row row : mainJoinSideDs) {
    		Long mainCostObjectId = row.getLong("mainCostObjectId");
    		Long costobjectId = row.getLong("costObjectId");
    		mainjoinCbMap.computeIfAbsent(mainCostObjectId, t->new ArrayList<>(10)).add(costobjectId);
    	}
		
		return mainjoinCbMap;
	}
	
	/**
	 * 所有主联产品的成本对象
	 * @param orgId 核算组织
	 * @param costaccountId 成本核算体系
	 * @param costobjectIds 该层级的主产品成本对象 
	 * @return
	 */
	public static List<Long> getMainJoinCostObjectIdBySets(Long orgId,Long costaccountId,Set<Long> costobjectIds){
		// Only main ("C") and joint ("A") types are requested, so by-products are left out. The
		// rows are flattened without grouping by main.
		Tuple2<Boolean, String> tuple = GroupCostHelper.getGroupCostaccountType(costaccountId);
		DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId, costaccountId, costobjectIds,
				new String[] {"C", "A"}, tuple.t1,tuple.t2);
		List<Long> mainJoinIds = new ArrayList<>(10);
		for(Row row : mainJoinSideDs) {
    		Long costobjectId = row.getLong("costObjectId");
    		mainJoinIds.add(costobjectId);
    	}
		
		return mainJoinIds;
	}
	
	/**
	 * 所有主联副的成本对象
	 * @param orgId 核算组织
	 * @param costaccountId 成本核算体系
	 * @param costobjectIds 该层级的主产品成本对象 
	 * @return
	 */
	public static Set<Long> getMainJoinSideCostObjectIds(Long orgId,Long costaccountId,Set<Long> costobjectIds,boolean extMarkup,String groupAccountType){
		// Unlike the map overload, the group settings come from the caller. With isCopy false, the
		// query's dataset is read only once.
		DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId, costaccountId, costobjectIds,
				new String[] {"C", "A", "B"}, extMarkup,groupAccountType);
	    return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
	}
	
	/**
	 * 获取主联成本对象
	 * @param orgId
	 * @param costaccountId
	 * @param costobjectIds 该层级主产品成本对象
	 * @return
	 */
	public static Set<Long> getMainJoinCostObjectIds(Long orgId,Long costaccountId,Set<Long> costobjectIds,boolean extMarkup,String groupAccountType){
		DataSet mainJoinSideDs = getMainJoinSideCostobjDsFromMainId(orgId, costaccountId, costobjectIds,
				new String[] {"C", "A"}, extMarkup,groupAccountType);
	    return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
	}
	
	/**
	 * 获取主产品及其下属联产品和副产品的计算结果
	 * 
	 * @param orgId              组织
	 * @param costAccountId      成本核算体系
	 * @param periodId           核算期间
	 * @param prePeriodId        上期核算期间
	 * @param costobjectIds      当前层级成本对象ID集合（这些都是主联产品成本对象）
	 * @param startDate          开始日期
	 * @param endDate            结束日期
	 * @param extMarkup
	 * @param groupAccountType
	 * @return 结果
	 */
	public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
			Long costAccountId, Long periodId, Long prePeriodId, Set<Long> costobjectIds, Date startDate, Date endDate,
			boolean extMarkup, String groupAccountType) {

		// A null startDate replaces both dates with the period's bounds. An endDate passed without
		// a startDate is therefore overwritten.
		if(startDate == null) {
			Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
			startDate = dates[0];
			endDate = dates[1];
		}

		// A null groupAccountType re-derives extMarkup from the account's parameters, overriding
		// the flag passed in. The flag is true only when "isExtMarkup" is present and true.
		if (groupAccountType == null) {
			Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(costAccountId);
			extMarkup = false;
			if (caParamMap.containsKey("isExtMarkup") && (boolean) caParamMap.get("isExtMarkup")) {
				extMarkup = true;
			}
			groupAccountType = (String) caParamMap.get("costaccuntType");
		}

		DataSet mainJoinSideCostobjDs = null;

		mainJoinSideCostobjDs = getMainJoinSideCostobjDsFromMainId(orgId, costAccountId, costobjectIds,
				new String[] { "C", "A", "B" }, extMarkup, groupAccountType);

		// The IDs are read from a copy, which leaves mainJoinSideCostobjDs usable for the joins
		// below. The set covers every member, not just the mains, for the plan and finished
		// quantity queries.
		Set<Long> calcMainJoinSideCostObjectSet = getLongIdSetFromDs(mainJoinSideCostobjDs, "costObjectId", true);

		// 成本对象状态
		DataSet costObjectStatusDs = getCostObjectStatus(costAccountId, costobjectIds);
		// The status is joined on the main cost object, so every member inherits its main's
		// status. The status dataset holds only "B" rows, so bizstatus is either "B" or null.
		mainJoinSideCostobjDs = mainJoinSideCostobjDs.leftJoin(costObjectStatusDs).on("mainCostObjectId", "costobject")
				.select(mainJoinSideCostobjDs.getRowMeta().getFieldNames(), new String[] { "bizstatus" }).finish();

		// 计划产量
		DataSet planDs = queryPlanDs(orgId, costAccountId, startDate, endDate, calcMainJoinSideCostObjectSet, extMarkup,
				groupAccountType);
		mainJoinSideCostobjDs = mainJoinSideCostobjDs.leftJoin(planDs).on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjDs.getRowMeta().getFieldNames(), new String[] { "pdcurrqty" }).finish();

		// 完工产量
		DataSet factDs = queryFactDs(orgId, costAccountId, startDate, endDate, calcMainJoinSideCostObjectSet, extMarkup,
				groupAccountType);
		mainJoinSideCostobjDs = mainJoinSideCostobjDs.leftJoin(factDs).on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjDs.getRowMeta().getFieldNames(), new String[] { "pdcompqty" }).finish();

		// 期初数据
		DataSet preCalResultDs = queryPrePeriodDs(orgId, costAccountId, prePeriodId, costobjectIds);
		// Prior-period results are keyed by main and member together, so each member picks up only
		// its own prior row. The prior ending quantity arrives as pdstartqty.
		mainJoinSideCostobjDs = mainJoinSideCostobjDs.leftJoin(preCalResultDs).on("mainCostObjectId", "mainCostObjectId")
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjDs.getRowMeta().getFieldNames(),
						new String[] { "totalqty", "stdqty", "pdstartqty" })
				.finish();

		// The outer map has one entry per main, and each main's inner map holds its members keyed
		// by cost object ID.
		Map<Long, Map<Long, CalcResultObjectInfo>> resultMap = Maps.newHashMapWithExpectedSize(costobjectIds.size());
		Set<Long> productgroupIds = new HashSet<Long>(10);
		for (Row row : mainJoinSideCostobjDs) {
			Long mainCostObjectId = row.getLong("mainCostObjectId");
			Long costobjectId = row.getLong("costObjectId");
			Long costcenterId = row.getLong("costcenter");
			Long materialId = row.getLong("material");

			Map<Long, CalcResultObjectInfo> detailMap = resultMap.computeIfAbsent(mainCostObjectId,
					t -> Maps.newHashMapWithExpectedSize(10));
			// If one cost object appears in more than one row under the same main, the add* calls
			// accumulate its quantities. The set* calls keep the last row's values.
			CalcResultObjectInfo resultVo = detailMap.computeIfAbsent(costobjectId, t -> new CalcResultObjectInfo());

			String bizStatus = row.getString("bizStatus");
			if (!CadEmptyUtils.isEmpty(bizStatus)) {
				resultVo.setBizStatus(bizStatus);
			}
			// The manufacturing org is recorded only under extMarkup; otherwise it stays unset.
			if(extMarkup) {
				resultVo.setManuorgId(row.getLong("manuorg"));
			}
			resultVo.setAuxpty(row.getLong("auxpty"));
			resultVo.setMatversion(row.getLong("matversion"));
			resultVo.setCostObjectId(costobjectId);
			resultVo.setCostCenterId(costcenterId);
			resultVo.setMaterialId(materialId);
			// Missing quantities and weight become zero, so the add* sums never meet null. This
			// weight comes from the cost object and may be replaced by the product-group weight
			// below.
			resultVo.setWeight(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("weight")));
			resultVo.setProductgroupId(row.getLong("productgroup"));
			resultVo.addStartQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartqty")));
			resultVo.addPlanQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurrqty")));
			resultVo.addFinishQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompqty")));
			resultVo.addStdQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("stdqty")));
			resultVo.addTotalQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("totalqty")));

			resultVo.setProductType(row.getString("producttype"));

			if (!CadEmptyUtils.isEmpty(resultVo.getProductgroupId())) {
				productgroupIds.add(resultVo.getProductgroupId());
			}
		}

		// 联产品分配标准
		if(!productgroupIds.isEmpty()) {
			// Product-group entries with alloctype "2" supply weights keyed by
			// "material@matversion@auxpty". For example, material 5, version 0 and auxpty 0 give
			// "5@0@0". computeIfAbsent keeps the first weight when a key repeats within one group.
			QFilter qFilter = new QFilter("id", "in", productgroupIds);
	    	qFilter.and("entryentity.alloctype","=","2");
	    	
	    	DataSet pdDs = QueryServiceHelper.queryDataSet("productgroup","cad_productintogroup", 
	    			"id,entryentity.material material,entryentity.matversion matversion,entryentity.auxpty auxpty,entryentity.alloctype alloctype,entryentity.weight weight",qFilter.toArray(),null);
	    	
	    	Map<Long,Map<String,BigDecimal>> pdMatWeightMap = new HashMap<Long,Map<String,BigDecimal>>(10);
	    	for(Row row : pdDs) {
	    		pdMatWeightMap.computeIfAbsent(row.getLong("id"), t->new HashMap<>()).computeIfAbsent(String.format("%s@%s@%s", row.getLong("material"),row.getLong("matversion"),row.getLong("auxpty")), t->row.getBigDecimal("weight"));
	    	}
	    	
	    	if(!pdMatWeightMap.isEmpty()) {
	    		for(Map<Long,CalcResultObjectInfo> memberInfoMap : resultMap.values()) {
	    			// Only mains with more than one member get group weights. A member with no
	    			// matching group entry keeps its cost-object weight.
	    			if(memberInfoMap.size() > 1) {
	    				for(CalcResultObjectInfo info : memberInfoMap.values()) {
	    					Map<String,BigDecimal> matWeightMap = pdMatWeightMap.get(info.getProductgroupId());
	    					if(matWeightMap != null) {
	    						BigDecimal weight = matWeightMap.get(String.format("%s@%s@%s", info.getMaterialId(),info.getMatversion(),info.getAuxpty()));
	    						if(weight != null) {
	    							info.setWeight(weight);
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
		}

		return resultMap;
	}
	
	/**
	 * 计划产量表数据
	 * @param orgId 组织ID
	 * @param costAccountId 成本核算体系
	 * @param start 核算期间开始
	 * @param end 核算期间结束
	 * @param costobjectIds 成本对象ID集合
	 * @param isExtMarkup
	 * @param groupAccountType
	 */
	private static DataSet queryPlanDs(Long orgId,Long costAccountId,Date start,Date end,Set<Long> costobjectIds,boolean isExtMarkup,String groupAccountType) {
		// Plan bills with billstatus "C" dated within the period, both ends inclusive, are summed
		// per cost object. The sum gives one row per member, so the left join does not multiply
		// rows.
		QFilter qFilter = new QFilter("bizdate", "<=", end);
        qFilter.and("bizdate", ">=", start);
        qFilter.and("billstatus","=", "C");
        qFilter.and(getGroupOrgCostaccountQFilter(orgId, costAccountId, isExtMarkup, groupAccountType,
                "cad_plannedoutputbill"));
        
        DataSet ds = InFilterHelper.queryDataSetIn("cad_plannedoutputbill", "costobject costObjectId,qty pdcurrqty", qFilter,
        	"costobject", new ArrayList<>(costobjectIds));

        return ds.groupBy(new String[] { "costObjectId" }).sum("pdcurrqty").finish();
	}
	
	/**
	 * 完工产量表数据
	 * @param orgId 组织ID
	 * @param costAccountId 成本核算体系
	 * @param start 核算期间开始
	 * @param end 核算期间结束
	 * @param costobjectIds 成本对象ID集合
	 * @param isExtMarkup
	 * @param groupAccountType
	 */
	private static DataSet queryFactDs(Long orgId,Long costAccountId,Date start,Date end,Set<Long> costobjectIds,boolean isExtMarkup,String groupAccountType) {
		// Same as queryPlanDs, but it uses bookdate and the cost object on the bill's entry lines.
		// The summed quantity is named pdcompqty.
		QFilter qFilter = new QFilter("bookdate", "<=", end);
        qFilter.and("bookdate", ">=", start);
        qFilter.and("billstatus","=", "C");
        qFilter.and(getGroupOrgCostaccountQFilter(orgId, costAccountId, isExtMarkup, groupAccountType,
                "cad_factnedoutputbill"));
        
        DataSet ds = InFilterHelper.queryDataSetIn("cad_factnedoutputbill", "entryentity.costobject costObjectId,entryentity.qty pdcompqty", qFilter,
        	"entryentity.costobject", new ArrayList<>(costobjectIds));

        return ds.groupBy(new String[] { "costObjectId" }).sum("pdcompqty").finish();
	}
	
	
	/**
	 * 上期数据
	 * @param orgId 组织ID
	 * @param costaccountId 成本核算体系
	 * @param prePeriodId 上期核算期间
	 * @param costobjectIds 成本对象ID集合
	 */
	private static DataSet queryPrePeriodDs(Long orgId,Long costaccountId, Long prePeriodId, Set<Long> costobjectIds) {
		// The previous period's entries with caltype "5" are read, filtered by main cost object.
		// Taking the max per (main, member) pair collapses duplicates into one row for the join.
		// pdendqty is renamed pdstartqty because last period's end is this period's start.
		QFilter qFilter = new QFilter("period", "=", prePeriodId);
        qFilter.and("costaccount", "=", costaccountId);
        qFilter.and("org", "=", orgId);
        qFilter.and("entryentity.caltype","=", "5");
        DataSet ds = InFilterHelper.queryDataSetIn("sca_calcresult", "costobject mainCostObjectId,entryentity.obj costObjectId, entryentity.totalqty totalqty,entryentity.stdqty stdqty,entryentity.pdendqty pdstartqty", qFilter, 
                "costobject", new ArrayList<>(costobjectIds));
        
        return ds.groupBy(new String[] { "mainCostObjectId","costObjectId" }).max("totalqty").max("stdqty").max("pdstartqty").finish();
	}
	
	

	/**
	 * 查询成本对象状态
	 * @param costaccountId 成本核算体系
	 * @return
	 */
	private static DataSet getCostObjectStatus(Long costaccountId,Set<Long> costObjectIds) {
		// Only cost-object account rows with bizstatus "B" are read. Grouping on cost object and
		// status removes duplicate ids, so the left join adds at most one row per main.
		QFilter commonQF = new QFilter("costaccount", "=", costaccountId);
        commonQF.and("bizstatus", "=", "B");  
        
        DataSet ds = InFilterHelper.queryDataSetIn("cad_costobjectaccount", "id, costobject,bizstatus", commonQF, "costobject",new ArrayList<>(costObjectIds));
        return ds.groupBy(new String[] { "costobject","bizstatus" }).finish();
	}
	
	
	
	
	/**
     * 取出ds中的id成集合
     * @param ds
     * @param colField
     * @param isCopy 是否copy源数据集
     * @return
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds,String colField,boolean isCopy){
    	// With isCopy false, the caller's dataset is iterated directly and should not be reused.
    	// The set drops duplicate IDs.
    	DataSet result = ds;
    	if(isCopy) {
    		result = ds.copy();
    	}
    	Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
    	for (Row row : result) {
    		longIdSet.add(row.getLong(colField));
        }
    	
    	return longIdSet;
    }
    
    /**
     * 取出ds中的id成集合
     * @param ds
     * @param colField
     * @param isCopy 是否copy源数据集
     * @return
     */
    public static List<Long> getLongIdListFromDs(DataSet ds,String colField,boolean isCopy){
    	// Same as getLongIdSetFromDs, but the list keeps row order and duplicates.
    	DataSet result = ds;
    	if(isCopy) {
    		result = ds.copy();
    	}
    	List<Long> longIdList = Lists.newArrayList();
    	for (Row row : result) {
    		longIdList.add(row.getLong(colField));
        }
    	
    	return longIdList;
    }
    
    
  
    /**
     * 从主产品ID查询联副产品ID的DataSet
     * <p>输出：mainCostCenterId,mainCostObjectId,costcenter,manuorg,costObjectId,billno,srcbillnumber,productgroup,producttype,material,materialnumber,matunitprecision,matversion,auxpty,weight,probill,isoutsource</p>
     * @param orgId 核算组织
     * @param costAccountId 成本核算体系
     * @param mainCostobjectIds 该层级的主产品成本对象 
     * @param productTypes 产品类型
     * @param extMarkup
     * @param groupAccountType
     * @return
     */
    public static DataSet getMainJoinSideCostobjDsFromMainId(Long orgId,Long costAccountId,Set<Long> mainCostobjectIds,String[] productTypes,boolean extMarkup,String groupAccountType) {
    	// The main rows are queried by ID alone, with no other filter. id is aliased to both
    	// mainCostObjectId and costObjectId, and costcenter to mainCostCenterId. That way main
    	// rows line up column for column with the related rows they are unioned with.
    	List<Object> costObjectInIds = new ArrayList<Object>(mainCostobjectIds);
    	
    	//查询主产品成本对象
    	DataSet mainCostobjectDs = InFilterHelper.queryDataSetIn("cad_costobject", "costcenter,manuorg,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource",
    			null,"id",costObjectInIds);
    	
    	//是否包含主产品
    	DataSet mainJoinSideDs = null;
    	// When mains are requested, the filter runs on a copy, because mainCostobjectDs is needed
    	// again for the union at the end.
    	if(Arrays.asList(productTypes).contains("C")) {
    		mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
    	}else {
    		mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
    	}
    	
    	Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
    	Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
    	// Reading a copy keeps mainJoinSideDs for the joins below. Both sets are empty exactly
    	// when no main has a positive product group. In that case the empty filtered main set is
    	// used as the related result.
    	for(Row row : mainJoinSideDs.copy()) {
    		productgroupIds.add(row.getLong("productgroup"));
    		poNos.add(row.getString("srcbillnumber"));
    	}
    	
    	DataSet relaCostobjectDs = null;
    	
    	if(productgroupIds.isEmpty() && poNos.isEmpty()) {
    		relaCostobjectDs = mainJoinSideDs;
    	}else {
    		//只取联副产品
    		List<String> productTypeList = new ArrayList<String>();
    		productTypeList.addAll(Arrays.asList(productTypes));
    		productTypeList.remove("C");
    		
    		// Product group and source bill number are filtered as independent in-lists. A cost
    		// object may therefore pass using one main's group and another main's bill. The joins
    		// below pair each related object with its main correctly.
    		QFilter relaFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId,costAccountId, "cad_costobject",extMarkup,groupAccountType);
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject", "costcenter,manuorg,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj",
            		relaFilter.toArray(), null);
            
            // Related products with no main cost object recorded are matched to a main product by
            // product group and source bill number instead. The copy keeps relaCostobjectDs
            // available for the join by mainproobj below.
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            if(!notHasRelaMainDs.isEmpty()) {
            	notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber")
            			.select(new String[] {"mainCostCenterId","mainCostObjectId"},new String[]{"costcenter","manuorg","costObjectId","billno","srcbillnumber","productgroup","producttype","material","materialnumber","matunitprecision","matversion","auxpty","weight","probill","isoutsource"}).finish();
            }else {
            	notHasRelaMainDs = null;
            }
            
            // Related objects that store their main's ID join to it directly. Objects with
            // mainproobj 0 match no main here and arrive only through notHasRelaMainDs. Both
            // selects use the same columns in the same order, so the union lines up.
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")
            		.select(new String[] {"mainCostCenterId","mainCostObjectId"},new String[]{"costcenter","manuorg","costObjectId","billno","srcbillnumber","productgroup","producttype","material","materialnumber","matunitprecision","matversion","auxpty","weight","probill","isoutsource"}).finish();

            if(notHasRelaMainDs != null) {
            	relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
    	}
    	
    	// Every requested main is appended as its own member, including mains without a product
    	// group.
    	if(Arrays.asList(productTypes).contains("C")) {
    		relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
    	}
    	
    	return relaCostobjectDs;
    }
    
    /**
     * 判断指定产品类型是否有完工入库
     * @param productGroupCostObjMap
     * @param productType 产品类型
     * @return
     */
    public static boolean isContainsProductFacted(Map<Long,CalcResultObjectInfo> productGroupCostObjMap,String productType) {
    	// Returns true at the first member of the given type whose finished quantity is non-zero,
    	// whether positive or negative. An empty map gives false.
    	for (Map.Entry<Long,CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
    		if(productType.equals(entry.getValue().getProductType()) && BigDecimal.ZERO.compareTo(entry.getValue().getFinishQty()) != 0) {
    			return true;
    		}
        }
    	
    	return false;
    }
    
    public static boolean isHasMainJoinFacted(Map<Long,CalcResultObjectInfo> productGroupCostObjMap) {
    	// Only main ("C") and joint ("A") products count; a finished by-product alone gives false.
    	return isContainsProductFacted(productGroupCostObjMap,"C") || isContainsProductFacted(productGroupCostObjMap,"A");
    }
    
    /**
     * 主联产品是否都已完工（均无期末在产数量）
     * @param productGroupCostObjMap
     * @return
     */
    public static boolean isMainJoinAllFacted(Map<Long,CalcResultObjectInfo> productGroupCostObjMap) {
    	// Only main and joint products are checked. The first one with a positive end quantity
    	// gives false. A map with no main or joint members, or an empty map, gives true.
    	for (CalcResultObjectInfo costobjectInfo : productGroupCostObjMap.values()) {
    		if(!"C".equals(costobjectInfo.getProductType()) && !"A".equals(costobjectInfo.getProductType())) {
    			continue;
    		}
    		
    		//有期末在产数量
    		if(BigDecimal.ZERO.compareTo(costobjectInfo.getEndQty()) < 0) {
    			return false;
    		}
        }
    	
    	return true;
    }
    
    /**
     * 是否包含联产品
     * @param productGroupCostObjMap
     * @return
     */
    public static boolean isContainsJoinProduct(Map<Long,CalcResultObjectInfo> productGroupCostObjMap) {
    	// Returns true at the first member whose type is "A". An empty map gives false.
    	for (Map.Entry<Long,CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
    		if("A".equals(entry.getValue().getProductType())) {
    			return true;
    		}
        }
    	
    	return false;
    }
    
    /**
     * 主联产品期末数量合计（不含副产品）
     * @param productGroupCostObjMap
     * @return
     */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long,CalcResultObjectInfo> productGroupCostObjMap) {
    	// Every member not typed "B" is added, including members whose type is null or some other
    	// code. An empty map gives zero.
    	BigDecimal proEndQty = BigDecimal.ZERO;
    	for (Map.Entry<Long,CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
    		if("B".equals(entry.getValue().getProductType())) {
    			continue;
    		}
    		proEndQty = proEndQty.add(entry.getValue().getEndQty());
        }
    	
    	return proEndQty;
    }
    
    /**
     * 主联产品完工数量合计（不含副产品）
     * @param productGroupCostObjMap
     * @return
     */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long,CalcResultObjectInfo> productGroupCostObjMap) {
    	// Same filtering as getMainAndJoinProEndQty, applied to the finished quantity.
    	BigDecimal proFinQty = BigDecimal.ZERO;
    	for (Map.Entry<Long,CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
    		if("B".equals(entry.getValue().getProductType())) {
    			continue;
    		}
    		proFinQty = proFinQty.add(entry.getValue().getFinishQty());
        }
    	
    	return proFinQty;
    }
    
    public static QFilter getGroupOrgCostaccountQFilter(CostCalcArgs args,String entity) {
    	// All org, account and group settings are taken from the calculation arguments.
    	return getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostAccountId(), args.isExtMarkup(),args.getGroupAccountType(), entity);
    }
	
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId,Long costaccountId,boolean extMarkup,String groupAccountType,String entity) {
    	// GroupCostHelper takes the entity name before the extMarkup flag, so only the argument
    	// order changes here.
    	return GroupCostHelper.getGroupOrgCostaccountQFilter(orgId,costaccountId,entity,extMarkup,groupAccountType);
    }
	
}
