package kd.macc.sca.algox.restore.common;

/**
 * Where an action of the difference allocation run reports to: the task record of the run.
 */
public class DiffCalcResultManager {

    private final DiffCalcTaskRecorder taskRecorder;

    public DiffCalcResultManager(Long taskRecordId) {
        this.taskRecorder = new DiffCalcTaskRecorder(taskRecordId);
    }

    public DiffCalcTaskRecorder getTaskRecorder() {
        return taskRecorder;
    }
}
