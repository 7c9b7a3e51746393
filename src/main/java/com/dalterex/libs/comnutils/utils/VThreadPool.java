/*
 * Keeps a lazily created shared ThreadPoolExecutor for VRunnable tasks, sized from the static
 * corePoolSize, maximumPoolSize and queueCapacity. The executor records each task in runningTasks
 * while it runs. Its rejection handler throws a RejectedExecutionException whose message lists
 * those tasks by name, read through getName. start catches that exception, replaces the executor
 * and resubmits, until rejectCount passes 2.
 */
package com.dalterex.libs.comnutils.utils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VThreadPool {
	public static VThreadPool instance = null;
	public static int corePoolSize = 15;
	public static int maximumPoolSize = 45;
	/**
	 * With the defaults, 15 tasks take core threads and the 16th waits in the single queue slot.
	 * Tasks 17 to 46 get extra threads up to 45, and the 47th is rejected while all of them are
	 * still running.
	 */
	public static int queueCapacity = 1;
	/**
	 * Counts rejections seen by start since the instance was created; a later successful submit
	 * does not reset it.
	 */
	public static int rejectCount = 0;
	public ThreadPoolExecutor executor = null;

	/**
	 * Guarded by its own monitor; holds the FutureTask wrappers the executor runs, not the
	 * VRunnable objects themselves.
	 */
	public HashSet<Runnable> runningTasks = new HashSet<Runnable>();

	public static VThreadPool getInstance() {
		if (instance == null) {
			synchronized (VThreadPool.class) {
				if (instance == null) {
					instance = new VThreadPool();
					rejectCount = 0;
				}
			}
		}
		return instance;

	}

	/**
	 * 通过反射，获取FutureTask中name属性
	 */
	public static String getName(Runnable runnable) {
		if (null == runnable) {
			return "*unknown*_futureTask_null";
		}
		try {
			Field filed = runnable.getClass().getDeclaredField("callable");
			filed.setAccessible(true);
			Object runnableAdapter = filed.get(runnable);

			if (null == runnableAdapter) {
				return "*unknown*_runnableAdapter_null";
			}

			filed = runnableAdapter.getClass().getDeclaredField("task");
			filed.setAccessible(true);
			Object taskRuner = filed.get(runnableAdapter);

			if (null == taskRuner) {
				return "*unknown*_vRunnable_null";
			}
			if (taskRuner instanceof VRunnable) {
				return ((VRunnable) taskRuner).getName();
			}
			return "*unknown*_vRunnable_notFound";
		} catch (Exception exp) {

		}
		return "*unknown*_getname_exception";
	}

	/**
	 * The sizes apply to the next executor created. If the instance already exists, getInstance
	 * returns it unchanged, so init must come before the first start to size the first executor.
	 */
	public static void init(int core, int max, int queque) {
		corePoolSize = core;
		maximumPoolSize = max;
		queueCapacity = queque;
		VThreadPool.getInstance();
	}

	public static synchronized void start(final VRunnable task) {
		try {
			VThreadPool.getInstance().executor.submit(task);
		} catch (final RejectedExecutionException ex) {
			++rejectCount;
			VLog.i("VThreadPool", "errorTime:" + rejectCount);
			// Example: the first and second rejections each replace the executor; the third raises
			// rejectCount to 3 and is rethrown, as is every later one until a new instance is
			// created.
			if (rejectCount > 2) {
				throw ex;
			}
			// The old executor is shut down, so its threads end once its running and queued tasks
			// are done. The extra task waits up to 10 minutes for that, holding one thread of the
			// new pool meanwhile.
			final ThreadPoolExecutor oldExecutor = VThreadPool.getInstance().executor;
			// 重新new这样就能在异常后保证无异常，否则exception会一直抛出
			VThreadPool.getInstance().createExecutor();
			oldExecutor.shutdown();
			VThreadPool.getInstance().executor.submit(task);
			VThreadPool.getInstance().executor.submit(new VRunnable(
					"Stop oldthreadPool") {

				@Override
				public void vrun() {
					try {
						oldExecutor.awaitTermination(10L, TimeUnit.MINUTES);
					} catch (Exception ex) {
						VLog.e("VThreadPool", ex);
					}
				}
			});
		}
	}

	public VThreadPool() {
		createExecutor();
	}

	public final void createExecutor() {
		// 为了管理线程，自己在内部维护一个worker列表
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1,
				TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueCapacity)) {
			@Override
			public void beforeExecute(Thread t, Runnable r) {
				synchronized (VThreadPool.this.runningTasks) {
					VThreadPool.this.runningTasks.add(r);
				}
				super.beforeExecute(t, r);
			}

			@Override
			public void afterExecute(Runnable r, Throwable t) {
				synchronized (VThreadPool.this.runningTasks) {
					VThreadPool.this.runningTasks.remove(r);
				}
				super.afterExecute(r, t);
			}
		};
		// The handler throws instead of dropping the task, which is how start learns the pool is
		// full.
		executor.setRejectedExecutionHandler(new RejectedTaskHandler());
	}

	public class RejectedTaskHandler implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			StringBuilder str = new StringBuilder("\n");
			try {
				// 输出正在运行的任务
				synchronized (VThreadPool.this.runningTasks) {
					for (final Runnable runnableTask : VThreadPool.this.runningTasks) {
						str.append(VThreadPool.getName(runnableTask));
						str.append("\n");
					}
				}
			} catch (Exception e) {
			}
			throw new RejectedExecutionException(str + "Task "
					+ r.toString()
					+ " rejected from "
					+ executor.toString() + ",errorTime:" + rejectCount);
		}
	}

	@Deprecated
	public ThreadPoolExecutor getThreadPool() {
		return this.executor;
	}

	/**
	 * Returns a copy, so callers can iterate it while tasks start and finish.
	 */
	public HashSet<Runnable> getWorkers() {
		synchronized (runningTasks) {
			return new HashSet<Runnable>(runningTasks);
		}
	}

	/**
	 * Shutdown lets the old executor finish its queued tasks; the new instance starts with
	 * rejectCount 0.
	 */
	public void reset() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
		instance = null;
		VThreadPool.getInstance();
	}
}
