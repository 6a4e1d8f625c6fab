/*
 * Timer task that raises a WaitForm's gauge by 2 on each run up to 100, then restarts from 2,
 * giving an endless busy animation.
 */
package unnamed;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask {
	private int progress;
	private final WaitForm host;

	public ProgressTask(WaitForm host) {
		this.host = host;
		this.progress = 0;
	}

	public final void run() {
		progress += 2;
		if (progress > 100) {
			progress = 100;
		}
		host.progressGauge.setValue(progress);
		if (progress >= 100) {
			progress = 0;
		}
	}
}
