package kd.macc.sca.algox.restore.action;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.TaskDispatcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcResultManager;
import kd.macc.sca.algox.utils.DataSetXLogUtil;

/**
 * Base of the actions of the difference allocation run. An action runs on the context the run
 * shares; it reports to the run's task record and may hand batches to scheduled tasks.
 */
public abstract class AbstractDiffCalcAction {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * sch_task states of a task that has ended, failed ones included.
     */
    protected static final List<String> completedTaskStatus = Arrays.asList("COMPLETED", "FAILED");

    private DiffCalcContext context;

    private DiffCalcResultManager resultManager;

    public void execute() {
        doExecute();
    }

    protected abstract void doExecute();

    public DiffCalcContext getContext() {
        return context;
    }

    public void setContext(DiffCalcContext context) {
        this.context = context;
    }

    protected DiffCalcResultManager getResultManager() {
        if (resultManager == null) {
            resultManager = new DiffCalcResultManager(context.getInputArgs().getTaskRecordId());
        }
        return resultManager;
    }

    protected void updateTaskRecordProcess(int progress, String status) {
        getResultManager().getTaskRecorder().updateTaskRecordProcess(progress, status);
    }

    /**
     * Logs the rows of the debug column value; a copy is logged, the data set stays unread.
     */
    protected void logDataSet(DataSet ds, String title, DebugInfoMsgHandler msgHander) {
        String debugColValue = context.getInputArgs().getDebugColValue();
        if (ds == null || debugColValue == null || debugColValue.isEmpty()) {
            return;
        }
        DataSetXLogUtil.logDataSet(ds.copy(), context.getInputArgs().getDebugColName(), debugColValue, title, msgHander);
    }

    protected DataSetX logDataSetX(DataSetX dsx, String title, DebugInfoMsgHandler msgHander) {
        return DataSetXLogUtil.logDataSetX(dsx, context.getInputArgs().getDebugColName(),
                context.getInputArgs().getDebugColValue(), title, msgHander);
    }

    /**
     * Sends one scheduled task of the given class. Its params are copied now (callers reuse their
     * map), with the arguments as JSON under "param". Returns the sch_task id.
     */
    protected String sendTask(String taskName, Object args, int taskCount, int taskIndex, String className,
                              Map<String, Object> params, Object callback) {
        Map<String, Object> taskParams = new HashMap<>(params == null ? new HashMap<>(0) : params);
        if (args != null) {
            taskParams.put("param", JSON.toJSONString(args));
        }
        logger.info("差异分摊-发送任务{}({}/{})", taskName, taskIndex, taskCount);
        return TaskDispatcher.dispatch(taskName, className, taskParams);
    }

    /**
     * Waits until every task has ended; a task that did not complete fails the step.
     */
    protected void waitTaskExecute(String taskName, Set<String> taskIds) {
        waitTasks(taskName, taskIds);
    }

    /**
     * Waits, reading sch_task, until every task has ended; a task that did not complete fails the step.
     */
    public static void waitTasks(String taskName, Set<String> taskIds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        Set<String> ids = new HashSet<>(taskIds);
        while (true) {
            QFilter completedFilter = new QFilter("id", "in", ids);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection completedTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            if (completedTasks.size() == ids.size()) {
                QFilter failFilter = new QFilter("id", "in", ids);
                failFilter.and("status", "!=", "COMPLETED");
                failFilter.and("runtime", ">=", calendar.getTime());
                if (!QueryServiceHelper.query("sch_task", "id", failFilter.toArray()).isEmpty()) {
                    throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
                }
                return;
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(taskName + "task，PartitionTaskService.execute interrupt。");
            }
        }
    }
}
