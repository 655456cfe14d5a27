package kd.macc.sca.algox.costrec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * 调试信息追加到任务记录（sca_taskrecord）中指定序号分录的详情
 */
public class DebugInfoMsgHandler implements IInfoMsgHandler {

	private static final long serialVersionUID = 1L;

	private Long taskRecordId;
	// 分录序号，或分录id
	private long seq;

	public DebugInfoMsgHandler() {
	}

	public DebugInfoMsgHandler(Long taskRecordId, long seq) {
		this.taskRecordId = taskRecordId;
		this.seq = seq;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	@Override
	public synchronized void dealInfoMsg(String msg) {
		if (taskRecordId == null || msg == null) {
			return;
		}
		DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
		if (record == null) {
			return;
		}
		for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
			if (entry.getInt(TaskRecordProp.SEQ) == seq || entry.getLong("id") == seq) {
				String detail = entry.getString(TaskRecordProp.DETAIL);
				entry.set(TaskRecordProp.DETAIL, detail == null ? msg : detail + "\r\n" + msg);
				SaveServiceHelper.save(new DynamicObject[] { record });
				return;
			}
		}
	}
}
