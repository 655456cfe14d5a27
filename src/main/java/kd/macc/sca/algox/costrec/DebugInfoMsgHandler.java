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

	private final Long taskRecordId;
	private final long seq;

	public DebugInfoMsgHandler(Long taskRecordId, long seq) {
		this.taskRecordId = taskRecordId;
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
			if (entry.getInt(TaskRecordProp.SEQ) == seq) {
				String detail = entry.getString(TaskRecordProp.DETAIL);
				entry.set(TaskRecordProp.DETAIL, detail == null ? msg : detail + "\r\n" + msg);
				SaveServiceHelper.save(new DynamicObject[] { record });
				return;
			}
		}
	}
}
