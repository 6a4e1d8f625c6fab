/*
 * Links a background task to a ProgressForm by holding the task, the form and the worker thread
 * and forwarding updates to the form. advance and setMessage throw InterruptedException once
 * cancelled is set, which ends loops that call them. Each display call pauses the caller for 1 ms.
 * With a null form nothing is shown, though cancellation still throws.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class ProgressController {
    public ResultListener task = null;

    private ProgressForm progress;

    public Thread thread = null;

    /**
     * Read by setProgress, advance and setMessage; no method in this class sets it to true.
     */
    boolean cancelled;

    public ProgressController(ResultListener task, ProgressForm progress, Thread thread) {
        this.task = task;
        this.progress = progress;
        this.cancelled = false;
        this.thread = thread;
    }

    /**
     * Resets the gauge and stores the total and unit on the form; the divisor is not passed on.
     * Ignored once cancelled.
     */
    public void setProgress(long total, long divisor, String unit) {
        if (!this.cancelled && this.progress != null) {
            this.progress.gauge.setValue(0);
            this.progress.totalBytes = total;
            this.progress.unit = unit;
        }

    }

    /**
     * Returns the form to its previous screen even after cancellation, so finally blocks can
     * always call it.
     */
    public void tick() throws InterruptedException {
        if (this.progress != null) {
            this.progress.returnToPrevious();
            Thread.sleep(1L);
        }
    }

    public void advance(long downloaded) throws InterruptedException {
        if (!this.cancelled) {
            if (this.progress != null) {
                this.progress.updateProgress(downloaded);
                Thread.sleep(1L);
            }
        }
        else {
            throw new InterruptedException();
        }
    }

    public void setMessage(long progress, String text)
            throws InterruptedException {
        if (!this.cancelled) {
            if (this.progress != null) {
                this.progress.countLabel.setText(text);
                this.progress.updateProgress(progress);
                Thread.sleep(1L);
            }
        }
        else {
            throw new InterruptedException();
        }
    }

    public void showDisplay()
            throws InterruptedException {
        if (this.progress != null) {
            Display.getDisplay(this.progress.midlet).setCurrent(this.progress);
            java.lang.Thread.sleep(1L);
        }
    }
}
