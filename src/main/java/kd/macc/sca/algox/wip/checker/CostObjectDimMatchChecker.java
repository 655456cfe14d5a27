/*
 * Checks that each cost object passed in the check parameters has the same dimension values as the
 * cost records reached through the source bill entries of its audited completed-output bills in
 * the current period. doCheck takes the account book's key columns plus material, keeps only the
 * dimensions listed in DIM_NAME_MAP, and processes the cost objects in batches of 1999. For each
 * batch it joins cost objects to output bills to cost records as DataSets. A missing cost record
 * or a differing dimension adds a detail result, and any detail result marks the check failed. The
 * two select-field helpers alias each dimension as co_<key> and cr_<key> so that both sides can be
 * compared column by column.
 */
package kd.macc.sca.algox.wip.checker;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONArray;

/**
 * 成本核算对象维度与核算成本记录维度一致性校验. <br>
 * 校验成本核算对象的维度是否与其完工产量归集单源头单据行对应的核算成本记录维度一致.
 */
public class CostObjectDimMatchChecker extends AbstractSingleCalcCheckAction {

    public final static Log logger = LogFactory.getLog(CostObjectDimMatchChecker.class);

    /**
     * Only keys in this map can be checked; the values are the display names used in messages, and
     * "wbs" uses a literal name instead of a resource string.
     */
    private final static Map<String, String> DIM_NAME_MAP = new HashMap<>(16);
    static {
        // 可校验的维度及其显示名称
        DIM_NAME_MAP.put("material", ResManager.loadKDString("物料", "CostObjectDimMatchChecker_0", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("mversion", ResManager.loadKDString("BOM版本", "CostObjectDimMatchChecker_1", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("auxpty", ResManager.loadKDString("辅助属性", "CostObjectDimMatchChecker_2", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("configuredcode", ResManager.loadKDString("配置号", "CostObjectDimMatchChecker_3", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("tracknumber", ResManager.loadKDString("跟踪号", "CostObjectDimMatchChecker_4", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("project", ResManager.loadKDString("项目号", "CostObjectDimMatchChecker_5", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("lot", ResManager.loadKDString("批号", "CostObjectDimMatchChecker_6", "macc-sca-algox", new Object[0]));
        DIM_NAME_MAP.put("wbs", "WBS");
        DIM_NAME_MAP.put("profitcenter", ResManager.loadKDString("利润中心", "CostObjectDimMatchChecker_7", "macc-sca-algox", new Object[0]));
    }

    @Override
    protected void doCheck() {
        // Without a context nothing is queried and the pass state is left untouched.
        if (getContext() == null) {
            return;
        }
        // 查询自身成本核算账簿维度
        Set<String> calcKeys =
            CalcKeycolHelper.getCostaccountKeyCols(getContext().getOrgId(), getContext().getCostAccountId(), "sca");
        // An empty key column set returns before material is added, so no detail results are
        // produced.
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            return;
        }
        // 将物料也作为校验维度之一
        calcKeys.add("material");
        // 需要校验的维度字段
        Set<String> checkKeys = new HashSet<>(calcKeys);
        // Keeps only dimensions that have a display name; for example, book keys {lot, warehouse}
        // plus material leave {lot, material}.
        checkKeys.retainAll(DIM_NAME_MAP.keySet());
        if (checkKeys.isEmpty()) {
            return;
        }
        JSONArray costobjects = getCostObjects();
        if (costobjects == null || costobjects.isEmpty()) {
            return;
        }
        String checkDesc = ResManager.loadKDString("成本核算对象维度与核算成本记录维度不一致。",
            "CostObjectDimMatchChecker_8", "macc-sca-algox", new Object[0]); // 校验结果描述
        String detailDesc = ResManager.loadKDString("成本核算对象“%1$s”的%2$s与核算成本记录%3$s上不一致，请检查。",
            "CostObjectDimMatchChecker_9", "macc-sca-algox", new Object[0]); // 详细结果描述
        String noRecordDesc = ResManager.loadKDString("成本核算对象“%1$s”对应的完工产量归集单“%2$s”未找到核算成本记录。",
            "CostObjectDimMatchChecker_10", "macc-sca-algox", new Object[0]); // 未找到核算成本记录描述

        // 按批次拆分成本核算对象
        List<Object> costobjectList = new ArrayList<>(costobjects);
        // Consecutive sublists of at most 1999 ids keep each IN filter bounded; for example, 4500
        // cost objects give batches of 1999, 1999 and 502.
        List<List<Object>> groupList = Lists.partition(costobjectList, 1999);
        // Closing the AlgoContext at the end of the try releases the DataSets created across all
        // batches.
        try (AlgoContext context = Algo.newContext()){
            for (List<Object> group : groupList) {
                DataSet costobjectDs = getCostobjectDs(group, checkKeys);
                DataSet factDs = getFactNedOutputBillDs(group);
                // 左关联
                DataSet coJoinFactDs = costobjectDs.leftJoin(factDs.copy())
                    .on("id", "costobject")
                    .select(costobjectDs.getRowMeta().getFieldNames(), factDs.getRowMeta().getFieldNames()).finish();
                // 判断是否有源头单据行，有的话校验核算成本记录是否存在及是否一致
                coJoinFactDs = coJoinFactDs.filter("sourcebillentry is not null and sourcebillentry != 0");
                // 源头单据行id
                Set<Long> sourceBillEntryIds = new HashSet<>(group.size());
                // Iterates a copy so that coJoinFactDs can still be read by the later join or
                // report loop.
                for (Row row : coJoinFactDs.copy()) {
                    Long srcEntryId = row.getLong("sourcebillentry");
                    // Entry ids are collected in a set, so cost objects that share a source entry
                    // cause one lookup for it.
                    if (srcEntryId != null && srcEntryId.longValue() != 0) {
                        sourceBillEntryIds.add(srcEntryId);
                    }
                }
                // Cost objects without output bills or source entries in this period are never
                // reported.
                if (sourceBillEntryIds.isEmpty()) {
                    continue;
                }
                DataSet costRecordDs = getCalCostRecordDs(new ArrayList<>(sourceBillEntryIds), checkKeys);
                // 直接没有核算成本记录则加入校验结果
                if (costRecordDs == null || costRecordDs.isEmpty()) {
                    // No cost record exists for any entry in the batch, so every joined row is
                    // reported as missing, with one result per cost object and output bill row.
                    for (Row row : coJoinFactDs) {
                        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                        String billno = row.getString("billno");
                        String fabillno = row.getString("fabillno");
                        info.setCheckDetailResult(String.format(noRecordDesc, billno, fabillno));
                        getSingleCheckContext().getCheckDetailResult().add(info);
                    }
                    continue;
                }
                // The left join keeps rows with no matching cost record; their srcbillentryid is
                // null, which the next filters rely on.
                DataSet joinedDs = coJoinFactDs.leftJoin(costRecordDs)
                    .on("sourcebillentry", "srcbillentryid")
                    .select(coJoinFactDs.getRowMeta().getFieldNames(), costRecordDs.getRowMeta().getFieldNames())
                    .finish();
                // 校验维度字段是否一致
                StringBuilder filterExpr = new StringBuilder();
                // Builds an expression such as "co_lot != cr_lot or co_material != cr_material",
                // so a row is kept if any dimension differs.
                for (String key : checkKeys) {
                    String coField = "co_" + key, crField = "cr_" + key;
                    if (filterExpr.length() > 0) {
                        filterExpr.append(" or ");
                    }
                    filterExpr.append(coField).append(" != ").append(crField);
                }
                // A copy is filtered here because joinedDs is filtered again below for the matched
                // rows.
                DataSet noRecordDs = joinedDs.copy().filter("srcbillentryid is null");
                for (Row row : noRecordDs) {
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    String billno = row.getString("billno");
                    String fabillno = row.getString("fabillno");
                    info.setCheckDetailResult(String.format(noRecordDesc, billno, fabillno));
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
                // 过滤出找到了核算成本记录但维度不一致的行
                DataSet dimMismatchDs = joinedDs.filter("srcbillentryid is not null").filter(filterExpr.toString());
                for (Row row : dimMismatchDs) {
                    String billno = row.getString("billno");
                    String crbillno = row.getString("crbillno");
                    for (String key : checkKeys) {
                        String coField = "co_" + key, crField = "cr_" + key;
                        Object coVal = row.get(coField), crVal = row.get(crField);
                        if (isValueEqual(coVal, crVal)) {
                            continue;
                        }
                        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                        // The key itself is the fallback name, although checkKeys is always a
                        // subset of the map's keys.
                        String dimName = DIM_NAME_MAP.getOrDefault(key, key);
                        // Null values appear as the localized empty label, and the values only go
                        // to the log because detailDesc carries no value placeholders.
                        String coValStr = coVal == null
                            ? ResManager.loadKDString("空", "CostObjectDimMatchChecker_11", "macc-sca-algox",
                                new Object[0])
                            : String.valueOf(coVal);
                        String crValStr = crVal == null
                            ? ResManager.loadKDString("空", "CostObjectDimMatchChecker_11", "macc-sca-algox",
                                new Object[0])
                            : String.valueOf(crVal);
                        logger.info("维度不一致：成本核算对象“{}”的{}与核算成本记录{}不一致,{},{}", billno, dimName, crbillno, coValStr,
                            crValStr);
                        // The placeholders are the cost object number, the dimension name and the
                        // cost record number.
                        info.setCheckDetailResult(String.format(detailDesc, billno, dimName, crbillno));
                        getSingleCheckContext().getCheckDetailResult().add(info);
                    }
                }
            }
        }

        // Any detail result fails the check with the summary text; otherwise the pass state and
        // result are left as the context set them.
        if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(checkDesc);
        }
    }

    /**
     * 从校验参数中获取成本核算对象
     */
    private JSONArray getCostObjects() {
        // Missing parameters or a missing costobjects key both return null, which doCheck treats
        // the same as an empty array.
        if (getContext().getCheckParamJs() == null || getContext().getCheckParamJs().get("costobjects") == null) {
            return null;
        } else {
            return getContext().getCheckParamJs().getJSONArray("costobjects");
        }
    }

    /**
     * 查询成本核算对象相关的字段及核算维度
     * 
     * @param costobjectIds 成本核算对象id
     * @param checkKeys 核算维度
     */
    private DataSet getCostobjectDs(List<Object> costobjectIds, Set<String> checkKeys) {
        // Produces a list such as "id,billno,material as co_material,bomversion as co_mversion".
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id,billno");
        for (String key : checkKeys) {
            selectFields.append(",");
            selectFields.append(getCostobjectSelectField(key)).append(" as co_").append(key);
        }
        // The ids are the raw values taken from the JSON parameter array.
        QFilter filter = new QFilter("id", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(getAlgoKey("getCostobjectDs"), "cad_costobject", selectFields.toString(),
            filter.toArray(), null);
    }

    /**
     * 成本核算对象表的维度字段名有时候和维度名并不一样，需要进行处理
     */
    private String getCostobjectSelectField(String key) {
        // Only project and mversion have different column names on the cost object; every other
        // key is used as is.
        switch (key) {
            case "project":
                return "projectnumber";
            case "mversion":
                return "bomversion";
            default:
                return key;
        }
    }

    /**
     * 查询成本核算对象在本期间内对应的完工产量归集单的源头单据行字段
     * 
     * @param costobjectIds 成本核算对象id
     */
    private DataSet getFactNedOutputBillDs(List<Object> costobjectIds) {
        // Starts from the group org and cost account filter, then keeps only audited bills (status
        // C) whose book date falls within the period, bounds included.
        QFilter qFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(getContext().getOrgId(),
            getContext().getCostAccountId(), "cad_factnedoutputbill");
        qFilter.and("billstatus", "=", "C");
        qFilter.and("bookdate", ">=", getContext().getPeriodStartDate());
        qFilter.and("bookdate", "<=", getContext().getPeriodEndDate());
        // billno is aliased fabillno so that it does not clash with the cost object's billno after
        // the join, and costobject is the join key.
        String selectFields = "entryentity.costobject costobject,sourcebillentry,billno fabillno";
        qFilter.and("entryentity.costobject", "in", costobjectIds);
        return QueryServiceHelper.queryDataSet(getAlgoKey("getFactNedOutputBillDs"),
            "cad_factnedoutputbill", selectFields, qFilter.toArray(), null);
    }

    /**
     * 根据源头单据行id及维度查询核算成本记录
     * 
     * @param sourceBillEntryIds 源头单据行id
     * @param checkKeys 核算维度字段
     */
    private DataSet getCalCostRecordDs(List<Long> sourceBillEntryIds, Set<String> checkKeys) {
        // Returns null for an empty list, although doCheck skips the call before it can happen.
        if (sourceBillEntryIds.isEmpty()) {
            return null;
        }
        // Records are restricted by entry id, cost account, period id, the period date range and
        // calculation org all together.
        QFilter filter = new QFilter("entry.bizbillentryid", "in", sourceBillEntryIds);
        filter.and("costaccount", "=", getContext().getCostAccountId());
        filter.and("period", "=", getContext().getPeriodId());
        filter.and("bookdate", ">=", getContext().getPeriodStartDate());
        filter.and("bookdate", "<=", getContext().getPeriodEndDate());
        filter.and("calorg", "=", getContext().getOrgId());
        // 只取核算单据类型为IN的记录
        filter.and("calbilltype", "=", "IN");
        // 排除数据类型为A的记录
        filter.and("datatype", "!=", 'A');

        StringBuilder selectField = new StringBuilder();
        // 源头单据行id用于关联，单号用于报错描述
        selectField.append("entry.bizbillentryid as srcbillentryid,billno crbillno");
        for (String key : checkKeys) {
            selectField.append(",").append(getCostRecordSelectField(key)).append(" as cr_").append(key);
        }
        return QueryServiceHelper.queryDataSet(getAlgoKey("getCalCostRecordDs"),
            "cal_costrecord_subentity", selectField.toString(), filter.toArray(), null);
    }

    /**
     * 核算成本记录表的维度字段名有时候和维度名并不一样，需要进行处理
     */
    private String getCostRecordSelectField(String key) {
        // Material is compared through its master id and auxpty through entry.assist; other keys
        // map to entry.<key>, for example mversion becomes entry.mversion.
        switch (key) {
            case "material":
                return "entry.material.masterid";
            case "auxpty":
                return "entry.assist";
            default:
                return "entry." + key;
        }
    }

    /**
     * 判断两个值是否实际相等（都为空也算相等，数字值进行长整型转换再判断）
     */
    private boolean isValueEqual(Object val1, Object val2) {
        // Two nulls count as equal, so a dimension that is empty on both sides is not reported.
        if (val1 == null && val2 == null) {
            return true;
        }
        if (val1 == null || val2 == null) {
            return false;
        }
        // Numbers are compared as longs, so Integer 5 equals Long 5 but 1.9 also equals 1, while
        // "5" and 5 fall through to equals and differ.
        if (val1 instanceof Number && val2 instanceof Number) {
            return ((Number)val1).longValue() == ((Number)val2).longValue();
        }
        return val1.equals(val2);
    }

}
