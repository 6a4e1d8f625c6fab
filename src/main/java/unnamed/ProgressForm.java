/*
 * Progress screen with a byte-count label above a 0 to 100 gauge. The caller sets totalBytes and
 * then calls updateProgress with the bytes done to redraw both. Cancel asks a FileBrowser or
 * CameraForm owner to cancel its task, then goes back to the screen it was opened from. It stays
 * put while the shared alert is showing.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm extends Form implements CommandListener {

	public long totalBytes = 0;
	private long doneBytes = 0;

	private Command cancelCommand;
	private Displayable returnScreen;

	private int gaugeValue = 0;
	Gauge gauge;

	String unit = "";

	private final Object owner;

	StringItem countLabel;

	final MainMIDlet midlet;

	public ProgressForm(MainMIDlet midlet, Displayable previous, Object owner) {
		super("wait...");
		this.owner = owner;
		this.returnScreen = previous;
		this.midlet = midlet;
		totalBytes = 0;
		doneBytes = 0;
		gaugeValue = 0;
		gauge = new Gauge("wait...", true, 100, 0);

		countLabel = new StringItem("", "");

		append(countLabel);
		append("\n");
		append(gauge);

		cancelCommand = new Command(Strings.cancelText, Command.CANCEL, 1);
		addCommand(cancelCommand);
		setCommandListener(this);

	}

	/**
	 * Leaves the display alone while MainMIDlet's alert screen is shown, so an error alert is not
	 * replaced by the earlier screen.
	 */
	public final void returnToPrevious() {
		if (MainMIDlet.alertScreen.shown) {

		} else
			Display.getDisplay(midlet).setCurrent(returnScreen);
	}

	public final void commandAction(Command cmd, Displayable disp) {

		// Only FileBrowser and CameraForm owners get a cancel; any other owner just returns to
		// the previous screen.
		if (cmd == cancelCommand) {
			gauge.setLabel("Wait please...");
			if (owner instanceof FileBrowser)
				((FileBrowser) owner).state.cancelTask();
			else if (owner instanceof CameraForm)
				((CameraForm) owner).state.cancelTask();
			returnToPrevious();
		}

	}

	/**
	 * The gauge is done times max divided by total, and is full when total is zero or done exceeds
	 * it. For example, 512 of 2048 with a max of 100 gives 25. The label shows values cast to int
	 * and shifted right by 10, which is kilobytes rounded down: 5120 shows as 5.
	 */
	public final void updateProgress(long done) {
		int maxValue = gauge.getMaxValue();
		doneBytes = done;

		if (totalBytes != 0) {
			if (doneBytes <= totalBytes) {
				gaugeValue = (int) ((doneBytes * maxValue) / totalBytes);
			} else {
				gaugeValue = maxValue;
			}
		} else {
			gaugeValue = maxValue;
		}

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(((int) done) >> 10);
		stringbuffer.append(unit);
		stringbuffer.append("/");
		stringbuffer.append(((int) totalBytes) >> 10);
		stringbuffer.append(unit);
		countLabel.setText(stringbuffer.toString());
		gauge.setValue(gaugeValue);
	}

}
