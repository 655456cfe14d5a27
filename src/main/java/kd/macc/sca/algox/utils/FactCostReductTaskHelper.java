package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;

/**
 * Writes a run (cost recovery, difference allocation) into its sca_taskrecord: the task status and
 * progress, and one entry per step. An entry keeps its item code in subparam and is found again by item code and seq.
 * Without a task record id nothing is written.
 */
public class FactCostReductTaskHelper {

	private static final String ENTITY = "sca_taskrecord";

	private static final Object LOCK = new Object();

	/**
	 * Adds an entry and returns its seq.
	 */
	public static int saveTaskRecordEntry(Long taskRecordId, String item, String name, String status, String msg) {
		synchronized (LOCK) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
			DynamicObjectCollection entries = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
			DynamicObject entry = entries.addNew();
			int seq = entries.size();
			entry.set(TaskRecordProp.SEQ, seq);
			entry.set(TaskRecordProp.SUBNAME, name);
			entry.set(TaskRecordProp.SUBSTARTTIME, new Date());
			entry.set(TaskRecordProp.SUBSTATUS, status);
			entry.set(TaskRecordProp.SBUPARAM, item);
			entry.set(TaskRecordProp.DETAIL, msg);
			SaveServiceHelper.save(new DynamicObject[] { record });
			return seq;
		}
	}

	/**
	 * Adds the progress (at most 100 in all) and sets the task status.
	 */
	public static void upateTaskRecord(Long taskRecordId, int progress, String status) {
		upateTaskRecord(taskRecordId, progress, status, true);
	}

	/**
	 * With isAdd false the progress is set rather than added.
	 */
	public static void upateTaskRecord(Long taskRecordId, int progress, String status, boolean isAdd) {
		synchronized (LOCK) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
			int newProgress = isAdd ? record.getInt(TaskRecordProp.PROGRESS) + progress : progress;
			record.set(TaskRecordProp.PROGRESS, Math.min(100, newProgress));
			record.set(TaskRecordProp.STATUS, status);
			if (TaskRecordProp.TASKENTRY_FAIL.equals(status) || TaskRecordProp.TASKENTRY_SUCCESS.equals(status)) {
				Date start = (Date) record.get(TaskRecordProp.STARTTIME);
				if (start != null) {
					record.set(TaskRecordProp.TIME, (System.currentTimeMillis() - start.getTime()) / 1000);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
	}

	public static void upateTaskRecordEntry(Long taskRecordId, String item, int seq, String status) {
		updateEntry(taskRecordId, item, seq, status, null, null);
	}

	public static void upateTaskRecordEntry(Long taskRecordId, String item, int seq, String status, String msg) {
		updateEntry(taskRecordId, item, seq, status, msg, null);
	}

	/**
	 * Sets the status and the message; a report id other than 0 is kept as the entry's drill-down
	 * parameter.
	 */
	public static void upateTaskRecordEntryWithMsg(Long taskRecordId, String item, int seq, String msg,
			Long reportId, String status) {
		updateEntry(taskRecordId, item, seq, status, msg, reportId);
	}

	/**
	 * The steps still running fail with the error as their detail; without a running step the error
	 * gets an entry of its own.
	 */
	public static void writeErroToTaskRecordEntry(Long taskRecordId, Exception e) {
		String msg = e.getClass().getName() + ": " + e.getMessage();
		boolean written = false;
		synchronized (LOCK) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
			for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
				if (TaskRecordProp.TASKENTRY_DOING.equals(entry.getString(TaskRecordProp.SUBSTATUS))) {
					entry.set(TaskRecordProp.SUBSTATUS, TaskRecordProp.TASKENTRY_FAIL);
					entry.set(TaskRecordProp.DETAIL, msg);
					written = true;
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
		if (!written) {
			saveTaskRecordEntry(taskRecordId, "error", e.getClass().getSimpleName(), TaskRecordProp.TASKENTRY_FAIL, msg);
		}
	}

	/**
	 * Appends a line to the detail of the entry with this seq or entry id.
	 */
	public static void appendTaskRecordEntryDetail(Long taskRecordId, long seqOrEntryId, String msg) {
		if (msg == null) {
			return;
		}
		synchronized (LOCK) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
			for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
				if (entry.getInt(TaskRecordProp.SEQ) == seqOrEntryId || entry.getLong("id") == seqOrEntryId) {
					String detail = entry.getString(TaskRecordProp.DETAIL);
					entry.set(TaskRecordProp.DETAIL, detail == null || detail.isEmpty() ? msg : detail + "\r\n" + msg);
					SaveServiceHelper.save(new DynamicObject[] { record });
					return;
				}
			}
		}
	}

	private static void updateEntry(Long taskRecordId, String item, int seq, String status, String msg,
			Long reportId) {
		synchronized (LOCK) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
			for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
				if (entry.getInt(TaskRecordProp.SEQ) != seq || !item.equals(entry.getString(TaskRecordProp.SBUPARAM))) {
					continue;
				}
				entry.set(TaskRecordProp.SUBSTATUS, status);
				Date start = (Date) entry.get(TaskRecordProp.SUBSTARTTIME);
				if (start != null) {
					entry.set(TaskRecordProp.SUBTIME, (System.currentTimeMillis() - start.getTime()) / 1000);
				}
				if (msg != null) {
					entry.set(TaskRecordProp.DETAIL, msg);
				}
				if (reportId != null && reportId != 0L) {
					entry.set(TaskRecordProp.DETAILCONFIG, String.valueOf(reportId));
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
	}
}
