/*
 * Shows a one-message Form with an OK command in place of the current screen and plays the sound
 * of the given AlertType. The shown flag lets other code, such as ProgressForm, check whether the
 * alert is up before switching screens. Each call builds a new form and records the screen to
 * return to.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class AlertScreen implements CommandListener {

	private Displayable previous;
	private MIDlet midlet;

	private Command okCommand;
	private Command cancelCommand;
	private Form alertForm;

	public boolean shown = false;

	public AlertScreen() {
		okCommand = new Command(Strings.okText, Command.OK, 1);
		cancelCommand = new Command(Strings.returnText, Command.BACK, 2);
	}

	public final void showAlert(String message, String text, AlertType type,
			MIDlet midlet, Displayable previous) {
		this.midlet = midlet;
		this.previous = previous;

		alertForm = new Form(message);
		alertForm.addCommand(okCommand);
		alertForm.append(text);
		alertForm.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(alertForm);
		shown = true;
		type.playSound(Display.getDisplay(midlet));
	}

	/**
	 * Any command ends up here. A null previous screen keeps the alert on screen; otherwise the
	 * previous screen returns and shown is cleared.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if ((previous == null)) {
			Display.getDisplay(midlet).setCurrent(alertForm);
			shown = true;
		} else {
			Display.getDisplay(midlet).setCurrent(previous);
			shown = false;
		}

		try {
			System.gc();
			Thread.sleep(25L);
		} catch (InterruptedException interruptedexception) {
		}
	}

}
