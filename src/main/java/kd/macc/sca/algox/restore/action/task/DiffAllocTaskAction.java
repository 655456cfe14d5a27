/*
 * Runs one parallel batch of difference allocation as a scheduled task. execute reads a JSON
 * parameter, taken either inline from "param" or from sca_parparam by the id in "paramId". It
 * refuses to run unless the linked sca_taskrecord is in the doing status. It then rebuilds a
 * DiffCalcContext from the parameter and hands the batch's materials to
 * DiffCalcAction.diffallocDeal. On a retry, clearData first removes the purchase allocation rows
 * and sub difference result entries for the same org, cost account, period and materials, and
 * getInStringFromSet2 turns id chunks into SQL IN lists for those deletes.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.TaskMonitorHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.restore.action.DiffCalcAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

public class DiffAllocTaskAction extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DiffAllocTaskAction.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        // 1.获取入参
        DiffAllocParam originParam = null;
        // A stored parameter wins: when "paramId" is present the inline "param" is ignored, and if
        // no sca_parparam row matches, json stays null. Any failure while reading or parsing is
        // rethrown as KDBizException carrying only the original message, without the cause.
        try {
            String json = null;
            if (paramMap.containsKey("paramId")) {
                Long paramId = (Long)paramMap.get("paramId");
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam",
                    "type,param_tag", new QFilter("id", "=", paramId).toArray());
                if (!dyns.isEmpty()) {
                    json = dyns.get(0).getString("param_tag");
                }
            } else {
                json = (String)paramMap.get("param");
            }
            originParam = JSON.parseObject(json, DiffAllocParam.class);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        // 2.任务状态检查
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
            new QFilter("id", "=", originParam.getArgs().getTaskRecordId()).toArray());
        // A missing task record does not stop the run; only a found record whose status differs
        // from TASKENTRY_DOING aborts it.
        if (taskRecord != null && !TaskRecordProp.TASKENTRY_DOING.equals(taskRecord.getString("status"))) {
            logger.error("差异分摊-任务状态不为运行中{}", taskRecord.getString("status"));
            throw new KDBizException(
                ResManager.loadKDString("当前任务已中止，取消执行。", "DiffAllocTaskAction_0", "macc-sca-algox", new Object[0]));
        }

        // 3.执行业务
        try {
            // 恢复分摊上下文
            DiffCalcAction action = new DiffCalcAction();
            // The context is rebuilt only from fields carried in the parameter; anything the
            // parameter does not set keeps the new context's own defaults.
            DiffCalcContext context = new DiffCalcContext();
            context.setInputArgs(originParam.getArgs());
            context.setBatchExecuteSize(originParam.getBatchExecuteSize());
            // 汇总计算结果map 成本对象id 计算结果id
            context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
            // 标准汇总分摊 原汇总维度、替换汇总维度
            context.setDiffProAllocStdMap(originParam.getDiffProAllocStdMap());
            context.setDiffMatLvlDim(originParam.getDiffMatLvlDim());
            // 差异计算每批物料分摊合格品数量阀值
            context.setDiffAllocMatQuSize(originParam.getDiffAllocMatQuSize());
            context.setDiffCostadjBatch(originParam.isDiffCostadjBatch());
            context.setDiffAllocDealUAlloc(originParam.isDiffAllocDealUAlloc());
            context.setDiffAllocSaveCadjId(originParam.isDiffAllocSaveCadjId());
            // Each material dimension arrives as a string and is parsed back into a
            // MaterialCodeDto, keeping the parameter's order.
            List<MaterialCodeDto> curCalMats = new ArrayList<MaterialCodeDto>(10);
            for (String matDim : originParam.getCurCalMats()) {
                curCalMats.add(DiffCalcHelper.getDiffMaterialDtoFromString(matDim));
            }
            action.setContext(context);
            // 非首次重试则删除数据
            if (TaskMonitorHelper.isTaskRetry()) {
                // Clearing runs before diffallocDeal, so the deletion cannot remove rows produced
                // by this run.
                clearData(curCalMats, context);
            }
            action.diffallocDeal(originParam.getLevel(), originParam.getArgs(), curCalMats, originParam.getMsgHander(),
                    originParam.getBatchNo(), true);
        } catch (Throwable e) {
            logger.error("差异分摊-差异分配并行任务异常", e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Deletes what an earlier attempt for these materials may have left: sca_purchdiffalloc rows
     * through DeleteServiceHelper, then t_sca_subdiffresultentry rows through raw SQL. Both
     * lookups filter by org, cost account, period and material id. When the context has other
     * material dimensions, both are also joined against the batch's dimension dataset using
     * getDiffMatLvlDim, so only the material-dimension combinations of this batch are hit.
     */
    public void clearData(List<MaterialCodeDto> curCalMats, DiffCalcContext context) {
        DiffCalcDataArgs args = context.getInputArgs();
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        DataSet dimMatDs = null;
        DataSet matDimCopyDs = null;
        // The dimension dataset is copied because two separate queries are joined against it; the
        // original serves the allocation query, the copy the result query.
        if (context.isContainsMaterialOtherDim()) {
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
            matDimCopyDs = dimMatDs.copy();
        }

        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("material", "in", curCalMatIds);

        DataSet curPurAllocDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getSubMatUnAbsorbDiff",
            "sca_purchdiffalloc",
            "id,becostobject.material product,material,version mversion,auxpty,configuredcode,tracknumber,project,lot,wbs,keycol,keycolid",
            qFilter.toArray(), null);
        if (context.isContainsMaterialOtherDim() && dimMatDs != null) {
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs, context.getDiffMatLvlDim());
        }
        Set<Long> curPurAllocIds = Sets.newHashSetWithExpectedSize(16);
        Iterator<Row> iterator = curPurAllocDs.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            curPurAllocIds.add(row.getLong("id"));
        }
        curPurAllocDs.close();

        // Rows are removed through the ORM delete service by id, so only the ids collected above
        // are affected.
        DeleteServiceHelper.delete("sca_purchdiffalloc", new QFilter[] {new QFilter("id", "in", curPurAllocIds)});

        qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("entryentity2.material2", "in", curCalMatIds);
        // Only result entries whose type2 is "5" are cleared here; entries of other types under
        // the same headers stay.
        qFilter.and("entryentity2.type2", "=", "5");
        DataSet resultEntryDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getDiffResult",
            "sca_diffcalcresult",
            "id,entryentity2.id entryid,entryentity2.material2 material,entryentity2.auxpty2 auxpty,entryentity2.matversion2 mversion,entryentity2.configuredcode2 configuredcode,"
                + "entryentity2.tracknumber2 tracknumber,entryentity2.project2 project,entryentity2.lot2 lot,entryentity2.wbs2 wbs,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid",
            qFilter.toArray(), null);
        if (context.isContainsMaterialOtherDim() && matDimCopyDs != null) {
            resultEntryDs = DiffCalcHelper.joinDimMatDsToFilterDs(resultEntryDs, matDimCopyDs, context.getDiffMatLvlDim());
        }
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(16);
        iterator = resultEntryDs.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            entryIds.add(row.getLong("entryid"));
        }
        resultEntryDs.close();

        // Deletion runs against the cal route inside a sharding hint on t_sca_diffcalcresult for
        // this period and org, so the raw SQL is routed by those two values.
        DBRoute dbRoute = new DBRoute("cal");
        // 特征场景切分
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
            new HintCondition("fperiodid", "=", args.getPeriodId()),
            new HintCondition("forgid", "=", args.getOrgId()))) {
            // Ids go out in chunks of at most 2000 per statement; 4500 ids give chunks of 2000,
            // 2000 and 500, i.e. three deletes. With no ids, partition yields no chunks, so
            // getInStringFromSet2 is never reached with an empty list.
            List<List<Long>> allList = Lists.partition(Lists.newArrayList(entryIds), 2000);
            for (List<Long> list : allList) {
                String deleteSql = "delete from t_sca_subdiffresultentry where fentryid in "
                    + getInStringFromSet2(list);
                DB.execute(dbRoute, deleteSql);
            }
        }

    }

    /**
     * Builds a parenthesised, comma separated list padded with a space on each side, ready to
     * follow "in" in SQL; for example [10, 20] gives " (10,20) ". Returns null for a null or empty
     * list, so callers must not concatenate its result into a statement in that case.
     */
    public static String getInStringFromSet2(List<Long> list) {
        if (list == null || list.size() == 0) {
            return null;
        } else {
            StringBuilder in = new StringBuilder();
            in.append(" (");
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                in.append(iter.next().toString());
                if (iter.hasNext()) {
                    in.append(",");
                }
            }
            in.append(") ");
            return in.toString();
        }
    }

}
