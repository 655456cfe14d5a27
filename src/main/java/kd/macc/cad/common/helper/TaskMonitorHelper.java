/*
 * Reports whether the running scheduled task is a retry by asking the scheduler's TaskDispatcher.
 */
package kd.macc.cad.common.helper;

import kd.bos.schedule.server.TaskDispatcher;

/**
 * 调度任务的运行状态
 */
public class TaskMonitorHelper {

	/**
	 * 当前调度任务是否为重试运行（首次运行为 false）
	 */
	public static boolean isTaskRetry() {
		return TaskDispatcher.isRetry();
	}
}
