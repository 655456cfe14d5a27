/*
 * Runs one parallel batch that builds difference calculation result bills as a scheduled task.
 * execute loads the JSON parameter, inline or from sca_parparam, and aborts unless the
 * sca_taskrecord is in the doing status. It restores a DiffCalcContext with the batch size and the
 * cost object to result id map. It then calls DiffCalcResultAction.calResultDeal with the batch's
 * material ids, cost object ids and batch index. When the task is a retry, clearData first deletes
 * the result entries of those cost objects.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.helper.TaskMonitorHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.restore.action.DiffCalcResultAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

public class DiffCalcResultTaskAction extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DiffCalcResultTaskAction.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        // 1.获取入参
        DiffCalcResultParam originParam = null;
        // With "paramId" present, the stored param_tag is parsed and "param" is ignored. Parse
        // failures become a KDBizException holding only the message.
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
            originParam = JSON.parseObject(json, DiffCalcResultParam.class);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        // 2.任务状态检查
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
            new QFilter("id", "=", originParam.getArgs().getTaskRecordId()).toArray());
        // Only a found record in a status other than TASKENTRY_DOING stops the run; no record at
        // all lets it continue.
        if (taskRecord != null && !TaskRecordProp.TASKENTRY_DOING.equals(taskRecord.getString("status"))) {
            logger.error("差异分摊-任务状态不为运行中{}", taskRecord.getString("status"));
            throw new KDBizException(ResManager.loadKDString("当前任务已中止，取消执行。", "DiffCalcResultTaskAction_0",
                "macc-sca-algox", new Object[0]));
        }

        // 3.执行业务
        try {
            // 恢复上下文
            DiffCalcResultAction action = new DiffCalcResultAction();
            DiffCalcContext context = new DiffCalcContext();
            context.setInputArgs(originParam.getArgs());
            context.setBatchExecuteSize(originParam.getBatchExecuteSize());
            // 汇总计算结果map 成本对象id 计算结果id
            context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
            action.setContext(context);
            // 非首次重试则删除数据
            if (TaskMonitorHelper.isTaskRetry()) {
                // Clearing happens before calResultDeal, so the deletion cannot touch entries this
                // run produces.
                clearData(originParam);
            }
            action.calResultDeal(originParam.getArgs(), originParam.getCurCalMatIds(), originParam.getCostobjectIds(),
                originParam.getMsgHander(), originParam.getBatchIndex());
        } catch (Throwable e) {
            logger.error("差异分摊-生成计算结果单并行任务异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Deletes the result entries held under the given cost objects for this org, cost account and
     * period. The ids of the existing entryentity1 rows are collected first (a header without them
     * gives none), then the rows are deleted by fentryid from three tables.
     */
    public void clearData(DiffCalcResultParam originParam) {
        DiffCalcDataArgs args = originParam.getArgs();
        List<Long> costobjetIds = originParam.getCostobjectIds();
        QFilter qFilter = new QFilter("org", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostaccountId());
        qFilter.and("period", "=", args.getPeriodId());
        qFilter.and("costobject", "in", costobjetIds);
        qFilter.and(QFilter.of("entryentity1.id is not null"));
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(16);
        // try-with-resources closes the dataset even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getPreDiffResult",
            "sca_diffcalcresult", "id,entryentity1.id entryid", qFilter.toArray(), null)) {
            Iterator<Row> itr = ds.iterator();
            while (itr.hasNext()) {
                Row row = itr.next();
                entryIdSet.add(row.getLong("entryid"));
            }
        }
        // The size check keeps getInStringFromSet2 from being called with an empty list, for which
        // it returns null.
        if (entryIdSet.size() > 0) {
            DBRoute dbRoute = new DBRoute("cal");
            // 特征场景切分
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                new HintCondition("fperiodid", "=", args.getPeriodId()),
                new HintCondition("forgid", "=", args.getOrgId()))) {
                // Each chunk of up to 2000 entry ids is removed from all three tables before the
                // next chunk, with the same IN list rebuilt for each statement; 2500 ids mean two
                // chunks and six statements.
                List<List<Long>> allList = Lists.partition(Lists.newArrayList(entryIdSet), 2000);
                for (List<Long> list : allList) {
                    String deleteSql = "delete from t_sca_comdiffresultentry where fentryid in "
                        + getInStringFromSet2(list);
                    DB.execute(dbRoute, deleteSql);
                    deleteSql = "delete from t_sca_comdiffresultentry_v where fentryid in "
                        + getInStringFromSet2(list);
                    DB.execute(dbRoute, deleteSql);
                    deleteSql = "delete from t_sca_comdiffressubentry where fentryid in "
                        + getInStringFromSet2(list);
                    DB.execute(dbRoute, deleteSql);
                }
            }
        }
    }

    /**
     * Produces " (id1,id2,...) " with a leading and trailing space; for example [7] gives " (7) ".
     * Returns null for a null or empty list.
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
