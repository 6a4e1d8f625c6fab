package unnamed;

/**
 * Waits until queue.currentTask is set, then runs it once. A notify that comes before the wait is
 * not lost, and a wake-up with no task set waits again. An interrupt while waiting ends the loop.
 */
public final class TaskWorker extends Thread {

    private final TaskRunner queue;

    public TaskWorker(TaskRunner queue) {
        this.queue = queue;
    }

    public final void run() {
        while (true) {
            try {
                // wait for a request
                synchronized(this) {
                    while (queue.currentTask == null) {
                        wait();
                    }
                }

                try {
                    queue.currentTask.task.onComplete(queue.currentTask);
                }
                catch (RuntimeException re) {
                	//unknown error
                }
                // busy and currentTask are cleared after every task, whether or not it succeeded.
                synchronized(this) {
                	queue.busy = false;
                	queue.currentTask = null;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
