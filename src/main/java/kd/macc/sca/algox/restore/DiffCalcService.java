/*
 * Runs one difference allocation for an org, cost account and period. It fills in the derived
 * arguments and saves a running task record and a calc report. It then runs four actions in
 * sequence on a shared context. The calc report id is set on RestoreCalcReportHelper for the
 * actions and cleared afterwards whatever the outcome. A runtime failure marks the task record
 * failed and is rethrown; on success the record reaches progress 100, and an alert status set
 * earlier is kept.
 */
package kd.macc.sca.algox.restore;

import java.util.Date;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.restore.action.AbstractDiffCalcAction;
import kd.macc.sca.algox.restore.action.DiffCalcAction;
import kd.macc.sca.algox.restore.action.DiffCalcResultAction;
import kd.macc.sca.algox.restore.action.DiffMaterialLvlCalcAction;
import kd.macc.sca.algox.restore.action.DiffResultCheckAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

/**
 * 差异分摊: runs the difference allocation of an org, cost account and period. It completes the
 * arguments, opens the task record and the calc report, and runs the actions in order on one
 * context. Returns the task record id.
 */
public class DiffCalcService {

    private static final Log logger = LogFactory.getLog(DiffCalcService.class);

    public Long diffCalc(DiffCalcDataArgs args) {
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(args.getPeriodId());
        args.setStartDate(dates[0]);
        args.setEndDate(dates[1]);
        // A period with no predecessor gets a pre-period id of 0 rather than null.
        Long prePeriodId = PeriodHelper.getPrePeriodId(args.getPeriodId());
        args.setPrePeriodId(prePeriodId == null ? 0L : prePeriodId);
        // 账簿本位币及其金额精度
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "currency,currency.amtprecision amtprecision",
                new QFilter("id", "=", args.getCostaccountId()).toArray());
        // When the account is not found or has no currency, the currency and precision stay as the
        // args already hold them.
        if (account != null && account.getLong("currency") != 0L) {
            args.setCurrencyId(account.getLong("currency"));
            args.setAmtPrecision(account.getInt("amtprecision"));
        }
        Tuple2<Boolean, String> accountType = GroupCostHelper.getGroupCostaccountType(args.getCostaccountId());
        args.setExtMarkup(accountType.t1);
        args.setGroupAccountType(accountType.t2);
        // Both bills are saved before any action runs, so their ids are available to the actions
        // and to the failure handling.
        args.setTaskRecordId(newBill("sca_taskrecord", args));
        args.setCalcReportId(newBill("sca_calcreport", args));

        DiffCalcContext context = new DiffCalcContext();
        context.setInputArgs(args);
        context.setCalc(true);
        // Run settings with their defaults: both sizes default to 1000. Each of the three flags is
        // on only when its parameter is "1", and diffAllocDealUAlloc defaults to on.
        context.setBatchExecuteSize(CadBgParamUtils.getCadParamForInt("diffCalcBatchSize", 1000));
        context.setDiffAllocMatQuSize(CadBgParamUtils.getCadParamForInt("diffAllocMatQuSize", 1000));
        context.setDiffCostadjBatch("1".equals(CadBgParamUtils.getCadBgParamForString("diffCostadjBatch", "0")));
        context.setDiffAllocDealUAlloc("1".equals(CadBgParamUtils.getCadBgParamForString("diffAllocDealUAlloc", "1")));
        context.setDiffAllocSaveCadjId("1".equals(CadBgParamUtils.getCadBgParamForString("diffAllocSaveCadjId", "0")));

        // The actions run in this order, and each receives the same context object before it
        // executes.
        AbstractDiffCalcAction[] actions = {new DiffMaterialLvlCalcAction(), new DiffCalcAction(), new DiffCalcResultAction(),
                new DiffResultCheckAction()};
        RestoreCalcReportHelper.setCurReportId(args.getCalcReportId());
        // Only runtime exceptions are caught. The task record gets the error, progress 0 and
        // failed status before the exception is passed on to the caller.
        try {
            for (AbstractDiffCalcAction action : actions) {
                action.setContext(context);
                action.execute();
            }
        } catch (RuntimeException e) {
            logger.error("差异分摊失败", e);
            FactCostReductTaskHelper.writeErroToTaskRecordEntry(args.getTaskRecordId(), e);
            FactCostReductTaskHelper.upateTaskRecord(args.getTaskRecordId(), 0, TaskRecordProp.TASKENTRY_FAIL);
            throw e;
        } finally {
            RestoreCalcReportHelper.setCurReportId(null);
        }
        // 预警("5")保持，否则完成
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter("id", "=", args.getTaskRecordId()).toArray());
        // The status is read back from the saved record, since the actions write to that record
        // themselves.
        String status = TaskRecordProp.TASK_ALERT.equals(record.getString("status")) ? TaskRecordProp.TASK_ALERT
                : TaskRecordProp.TASKENTRY_SUCCESS;
        FactCostReductTaskHelper.upateTaskRecord(args.getTaskRecordId(), 100, status, false);
        return args.getTaskRecordId();
    }

    /**
     * A new task record (running) or calc report of the run.
     */
    private static Long newBill(String entity, DiffCalcDataArgs args) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        if ("sca_taskrecord".equals(entity)) {
            bill.set(TaskRecordProp.TASKNAME, ResManager.loadKDString("差异分摊", "DiffCalcService_0", "macc-sca-algox"));
            bill.set(TaskRecordProp.STARTTIME, new Date());
            bill.set(TaskRecordProp.STATUS, TaskRecordProp.TASKENTRY_DOING);
            bill.set(TaskRecordProp.PROGRESS, 0);
        } else {
            bill.set("org", args.getOrgId());
            bill.set("costaccount", args.getCostaccountId());
            bill.set("period", args.getPeriodId());
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }
}
