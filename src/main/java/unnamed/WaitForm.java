/*
 * A progress form with a gauge and two text lines, shown while a network request is pending.
 * startTimer schedules a ProgressTask for this form on a new Timer every period milliseconds;
 * stopTimer cancels both and sets the gauge back to zero. Cancel, present only when cancellable,
 * marks the attached task cancelled, empties the monitor queues, cleans the task up and shows the
 * main list. It then shows returnScreen when both a MIDlet and a return screen were given.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class WaitForm extends Form implements CommandListener
{
    public Gauge progressGauge;
    private Command cancelCommand;
    private MIDlet midlet;
    private Displayable returnScreen;
    private StringItem detailText;
    private StringItem statusText;
    public AccountListScreen task;
    
    public Timer timer;
    public TimerTask timerTask;
    private int progress = 0;
    /**
     * The gauge's maximum, fixed when the constructor builds the gauge.
     */
    private int maxProgress = 100;
    /**
     * Read each time startTimer schedules the task, so a change takes effect on the next start.
     */
    public int period = 600;
    
    
    /**
     * cancellable adds a Cancel command and registers this form as its listener. Otherwise the
     * form handles no commands.
     */
    public WaitForm(final MIDlet midlet, final Displayable returnScreen, final String title, final boolean cancellable) {
        super(title);
        this.progressGauge = new Gauge("Wait please...", false, this.maxProgress, 0);
        this.append(this.progressGauge);
        this.statusText = new StringItem("", "");
        this.detailText = new StringItem("", "");
        this.append(this.statusText);
        this.append("\n");
        this.append(this.detailText);
        if (cancellable) {
            this.cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
            this.addCommand(this.cancelCommand);
            this.setCommandListener(this);
        }
        this.task = null;
        this.midlet = midlet;
        this.returnScreen = returnScreen;
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.cancelCommand) {
            this.setGaugeLabel("Wait please...");
            // Cancel works on the task only when one has been attached; otherwise it just resets
            // the label and may switch screens.
            if (this.task != null) {
                task.cancelled = true;
                MainMIDlet.monitor.clearQueues();
                task.cleanup();
                task.state = ConnectionState.CANCELLED;
                task.midlet.showMainList();
            }
            if (this.midlet != null && this.returnScreen != null) {
                Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
            }
        }
    }
    
    public final void setGaugeLabel(final String label) {
        this.progressGauge.setLabel(label);
    }
    
    public final void setStatusText(final String text) {
        this.statusText.setText(text);
    }
    
    public final void setDetailText(final String text) {
        this.detailText.setText(text);
    }
    
    /**
     * Each call creates a new Timer, so it is paired with stopTimer, as TileBrowser does through
     * showCanvas.
     */
    public final void startTimer() {
        this.timer = new Timer();
        this.timerTask = new ProgressTask(this);
        this.timer.schedule(this.timerTask, 0L, period);
    }
    
    /**
     * The null checks let this run when no timer is active. Clearing both fields lets startTimer
     * begin fresh.
     */
    public final void stopTimer() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.progressGauge.setValue(0);
    }
    
}
