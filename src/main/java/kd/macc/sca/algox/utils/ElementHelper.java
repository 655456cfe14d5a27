/*
 * Looks up cost elements (要素) and element detail items (要素细项) for cost objects and materials.
 * getElementInfos maps each cost object id to an "element@subelement" string. It left-joins the
 * objects' material, BOM version and auxiliary property to effective calculation results of the
 * master cost type that are valid on bizDate. Where no usable result exists, it falls back to the
 * material's default pair from the remote SubElementAndMatService. Other helpers wrap that same
 * service call or query cad_elementdetail and cad_subelement directly.
 */
package kd.macc.sca.algox.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementHelper {

    /**成本对象取要素
     * @param costObjectIds 成本对象
     * @param subMatInfo 物料_版本_属性【material@matvers@auxproperty】
     * @param bizDate 业务日期，需在生效日期与失效日期之间
     * @param costaccount 成本账套
     * @param orgId 核算组织
     * @param manuOrgId 生产组织
     * @return
     */
    public static Map<String , String> getElementInfos(Set<Long> costObjectIds,String subMatInfo,Date bizDate,Long costaccount,Long orgId, Long manuOrgId){
        // 返回集合<成本对象，要素@要素细项>
        Map<String , String> elementInfos = new HashMap<>();

        // costObjectIds goes straight into an "in" filter.
        QFilter costObjectFilter = new QFilter("id", "in", costObjectIds);
        DataSet costObjectDataSet = QueryServiceHelper.queryDataSet(ElementHelper.class.getName() + ".getElementInfos", "cad_costobject", "id, material, bomversion, auxpty", new QFilter[] {costObjectFilter}, null);


        // 根据成本账套查询成本类型
        DynamicObject costaccountInfo =BusinessDataServiceHelper.loadSingle(costaccount,"cal_bd_costaccount");
        // Stays 0 when the cost account record is not found; CadEmptyUtils treats both 0 and null
        // as empty.
        Long costTypeId = 0L;
        if (costaccountInfo != null){
            costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costaccountInfo.getLong("id"),orgId,manuOrgId);
        }
        // Without a cost type the result is an empty map. The cost object DataSet opened above is
        // closed first, because it will not be consumed.
        if (CadEmptyUtils.isEmpty(costTypeId)){
            costObjectDataSet.close();
            return elementInfos;
        }

        //如果成本类型不是主版本,取主版本ID
        DynamicObject costTypeInfo =BusinessDataServiceHelper.loadSingle(costTypeId,"cad_costtype");

        // subMatInfo must hold three numeric parts joined by @: material, then version, then
        // auxiliary property. Example: "1001@2002@0" gives material 1001, version 2002 and
        // auxiliary property 0.
        String[] subMatInfos = subMatInfo.split("@");
        Long materialId = Long.parseLong(subMatInfos[0]);
        Long matvers = Long.parseLong(subMatInfos[1]);
        Long auxproperty = Long.parseLong(subMatInfos[2]);
        // 查默认要素和子要素
        Set<Long> materialIds =new HashSet<Long>();
        materialIds.add(materialId);
        Long defaultSubelement =0L;
        Long defaultElent =0L;
        // The service returns, per material, a pair with the element at index 0 and the
        // sub-element at index 1.
        Map<Long, Long[]> matIdToPairMap =(Map<Long, Long[]>)DispatchServiceHelper.invokeBizService("macc","cad","SubElementAndMatService","getSubElementByOrg",new Object[] { orgId, materialIds,new Date(),true});
        // A material absent from the result keeps the default pair, so the fallback string becomes
        // "0@0".
        if (matIdToPairMap.containsKey(materialId)){
            Long[] elementPair = matIdToPairMap.get(materialId);
            defaultSubelement =elementPair[1];
            defaultElent =elementPair[0];
        }

        // Keeps results whose validity window covers bizDate, inclusive at both ends, for the
        // master of the resolved cost type.
        QFilter mainMatFilter = new QFilter("expdate", ">=", bizDate);
        mainMatFilter.and(new QFilter("effectdate", "<=", bizDate));
        mainMatFilter.and(new QFilter("costtype", "=", costTypeInfo.getLong("masterid")));

        // Matches results that have an entry for exactly this material, version and auxiliary
        // property.
        QFilter subMatFilter = new QFilter("entryentity.submaterial", "=", materialId);
        subMatFilter.and(new QFilter("entryentity.submatvers", "=", matvers));
        subMatFilter.and(new QFilter("entryentity.subauxproperty", "=", auxproperty));

        DataSet calcInfoDataSet = QueryServiceHelper.queryDataSet(ElementHelper.class.getName() + ".getElementInfos", "cad_calceffectiveresult",
                "material, matvers, auxproperty, entryentity.element element, entryentity.subelement subelement", new QFilter[] {mainMatFilter, subMatFilter}, null);

        // The left join keeps every cost object. Objects with no matching result get null element
        // fields and take the default pair below.
        JoinDataSet joinDataSet = costObjectDataSet.join(calcInfoDataSet, JoinType.LEFT);
        joinDataSet.on("material", "material");
        joinDataSet.on("bomversion", "matvers");
        joinDataSet.on("auxpty", "auxproperty");
        // Keeps only id from the cost object side and element and subelement from the result side.
        DataSet costObjectElementDataSet = joinDataSet.select(new String[] {"id"}, new String[] {"element", "subelement"}).finish();
        for (Row row : costObjectElementDataSet) {
            // A null, blank or "0" part counts as empty under the CadEmptyUtils string check, and
            // the default pair is used. If several result rows join to one cost object, later rows
            // overwrite earlier ones in the map.
            if(CadEmptyUtils.isEmpty(row.getString("element")) || CadEmptyUtils.isEmpty(row.getString("subelement"))){
                elementInfos.put(row.getString("id"),defaultElent.toString() +"@"+defaultSubelement.toString());
            }else{
                elementInfos.put(row.getString("id"),row.getString("element")+"@" +row.getString("subelement"));
            }
        }
        costObjectElementDataSet.close();
        return elementInfos;
    }


    /**
     * 根据物料id和组织id，获取默认的要素id，子要素id
     * @param orgId   核算组织
     * @param matIds  物料集合
     * @return 0-要素 1-要素细项
     * @see SubElementAndMatService.getSubElementByOrg
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> matIds) {
        Map<Long, Long[]> matToSubEleMap = new HashMap<>(16);
        // A null or empty material set returns an empty map without calling the service.
        if (matIds == null || matIds.isEmpty()) {
            return matToSubEleMap;
        }
        // The same remote call as in getElementInfos, keyed by material id.
        return (Map<Long, Long[]>)DispatchServiceHelper.invokeBizService("macc","cad","SubElementAndMatService","getSubElementByOrg",new Object[] { orgId, matIds,new Date(),true});
    }




    /**
     *
     * @Description 根据子要素和要素类型获取要素
     * @Param [subelementId,elementtype]
     * @return java.lang.Long
     *
     */
    public static Long getElementBySubele(Long subelementId,Long elementtype) {
        QFilter subelementFilter = new QFilter("subelement","=",subelementId);
        subelementFilter.and(new QFilter("elementtype","=",elementtype));
        // Loads only the element field of a record matching both sub-element and element type.
        DynamicObject elementAndSubelement = BusinessDataServiceHelper.loadSingle("cad_elementdetail","element",new QFilter[]{subelementFilter});
        // Returns 0 when nothing matches; otherwise returns the element's masterid rather than its
        // own id.
        return elementAndSubelement==null?0:elementAndSubelement.getLong("element.masterid");
    }

    /**
     *
     * @Description 判断子要素是否是物料子要素
     * @Param [subelementId,]
     * @return
     */
    public static boolean isMatSubElement(Long subelementId) {
       QFilter subelementFilter = new QFilter("id","=",subelementId);
        // Only sub-elements whose type is one of the two listed codes count.
        subelementFilter.and(new QFilter("type", "in", Arrays.asList(new String[]{"001","002"})));
        // Also false when the id does not exist.
        return QueryServiceHelper.exists("cad_subelement",new QFilter[]{subelementFilter});
    }


    public static Set<Long> getMatSubEle() {
        Set<Long> matSubElement = new HashSet<>(16);
        // Uses the same two type codes as isMatSubElement.
        QFilter matFilter=new QFilter("type", "in", Arrays.asList(new String[]{"001","002"}));
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement","id",new QFilter[]{matFilter});
        for (DynamicObject subElement : subElements) {
            matSubElement.add(subElement.getLong("id"));
        }
        return matSubElement;
    }

}
