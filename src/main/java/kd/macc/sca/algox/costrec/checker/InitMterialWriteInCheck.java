/*
 * Checks that each material subject to cost restoration has a semi-finished opening structure
 * entered for the period, for every cost account passed in the context parameters, and reports the
 * ones that do not. doCheck calls getNotSetMaterial, which for each account takes the restoration
 * material set from getReductMat and subtracts the materials found by getHalfProdData. The ids
 * left over are looked up to build one message per material. When the restoration dimension is by
 * org, or the context carries a manufacturing org id above zero, one pass uses the context's
 * manufacturing org id. Otherwise the pass repeats for each manufacturing org listed for the
 * account's calc org.
 */
package kd.macc.sca.algox.costrec.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 还原物料是否都维护期初半成品结构校验
 */
public class InitMterialWriteInCheck extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // 还原物料是否都维护期初半成品结构
        List<String> errorMsgs = getNotSetMaterial(context);
        // An empty list returns at once and writes nothing to the single check context.
        if (CadEmptyUtils.isEmpty(errorMsgs)) {
            return;
        } else {
            String checkDesc = ResManager.loadKDString("存在还原物料未维护期初半成品结构。", "InitMterialWriteInCheck_0", "macc-sca-algox", new Object[0]);
            // 校验不通过
            for (String errorMsg : errorMsgs) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(errorMsg);
                // Adds one detail entry per message before the summary text and the failed flag
                // are set below.
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
            getSingleCheckContext().setCheckResult(checkDesc);
            getSingleCheckContext().setPass(false);
        }
    }

    /**
     * 获取还原物料中未设置期初半成品的物料
     *
     * @param context 校验上下文
     * @return 未维护期初半成品结构的提示信息
     */
    private List<String> getNotSetMaterial(CalcCheckContext context) {
        List<String> errorMsgs = new ArrayList<>();
        // 获取成本账簿主键集合
        List<Long> accountIds = new ArrayList<>(10);
        // Without this parameter the id list stays empty, so no account ids are passed to the load
        // below.
        if (context.getParams().get("relationCostAccountIds") != null) {
            // The parameter is cast as is and must hold Long account ids.
            accountIds = (List<Long>) context.getParams().get("relationCostAccountIds");
        }
        // 获取还原维度
        String calDimension = (String) context.getParams().get("calDimension");
        // 加载成本账簿
        Map<Object, DynamicObject> bdaccountMap = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject costaccount : bdaccountMap.values()) {
            Long orgId = costaccount.getLong("calorg.id");
            Long accountId = costaccount.getLong("id");
            Set<Long> mats = null;
            String costaccountName = costaccount.getString("name");
            // 按组织计算或已指定生产组织
            if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(calDimension) || (context.getManuOrgId() > 0)) {
                Set<Long> reductMats = getReductMat(orgId, accountId, context.getManuOrgId());
                // 获取期初半成品已录入的物料（已维护结构）包含已停用
                Set<Long> halfPrdDatas = getHalfProdData(orgId, accountId, context.getManuOrgId(), context.getPeriodId());
                //获取所有还原物料与期初半成品已录入的物料的差集，取出未维护期初半成品的物料
                reductMats.removeAll(halfPrdDatas);
                mats = reductMats;
                if (mats.size() > 0) {
                    // Reads number and name for the leftover ids, and writes one message per row
                    // returned.
                    DynamicObjectCollection matinfos = QueryServiceHelper.query("bd_material", "id,number,name", new QFilter[]{new QFilter("id", "in", mats)});
                    for (DynamicObject obj : matinfos) {
                        errorMsgs.add(String.format(ResManager.loadKDString("成本账簿“%1$s”，物料“编号：%2$s，名称：%3$s”没有维护期初半成品结构。", "InitMterialWriteInCheck_5", "macc-sca-algox", new Object[0]), costaccountName, obj.getString("number"), obj.getString("name")));
                    }
                }
            } else {
                // 未指定生产组织，遍历所有生产组织
                List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                for (Long manuOrg : manuOrgs) {
                    // 遍历生产组织获取还原物料
                    Set<Long> reductMats = getReductMat(orgId, accountId, manuOrg);
                    // 获取期初半成品已录入的物料（已维护结构）包含已停用
                    Set<Long> halfPrdDatas = getHalfProdData(orgId, accountId, manuOrg, context.getPeriodId());
                    //获取所有还原物料与期初半成品已录入的物料的差集，取出未维护期初半成品的物料
                    reductMats.removeAll(halfPrdDatas);
                    mats = reductMats;
                    if (mats.size() > 0) {
                        // 获取生产组织信息
                        DynamicObject manuOrgDyn = BusinessDataServiceHelper.loadSingleFromCache(manuOrg, EntityMetadataCache.getDataEntityType("bos_org"));
                        DynamicObjectCollection matinfos = QueryServiceHelper.query("bd_material", "id,number,name", new QFilter[]{new QFilter("id", "in", mats)});
                        String manuOrgName = manuOrgDyn != null ? manuOrgDyn.getString("name") : "";
                        for (DynamicObject obj : matinfos) {
                            errorMsgs.add(String.format(ResManager.loadKDString("成本账簿“%1$s”生产组织“%2$s”，物料“编号：%3$s，名称：%4$s”没有维护期初半成品结构。", "InitMterialWriteInCheck_6", "macc-sca-algox", new Object[0]), costaccountName, manuOrgName, obj.getString("number"), obj.getString("name")));
                        }
                    }
                }
            }
        }
        return errorMsgs;
    }

    /**
     * 根据核算维度以及还原对象,获取还原物料的范围
     *
     * @param org         财务组织
     * @param costaccount 成本账簿
     * @param prdorg      生产组织/全业务组织
     * @return Set<Long> 物料列表
     */
    private Set<Long> getReductMat(Long org, Long costaccount, Long prdorg) {

        // prdorg is chained onto the org filter, and the query ANDs that with the account filter
        // and the reductparaset = "1" entry filter.
        QFilter qforg = new QFilter("org", "=", org);
        QFilter qfacct = new QFilter("costaccount", "=", costaccount);
        qforg.and("prdorg", "=", prdorg);
        QFilter qfreductBase = new QFilter("entryentity.reductparaset", "=", "1");
        // 获取物料还原方案中物料的集合
        DynamicObjectCollection matParamSets = QueryServiceHelper.query("CostReductCheck.queryReductParam", "sca_matreductset", "org,costaccount,prdorg," + "entryentity.material.masterid material,entryentity.materialsort materialgroup", new QFilter[]{qfacct, qforg, qfreductBase}, null);
        Set<Long> matgroup = new HashSet<>(16);
        Set<Long> extMaterial = new HashSet<>(16);
        // A rule row that has no material adds its material group to matgroup. Every row's
        // material value goes into extMaterial, including rows that carry only a group.
        for (DynamicObject matParamSet : matParamSets) {
            // 如果没有指定物料, 则按物料分类获取所有物料
            if (CadEmptyUtils.isEmpty(matParamSet.getLong("material"))) {
                matgroup.add(matParamSet.getLong("materialgroup"));
            }
            extMaterial.add(matParamSet.getLong("material"));
        }

        Set<Long> proMatIdSet = new HashSet<>(16);
        // The result is the approved (status "C"), enabled, production-enabled materials outside
        // the rule groups, minus the named materials. Example: group G1 and named M5 in the rules;
        // M1 in G1, plus M2 and M5 in G2, all production-enabled. The query returns M2 and M5, and
        // the removal leaves {M2}.
        QFilter qfmatgroup = new QFilter("group", "not in", matgroup);
        QFilter qfenablePro = new QFilter("enableproduct", "=", true);
        QFilter qfmatBase = new QFilter("status", "=", "C");
        qfmatBase.and(new QFilter("enable", "=", "1"));
        // 获取启用了生产物料的物料列表
        List<Object> proMatIds = QueryServiceHelper.queryPrimaryKeys("bd_material", new QFilter[]{qfmatgroup, qfenablePro, qfmatBase}, null, -1);
        for (Object proMatId : proMatIds) {
            // The cast requires the material primary keys to be Long.
            proMatIdSet.add((Long) proMatId);
        }
        // 从启用生产的物料中, 移除已经指定的物料
        proMatIdSet.removeAll(extMaterial);
        return proMatIdSet;
    }


    /**
     * Collects the material master ids of semi-finished structure rows that match org, account,
     * manufacturing org and period, including disabled ones. Collecting into a set merges repeated
     * materials, so the caller can take a plain set difference.
     */
    private Set<Long> getHalfProdData(Long org, Long costaccount, Long prdorg, Long period) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("costaccount", "=", costaccount);
        filter.and("prdorg", "=", prdorg);
        filter.and("period", "=", period);
        DynamicObjectCollection halfprods = QueryServiceHelper.query("sca_halfprdstructure", "material.masterid material", new QFilter[]{filter});
        return halfprods.stream().map(s -> s.getLong("material")).collect(Collectors.toSet());
    }

}
