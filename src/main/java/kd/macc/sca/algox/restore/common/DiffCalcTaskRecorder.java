package kd.macc.sca.algox.restore.common;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;

/**
 * Writes the entries of the run's sca_taskrecord. An entry keeps its item value as item code, so
 * it is found again by its entry id or by that item value.
 */
public class DiffCalcTaskRecorder {

    private final Long taskRecordId;

    public DiffCalcTaskRecorder(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    /**
     * Adds an entry and returns its id.
     */
    public long saveTaskRecordEntry(String itemName, long itemValue, String status) {
        return saveTaskRecordEntryRtEntryId(itemName, itemValue, status, null).t2;
    }

    /**
     * Adds an entry and returns its seq and id.
     */
    public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String itemName, long itemValue, String status, String detail) {
        int seq = FactCostReductTaskHelper.saveTaskRecordEntry(taskRecordId, String.valueOf(itemValue), itemName, status, detail);
        return new Tuple2<>(seq, findEntry(-1L, seq).getLong("id"));
    }

    public void upateTaskRecordDetail(long key, String status) {
        upateTaskRecordDetail(key, status, -1, null);
    }

    /**
     * Sets the status and, when given, the detail of the entry: found by seq when one is given,
     * else by entry id or item value.
     */
    public void upateTaskRecordDetail(long key, String status, int seq, String detail) {
        DynamicObject entry = findEntry(key, seq);
        if (entry != null) {
            FactCostReductTaskHelper.upateTaskRecordEntry(taskRecordId, entry.getString(TaskRecordProp.SBUPARAM),
                    entry.getInt(TaskRecordProp.SEQ), status, detail);
        }
    }

    /**
     * As the 4-argument form, the detail headed by its title.
     */
    public void upateTaskRecordDetail(long key, String status, int seq, String title, String detail, String detailConfig,
                                      boolean showDetail) {
        upateTaskRecordDetail(key, status, seq, title == null ? detail : title + "\n" + detail);
    }

    public void updateTaskRecordProcess(int progress, String status) {
        FactCostReductTaskHelper.upateTaskRecord(taskRecordId, progress, status);
    }

    private DynamicObject findEntry(long key, int seq) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        DynamicObject found = null;
        for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
            if (seq > 0 ? entry.getInt(TaskRecordProp.SEQ) == seq
                    : entry.getLong("id") == key || String.valueOf(key).equals(entry.getString(TaskRecordProp.SBUPARAM))) {
                found = entry;
            }
        }
        return found;
    }
}
