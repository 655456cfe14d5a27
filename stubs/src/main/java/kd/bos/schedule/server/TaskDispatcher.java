// Stand-in for the host platform scheduler (kd.bos.schedule): runs task classes on worker threads and records each run in sch_task.
package kd.bos.schedule.server;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.OrmDatabase;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <ul>
 * <li>{@code String dispatch(String taskName, String className, Map<String,Object> params)}: records a
 * run in {@code sch_task} (id, status RUNNING, runtime now), runs
 * {@code execute(new RequestContext(), params)} of a new instance of the {@link AbstractTask} class on a
 * worker thread, then sets the status COMPLETED, or FAILED when execute throws; gives the sch_task id.</li>
 * <li>{@code void retry(String taskId)}: runs an ended task again, under the same id and with the same
 * params, as the platform does when it retries a task.</li>
 * <li>{@code boolean isRetry()}: inside a running task, whether this run is a retry (false on the first
 * run).</li>
 * <li>{@code void await(String taskId)}: waits for the latest run of a task to end and throws on what its
 * execute threw.</li>
 * </ul>
 */
public final class TaskDispatcher {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "sch-task-worker");
		t.setDaemon(true);
		return t;
	});

	private static final Log LOGGER = LogFactory.getLog(TaskDispatcher.class);

	private static final ThreadLocal<Boolean> RETRY = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

	private TaskDispatcher() {
	}

	public static String dispatch(String taskName, String className, Map<String, Object> params) {
		String id = String.valueOf(OrmDatabase.newId());
		start(new Run(id, taskName, className, new HashMap<>(params)), false);
		return id;
	}

	public static void retry(String taskId) {
		Run run = RUNS.get(taskId);
		if (run == null) {
			throw new IllegalArgumentException("no task " + taskId);
		}
		await(run);
		start(run, true);
	}

	public static boolean isRetry() {
		return RETRY.get();
	}

	public static void await(String taskId) {
		Run run = RUNS.get(taskId);
		if (run == null) {
			throw new IllegalArgumentException("no task " + taskId);
		}
		try {
			run.future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted waiting for task " + taskId, e);
		} catch (ExecutionException e) {
			throw DispatchServiceHelper.rethrow(e.getCause(), "task " + run.name);
		}
	}

	private static void await(Run run) {
		try {
			run.future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			// the run ended failed; it may be retried
		}
	}

	private static void start(Run run, boolean retry) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_task");
		record.set("id", run.id);
		record.set("status", "RUNNING");
		record.set("runtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { record });
		RUNS.put(run.id, run);
		run.future = WORKERS.submit(() -> {
			RETRY.set(retry);
			try {
				AbstractTask task = (AbstractTask) Class.forName(run.className).getDeclaredConstructor().newInstance();
				task.execute(new RequestContext(), run.params);
				end(record, "COMPLETED");
			} catch (Throwable t) {
				LOGGER.error("task " + run.name + " (" + run.id + ") failed", t);
				end(record, "FAILED");
				throw t;
			} finally {
				RETRY.remove();
			}
			return null;
		});
	}

	private static void end(DynamicObject record, String status) {
		record.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	private static final class Run {
		final String id;
		final String name;
		final String className;
		final Map<String, Object> params;
		volatile Future<Object> future;

		Run(String id, String name, String className, Map<String, Object> params) {
			this.id = id;
			this.name = name;
			this.className = className;
			this.params = params;
		}
	}
}
