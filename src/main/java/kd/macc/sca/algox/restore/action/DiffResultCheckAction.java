/*
 * Runs the checks that follow a difference allocation calculation and records their outcome in the
 * task record. doExecute runs an actual cost consistency check (diffAllocCheck) and then a data
 * check (diffDataCheck), switching a calc report entry before each and clearing both entries
 * afterwards; a warning from either marks the task record as alert. The data check runs ten named
 * checks of DiffResultCheckTask, either inline with their warning counts summed, or as dispatched
 * tasks that waitTaskExecute polls before failed record entries are counted. The cost check either
 * calls a remote service or compares per-material unit prices from balance tables against a 0.1
 * tolerance. Background parameters read through CadBgParamUtils choose between these paths.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCheckArgs;
import kd.macc.sca.algox.restore.action.task.DiffResultCheckTask;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 计算结果检查步骤的Action实现类
 *
 */
public class DiffResultCheckAction extends AbstractDiffCalcAction {
    private static final Log logger = LogFactory.getLog(DiffResultCheckAction.class);
    /**
     * Parameter key whose value "0" turns the data check off; when unset, "1" is assumed and the
     * check runs.
     */
    private static final String DIFF_DATA_CHECK_KEY = "ScaDiffDataCheck";
    /**
     * Parameter key whose value "1" sends the ten checks as separate tasks; when unset, "0" is
     * assumed and they run inline on this thread.
     */
    private static final String DIFF_CHECK_CONCURRENT_KEY = "ScaDiffCheckConCur";

    @Override
    protected void doExecute() {
        // No check runs and nothing is recorded unless the context is a calculation run.
        if (!this.getContext().isCalc()){return;}
        logger.info("差异分摊计算结果检查--开始");
        long start = System.currentTimeMillis();
        DiffCalcDataArgs dataArgs = this.getContext().getInputArgs();

        // The inventory check entry is switched before the actual cost check and the cost check
        // entry before the data check; both are cleared only after both checks have run.
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id);
        boolean diffAllocWarn = this.diffAllocCheck(dataArgs);

        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.costCheck.id);
        boolean dataCheckWarn = this.diffDataCheck(dataArgs);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.costCheck.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.inventoryCheck.id);

        // Both checks always run before this test, so a warning from the first never skips the
        // second.
        if (dataCheckWarn || diffAllocWarn) {
            this.updateTaskRecordProcess(2,TaskRecordProp.TASK_ALERT);
        }
        logger.info("差异分摊计算结果检查--结束:{}",System.currentTimeMillis()-start);
    }

    /**
     * Copies the values the check tasks need from the calculation input; one instance is shared by
     * all ten inline checks and passed to every sent task.
     */
    private DiffCheckArgs getDiffCheckArgs(DiffCalcDataArgs dataArgs) {
        DiffCheckArgs args = new DiffCheckArgs();
        args.setCostaccountId(dataArgs.getCostaccountId());
        args.setCurrencyId(dataArgs.getCurrencyId());
        args.setEndDate(dataArgs.getEndDate());
        args.setOrgId(dataArgs.getOrgId());
        args.setPeriodId(dataArgs.getPeriodId());
        args.setPrePeriodId(dataArgs.getPrePeriodId());
        args.setStartDate(dataArgs.getStartDate());
        args.setTaskRecordId(dataArgs.getTaskRecordId());
        args.setExtMarkup(dataArgs.isExtMarkup());
        args.setGroupAccountType(dataArgs.getGroupAccountType());
        args.setGroupCalc(dataArgs.isGroupCalc());
        args.setGroupSubCostaccountMap(dataArgs.getGroupSubCostaccountMap());
        return args;
    }

    /**
     * Returns true when warnings remain after the diffResultCheckError setting is applied, and
     * false when the check is turned off or passes.
     */
    private boolean diffDataCheck(DiffCalcDataArgs dataArgs) {
        if ("0".equals(CadBgParamUtils.getCadBgParamForString(DIFF_DATA_CHECK_KEY,"1"))) {
            logger.info("成本计算后检查，不检查数据");
            return false;
        }
        String curItem=ResManager.loadKDString("计算后数据检查","DiffResultCheckAction_5",
                "macc-sca-algox",new Object[0]);
        // Opens a task record entry in the doing state; its id is used at the end to set success
        // or fail, or fail with error text on an exception.
        long itemId = this.getResultManager().getTaskRecorder()
                .saveTaskRecordEntry(curItem,0L, TaskRecordProp.TASKENTRY_DOING);
        int warnSize = 0;
        DiffCheckArgs args = getDiffCheckArgs(dataArgs);
        try {
            //用于标识是否使用并发计算
            if ("1".equals(CadBgParamUtils.getCadBgParamForString(DIFF_CHECK_CONCURRENT_KEY,"0"))) {
                //构造task任务数据
                Map<String,Object> params = Maps.newHashMapWithExpectedSize(10);
                Set<String> taskIds = new HashSet<>(16);
                // Sequence number passed to each send, running from 1 to 10 in the order below.
                int i = 0;
                String preTitle = ResManager.loadKDString("计算后数据检查","DiffResultCheckAction_5",
                        "macc-sca-algox",new Object[0]);
                String className = DiffResultCheckTask.class.getName();
                // One params map is reused for every send, with only its "task" entry replaced
                // before each call.
                params.put("task","downDiffprePeriodAndCurPeriodCheck");
                taskIds.add(sendTask(preTitle + "-downDiffprePeriodAndCurPeriodCheck", args,10, ++i, className, params, null));

                params.put("task","diffInAmtCheck");
                taskIds.add(sendTask(preTitle + "-diffInAmtCheck", args,10, ++i, className, params, null));

                params.put("task","downDiffAllocFactCheck");
                taskIds.add(sendTask(preTitle + "-downDiffAllocFactCheck", args,10, ++i, className, params, null));

                params.put("task","downDiffAllocInCheck");
                taskIds.add(sendTask(preTitle + "-downDiffAllocInCheck", args,10, ++i, className, params, null));

                params.put("task","downDiffCalcCheck");
                taskIds.add(sendTask(preTitle + "-downDiffCalcCheck", args,10, ++i, className, params, null));

                params.put("task","diffPrePeriodAndCurPeriodCheck");
                taskIds.add(sendTask(preTitle + "-diffPrePeriodAndCurPeriodCheck", args,10, ++i, className, params, null));

                params.put("task","diffMergeDataCheck");
                taskIds.add(sendTask(preTitle + "-diffMergeDataCheck", args,10, ++i, className, params, null));

                params.put("task","diffResultActCheck");
                taskIds.add(sendTask(preTitle + "-diffResultActCheck", args,10, ++i, className, params, null));


                params.put("task","diffFactDataCheck");
                taskIds.add(sendTask(preTitle + "-diffFactDataCheck", args,10, ++i, className, params, null));

                params.put("task","diffReportCheck");
                taskIds.add(sendTask(preTitle + "-diffReportCheck", args,10, ++i, className, params, null));

                //任务等待
                waitTaskExecute(preTitle,taskIds);
                // Warnings in concurrent mode are counted by reloading the task record and
                // counting every entry whose substatus is error or fail, rather than by summing
                // task results.
                DynamicObject taskRecordDyn = BusinessDataServiceHelper.loadSingle(this.getContext().getInputArgs().getTaskRecordId(), "sca_taskrecord");
                if (taskRecordDyn != null) {
                    DynamicObjectCollection taskRecordEntrys = taskRecordDyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : taskRecordEntrys) {
                        String taskstatus = entry.getString("substatus");
                        if(TaskRecordProp.TASKENTRY_ERROR.equals(taskstatus)||TaskRecordProp.TASKENTRY_FAIL.equals(taskstatus)){
                            warnSize++;
                        }
                    }
                }
            }else{
                // Inline mode runs the checks in a fixed order on one task object, adding the
                // warning count each returns.
                DiffResultCheckTask task = new DiffResultCheckTask();

                warnSize += task.check(args,"downDiffprePeriodAndCurPeriodCheck");

                warnSize += task.check(args,"diffInAmtCheck");

                warnSize += task.check(args,"downDiffAllocFactCheck");

                warnSize += task.check(args,"downDiffAllocInCheck");

                warnSize += task.check(args,"downDiffCalcCheck");

                warnSize += task.check(args,"diffPrePeriodAndCurPeriodCheck");

                warnSize += task.check(args,"diffMergeDataCheck");

                warnSize += task.check(args,"diffResultActCheck");

                warnSize += task.check(args,"diffFactDataCheck");

                warnSize += task.check(args,"diffReportCheck");
            }
        } catch (Exception ex) {
            // On any exception the entry is marked failed with the error text and the count so far
            // is returned, without the diffResultCheckError setting; if inline the first two
            // checks returned 1 and 0 and the third throws, the result is true.
            logger.info("差异分摊-计算结果检查出现错误:"+ex.getMessage(), ex);
            String errorInfo = wrapExceptionErrorInfo(ex);
            this.getResultManager().getTaskRecorder()
                    .upateTaskRecordDetail(itemId, TaskRecordProp.TASKENTRY_FAIL, -1,
                            ResManager.loadKDString("检查项存在异常。","DiffResultCheckAction_6","macc-sca-algox",new Object[0]),errorInfo,"",false);
            return (warnSize > 0);
        }
        if (warnSize > 0) {
            // With diffResultCheckError unset or "1", warnings stay a failure; any other value
            // resets warnSize to 0, so the entry is marked success and false is returned.
            boolean isError = "1".equals(CadBgParamUtils.getCadBgParamForString("diffResultCheckError","1"));
            if(!isError){
                warnSize = 0;
            }
        }
        this.getResultManager().getTaskRecorder()
                .upateTaskRecordDetail(itemId, warnSize > 0 ? TaskRecordProp.TASKENTRY_FAIL : TaskRecordProp.TASKENTRY_SUCCESS);
        return (warnSize > 0);
    }


    /**
     * Polls sch_task every five seconds until every id in taskIds has a completed status, then
     * throws if any of them has a status other than COMPLETED with a runtime in the last hour;
     * there is no time limit, so it waits until the tasks finish or the thread is interrupted.
     */
    protected void waitTaskExecute(String taskName, Set<String> taskIds) {

        Calendar calendar = Calendar.getInstance();
        // Cutoff one hour before now; at hour 0 the hour becomes -1, which a lenient Calendar
        // rolls back to 23 of the previous day, so the cutoff stays one hour earlier.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);

        logger.info("this-task-is: {} total task size:{},taskID:{}", taskName, taskIds.size(), taskIds);

        // With pgDataQuerySet set to "1", each wait also runs a one-row query on sca_parparam
        // whose result is discarded.
        boolean pgQuery = "1".equals(CadBgParamUtils.getCadBgParamForString("pgDataQuerySet","0"));

        while (true) {
            //查询已完成的任务数量
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection completedTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());

            // Completion is judged by count alone, so the query must return one row per finished
            // id; taskIds is a set, so duplicate ids cannot inflate the expected size.
            if (completedTasks.size() == taskIds.size()) {
                //查询是否有执行失败的任务
                QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
                failTtaskFilter.and("status", "!=", "COMPLETED");
                failTtaskFilter.and("runtime", ">=", calendar.getTime());
                DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
                if (failTasks != null && failTasks.size() > 0) {
                    // A failed task ends the wait with an exception, which diffDataCheck catches
                    // and records as a failed entry.
                    throw new KDBizException(taskName + "task，"
                            + "PartitionTaskService.execute failed。");
                }
                break;
            } else {
                try {

                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    logger.error(e);
                    throw new KDBizException(taskName + "task，"
                            + "PartitionTaskService.execute interrupt。");
                }
                //使用pg数据库查询
                if (pgQuery) {
                    QueryServiceHelper.queryOne("sca_parparam", "id", new QFilter("id", "=", 0L).toArray());
                }
            }
        }
    }


    /**
     * Builds a first line from the cause's message when a cause exists, otherwise from the
     * exception's own localized message or an empty string, then appends the full stack trace; a
     * cause with a null message appends the text "null".
     */
    private String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        String errormsg = ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex
                .getLocalizedMessage()) : ex.getCause().getMessage();
        erroStr.append(errormsg).append('\n');
        erroStr.append(ExceptionUtils.getStackTrace(ex));
        return erroStr.toString();
    }

    /**
     * Returns true when the actual cost check produced a tip; the tip becomes the alert detail and
     * the inventory check entry gets status "7", otherwise the entry gets "4" and the record entry
     * is marked success.
     */
    private boolean diffAllocCheck(DiffCalcDataArgs dataArgs) {
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKACTRESULT.getValue());
        Tuple2<Integer, Long> recorderTuple = this.getResultManager().getTaskRecorder()
                .saveTaskRecordEntryRtEntryId(curItem, DiffReportItemEnum.CHECKACTRESULT.getValue(),
                        TaskRecordProp.TASKENTRY_DOING, null);
        String tip = null;
        try {
            tip = checkByDiffAlloc(dataArgs);
        } catch (Exception ex) {
            // The exception message becomes the tip, so a failing check reads as an alert instead
            // of stopping the calculation.
            tip = StringUtils.isEmpty(ex.getMessage()) ? wrapExceptionErrorInfo(ex) : ex.getMessage();
            logger.error("实际成本对账检查报错", ex);
        }
        // An exception without a message gives its stack trace as the tip, so a failed check is
        // never marked "4" as passed.
        String status = !StringUtils.isEmpty(tip) ? "7" : "4";
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id, status);
        if (!StringUtils.isEmpty(tip)) {
            // The entry is located both by the CHECKACTRESULT value and by the entry id returned
            // when it was saved.
            this.getResultManager().getTaskRecorder()
                    .upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), TaskRecordProp.TASKENTRY_ALERT,
                            recorderTuple.t1,
                            ResManager.loadKDString("详情","DiffResultCheckAction_1","macc-sca-algox",new Object[0]), tip,
                            null, true);
            return true;
        }
        this.getResultManager().getTaskRecorder()
                .upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), TaskRecordProp.TASKENTRY_SUCCESS, recorderTuple.t1,
                        null);
        return false;
    }

    /**
     * Returns an empty string when the check passes and a readable message otherwise;
     * openDiffCheck, defaulting to 1, selects the remote service check, while any other value
     * selects the local unit price comparison.
     */
    private static String checkByDiffAlloc(DiffCalcDataArgs dataArgs) {
        int openDiffCheck = CadBgParamUtils.getCadParamForInt("openDiffCheck",1);
        if (openDiffCheck == 1) {
            Map<String,String> result = (Map<String,String>) DispatchServiceHelper
                    .invokeBizService("fi","cal","DiffActCostIsSameCheckService",
                            "checkActCostIsSame",
                            new Object[]{dataArgs.getCalcReportId(),dataArgs.getOrgId(),
                                    dataArgs.getCostaccountId(),null});
            StringBuilder alterSb = new StringBuilder();
            // Any value of "success" other than the exact string "true" yields the fixed mismatch
            // message.
            if(!"true".equals(result.get("success"))){
                alterSb.append(ResManager.loadKDString("存在单位发出实际成本与单位结存实际成本不一致。",
                        "DiffResultCheckAction_7","macc-sca-algox",new Object[0]));
            }
            return alterSb.toString();
        } else{
            // The service's answer picks the cal_bal table and its field list when true, and
            // cal_balance otherwise.
            boolean isNewPeriodBal = (boolean)DispatchServiceHelper.invokeBizService("fi",
                    "cal","CalBalanceService","isNewPeriodBal",null);
            DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(dataArgs.getPeriodId(), "bd_period");
            // Encodes the period for comparison with the balance columns: period 7 of year Y gives
            // Y*100+7, so periods sort correctly while period numbers stay below 100.
            int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
            DataSet balSet;
            //数据过滤字段: 成本账簿、期间、账户类型
            QFilter filter = new QFilter("costaccount", "=", dataArgs.getCostaccountId());
            filter.and("period", "<=", periodNum);
            filter.and("endperiod", ">", periodNum);
            filter.and("accounttype","=", "D");
            if (isNewPeriodBal) {
                balSet = QueryServiceHelper
                        .queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc",
                                "cal_bal", getNewBalSelectFields(periodNum), new QFilter[]{filter}, null);
            } else {
                balSet = QueryServiceHelper
                        .queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc",
                                "cal_balance", getBalSelectFields(periodNum), new QFilter[]{filter}, null);
            }
            // Sums the eight quantity and amount columns per calculation range and material, so
            // rows from several periods merge into one line.
            GroupbyDataSet groupbyDataSet = balSet.groupBy(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname"});
            groupbyDataSet.sum("periodbeginqty");
            groupbyDataSet.sum("periodbeginamount");
            groupbyDataSet.sum("periodinqty");
            groupbyDataSet.sum("periodinamount");
            groupbyDataSet.sum("periodoutqty");
            groupbyDataSet.sum("periodoutamount");
            groupbyDataSet.sum("periodendqty");
            groupbyDataSet.sum("periodendamount");
            // Divisors of zero give a price of 0; for example opening 10 units for 100 plus 10
            // received for 120 gives an in price of 11, 5 issued for 60 gives an out price of 12,
            // and 15 on hand for 160 gives an end price of about 10.667.
            balSet = groupbyDataSet.finish().select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname",
                    "case when periodbeginqty + periodinqty != 0 then (periodbeginamount + periodinamount)/(periodbeginqty + periodinqty) else 0 end as inprice",   //入库实际单价
                    "case when periodoutqty != 0 then periodoutamount/periodoutqty else 0 end as outprice",   //发出实际单价
                    "case when periodendqty != 0 then periodendamount/periodendqty else 0 end as endprice"});   //结存实际单价
            //过滤入库实际单价 != 0，且发出实际单价或结存实际单价不等于0
            balSet = balSet.filter(" inprice <> 0 and (outprice <> 0 or endprice <> 0)");
            // A difference is computed only where the compared price is non-zero; in the example,
            // outPriceDiff is 11 - 12 = -1 and endPriceDiff is 11 - 10.667 = 0.333.
            balSet = balSet.select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname",
                    "case when outprice <> 0 then inprice - outprice else 0 end as outPriceDiff",   //入库实际单价 != 0，当 发出实际单价 != 0时，入库-发出实际单价
                    "case when endprice <> 0 then inprice - endprice else 0 end as endPriceDiff"});   //当 结存实际单价 != 0时，入库-结存实际单价
            //过滤单价差异值
            balSet = balSet.filter(" outPriceDiff > 0.1 or endPriceDiff > 0.1 or outPriceDiff < -0.1 or endPriceDiff < -0.1");
            StringBuilder alterSb = new StringBuilder();
            Map<String, StringBuilder> messages = new HashMap<>(16);
            for (Row row : balSet) {
                BigDecimal diffPrice = BigDecimal.ZERO;
                // Reports whichever difference has the larger absolute value, rounded half-up to
                // the amount precision, with ties going to endPriceDiff; the example reports -1 at
                // two digits as -1.00.
                if (row.getBigDecimal("outPriceDiff").abs().compareTo(row.getBigDecimal("endPriceDiff").abs()) > 0) {
                    diffPrice = row.getBigDecimal("outPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);   //发出实际-入库实际单价大于 结存实际-入库实际单价
                } else {
                    diffPrice = row.getBigDecimal("endPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
                }

                String calrangenum = row.getString("calrangenum");
                String calrangename = row.getString("calrangename");
                String materialnum = row.getString("materialnum");
                String materialname = row.getString("materialname");
                // Messages are keyed by calculation range number: the first material row of a range
                // starts its message and later rows of the same range are appended to it. HashMap
                // order decides the order of the joined text.
                StringBuilder message = messages.get(calrangenum);
                if (message == null) {
                    message = new StringBuilder();
                    message.append(String.format(ResManager.loadKDString("核算范围【%1$s/%2$s】—>物料:【%3$s/%4$s】价格差异：%5$s",
                            "DiffResultCheckAction_8","macc-sca-algox",new Object[0]),
                            calrangenum, calrangename, materialnum, materialname, diffPrice));
                    messages.put(calrangenum, message);
                } else {
                    message.append(String.format(ResManager.loadKDString("，物料:【%1$s/%2$s】价格差异：%3$s",
                            "DiffResultCheckAction_9","macc-sca-algox",new Object[0]), materialnum, materialname, diffPrice));
                }
            }
            // The data set is closed after iteration and before the messages are joined.
            balSet.close();
            // Each range's message ends with a full stop; with no rows the result is empty, which
            // diffAllocCheck treats as a pass.
            for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
                alterSb = alterSb.append(message.getValue()).append('。');
            }
            return alterSb.toString();
        }
    }

    /**
     * For a row of the checked period, the opening, received and issued figures come from its own
     * columns; for a row from an earlier period, its period end quantity and amount become the
     * opening balance and received and issued are zero. Amounts are standard cost plus cost
     * difference.
     */
    private static String getBalSelectFields(int periodNum) {
        return "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
                + "case when period = " + periodNum + " then periodbeginqty else periodendqty  end as periodbeginqty,"
                + "case when period = " + periodNum + " then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount,"
                + "case when period = " + periodNum + " then periodinqty else 0 end as periodinqty,"
                + "case when period = " + periodNum + " then periodinstandardcost + periodincostdiff else 0 end as periodinamount,"
                + "case when period = " + periodNum + " then periodissueqty else 0 end as periodoutqty,"
                + "case when period = " + periodNum + " then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount,"
                + "periodendqty as periodendqty," + "periodendstandardcost + periodendcostdiff as periodendamount";
    }

    /**
     * Maps the newer balance table the same way: the base columns hold the opening, the _in and
     * _out columns hold received and issued, and the _bal columns hold the period end and serve as
     * the opening for rows from earlier periods.
     */
    private static String getNewBalSelectFields(int periodNum) {
        return "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,"
                + "case when period = " + periodNum + " then baseqty else baseqty_bal  end as periodbeginqty,"
                + "case when period = " + periodNum + " then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount,"
                + "case when period = " + periodNum + " then baseqty_in else 0 end as periodinqty,"
                + "case when period = " + periodNum + " then standardcost_in + costdiff_in else 0 end as periodinamount,"
                + "case when period = " + periodNum + " then baseqty_out else 0 end as periodoutqty,"
                + "case when period = " + periodNum + " then standardcost_out + costdiff_out else 0 end as periodoutamount,"
                + "baseqty_bal as periodendqty," + "standardcost_bal + costdiff_bal as periodendamount";
    }

}
