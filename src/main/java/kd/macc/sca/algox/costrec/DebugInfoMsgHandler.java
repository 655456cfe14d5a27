/*
 * Turns each info message into an append to the detail of one task record entry, identified by the
 * record id and seq given through the constructor or setters.
 */
package kd.macc.sca.algox.costrec;

import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * 调试信息追加到任务记录（sca_taskrecord）中指定序号分录的详情
 */
public class DebugInfoMsgHandler implements IInfoMsgHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be set before dealInfoMsg is called; the no-argument constructor leaves it null.
	 */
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
	public void dealInfoMsg(String msg) {
		// 与任务记录的其它写入同一把锁：并行任务同时写同一任务记录时不丢失内容
		FactCostReductTaskHelper.appendTaskRecordEntryDetail(taskRecordId, seq, msg);
	}
}
