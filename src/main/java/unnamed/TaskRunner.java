/*
 * Runs one task at a time on a TaskWorker thread started in the constructor. startTask claims the
 * busy flag and wraps the listener and progress form in a ProgressController tied to that thread.
 * cancelTask flags the current controller, and finishTask either calls onComplete directly or
 * wakes the waiting thread.
 */
package unnamed;

public final class TaskRunner {
	
	/** 任务是否忙 */
	boolean busy = false; 
	/** 工作线程 */
	private Thread worker = null;
	/** 当前操作 */
	public ProgressController currentTask = null;
	
	public TaskRunner() {
		busy = false;
		worker = null;
		currentTask = null;

		// 创建工作线程
	    worker = new TaskWorker(this);
	    worker.start();
	    try {
	    	// 交出CPU权限
	    	Thread.sleep(10L); 
	    } catch (Exception ignore) {	} 
	}

	/** 停止当前任务 */
	public final void cancelTask() {
		if (currentTask != null) {
			currentTask.cancelled = true;
		}
	}

	/** 开始任务 */
	public final ProgressController startTask(ResultListener task, 
						ProgressForm progBar) throws Exception {
		if (!busy) {
			busy = true;
			currentTask = new ProgressController(task, progBar, worker);
			return currentTask;
		} 

		// A second startTask while the runner is busy throws instead of queueing.
		throw new Exception("is Busy ...!");
	}

	/** 结束任务 */
	public final void finishTask(ProgressController task) throws Exception 
	{
		if (task.thread == null) { // 工作线程
			task.task.onComplete(task);
		} else {  //主线程结束
			// notify requires holding a monitor, hence the synchronized block.
			synchronized (currentTask.thread) {
				currentTask = task;
				// 激活工作线程
				task.thread.notify();
			} 
		}
	} 
}
