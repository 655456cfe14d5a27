package kd.macc.sca.algox.restore.common;

import java.util.Date;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;

/**
 * Writes the entries of one sca_taskrecord. An entry keeps its item value in subparam, so it is
 * found again either by its entry id or by that item value. Tasks of one run write entries from
 * several threads, so every read-modify-save holds one lock.
 */
public class DiffCalcTaskRecorder {

    private static final String ENTITY = "sca_taskrecord";
    private static final Object LOCK = new Object();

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
        synchronized (LOCK) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
            DynamicObjectCollection entries = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
            DynamicObject entry = entries.addNew();
            int seq = entries.size();
            entry.set(TaskRecordProp.SEQ, seq);
            entry.set(TaskRecordProp.SUBNAME, itemName);
            entry.set(TaskRecordProp.SUBSTARTTIME, new Date());
            entry.set(TaskRecordProp.SUBSTATUS, status);
            entry.set(TaskRecordProp.SBUPARAM, String.valueOf(itemValue));
            entry.set(TaskRecordProp.DETAIL, detail);
            SaveServiceHelper.save(new DynamicObject[]{record});
            return new Tuple2<>(seq, entry.getLong("id"));
        }
    }

    public void upateTaskRecordDetail(long key, String status) {
        upateTaskRecordDetail(key, status, -1, null, null, null, false);
    }

    public void upateTaskRecordDetail(long key, String status, int seq, String detail) {
        upateTaskRecordDetail(key, status, seq, null, detail, null, false);
    }

    /**
     * Sets the status of the entry (found by seq when given, else by id or item value) and its end
     * time. The title goes to remark, the text to detail, the config to detailconfig; with append the
     * text is added to what the entry holds.
     */
    public void upateTaskRecordDetail(long key, String status, int seq, String title, String detail, String detailConfig, boolean append) {
        synchronized (LOCK) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
            DynamicObject entry = null;
            for (DynamicObject row : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
                if (seq > 0 ? row.getInt(TaskRecordProp.SEQ) == seq
                        : row.getLong("id") == key || String.valueOf(key).equals(row.getString(TaskRecordProp.SBUPARAM))) {
                    entry = row;
                }
            }
            if (entry == null) {
                return;
            }
            entry.set(TaskRecordProp.SUBSTATUS, status);
            Date start = (Date) entry.get(TaskRecordProp.SUBSTARTTIME);
            if (start != null) {
                entry.set(TaskRecordProp.SUBTIME, (System.currentTimeMillis() - start.getTime()) / 1000);
            }
            if (title != null) {
                entry.set(TaskRecordProp.REMARK, title);
            }
            if (detail != null) {
                String old = entry.getString(TaskRecordProp.DETAIL);
                entry.set(TaskRecordProp.DETAIL, append && old != null && !old.isEmpty() ? old + "\n" + detail : detail);
            }
            if (detailConfig != null) {
                entry.set(TaskRecordProp.DETAILCONFIG, detailConfig);
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * Adds progress (at most 100 in all) and sets the task status.
     */
    public void updateTaskRecordProcess(int progress, String status) {
        synchronized (LOCK) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
            record.set(TaskRecordProp.PROGRESS, Math.min(100, record.getInt(TaskRecordProp.PROGRESS) + progress));
            record.set(TaskRecordProp.STATUS, status);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
