/*
 * Runs the mail client's start screen: a menu list with connect, account and about items, a login
 * form, an about form and a reusable confirmation form. All commands from these screens go to one
 * commandAction, which picks its branch by the screen that fired. startApp fills the static fields
 * (strings, settings, screens, monitor, alertScreen) that other classes read, and the constructor
 * sets instance, so these are null until then. Connecting needs a stored user name and password,
 * then stored mail entries for that user. If either is missing, the app opens the login form or
 * the connection settings form instead of starting the login.
 */
package ellarel;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertScreen;
import unnamed.RequestWorker;
import unnamed.ConnectionState;
import unnamed.MailSettings;
import unnamed.Settings;
import unnamed.AccountListScreen;
import unnamed.ConnectionSettingsForm;
import unnamed.Strings;

public class MainMIDlet extends MIDlet implements CommandListener,
		ItemStateListener {

	/**
	 * Static shared state set by startApp. settings holds the user name, password and timestamp
	 * that the login and about screens read and write.
	 */
	public static Strings strings = null;
	public static AccountListScreen screens = null;
	public static MailSettings settings = null;

	private Command backCommand;
	private Command cancelCommand;
	private Command exitCommand;
	private Command closeCommand;
	private Command detailsCommand;
	private Command saveCommand;

	public Command quitCommand;

	private Form infoForm;
	private Form loginForm;
	public Form alertForm;

	private Image aboutIcon;
	private Image accountIcon;
	private Image connectIcon;
	private Image logoIcon;

	public List mainList;
	/**
	 * Set in the constructor and passed to Display.getDisplay for every screen change in this
	 * class.
	 */
	public static MainMIDlet instance = null;
	/**
	 * Screen that was current when the login form opened. Cancel and a successful save return to
	 * it.
	 */
	private Displayable previousScreen;

	public static AlertScreen alertScreen = null;
	/**
	 * Worker whose stopped flag destroyApp raises.
	 */
	public static RequestWorker monitor = null;
	private TextField userField;
	private TextField passwordField;

	public MainMIDlet() {
		super();
		instance = this;
	}

	/**
	 * Every branch returns except the login form branch. That branch falls through to the exit
	 * check, which matches only when the screen is mainList.
	 */
	public final void commandAction(Command command, Displayable screen) {

		if (screen == mainList
				&& (command == List.SELECT_COMMAND || command == detailsCommand)) {
			// Forces a collection and a 100 ms pause on the UI thread before each menu action.
			collectGarbage();
			// The item is chosen by comparing its label with the Strings constants, so the labels
			// appended in startApp must match them exactly.
			String str = mainList.getString(mainList.getSelectedIndex());
			if (str.compareTo(Strings.connectItem) == 0) {
				// true when user name or password is still missing
				boolean hasCredentials = hasCredentials();

				if (hasCredentials == true) {
					showLoginForm();
					return;
				}
				Vector mails;
				// A null or empty result means no mail entry is stored for this user. The
				// connection settings form then opens with blank fields and returns to mainList.
				if ((mails = (settings.searchMails(settings.userName))) == null
						|| mails.size() < 1) {
					ConnectionSettingsForm
							.show(Strings.connectionSettingsTitle, settings.userName,
									MainMIDlet.instance, mainList, false, 0,
									"", "", "", "", "", "");
				} else
					screens.startLogin();
			} else if (str.compareTo(Strings.accountItem) == 0)
				showLoginForm();
			else if (str.compareTo(Strings.aboutItem) == 0) {
				// Removes items from the end until none are left, so repeated About visits do not
				// stack content.
				while (infoForm.size() > 0) {
					infoForm.delete(infoForm.size() - 1);
				}
				String infoText = Strings.appTitle + "\n" + Strings.productName + " V"
						+ Strings.version + "\n";
				infoText = infoText + Strings.aboutText + "\n" + Strings.aboutFooter + "\n";
				infoText = infoText + Strings.timestampLabel + "： " + settings.timestamp;
				infoForm.append(new ImageItem("", logoIcon,
						ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE
								| ImageItem.LAYOUT_NEWLINE_AFTER, ""));
				infoForm.append(infoText);
				Display.getDisplay(MainMIDlet.instance).setCurrent(infoForm);

			}
			return;
		}

		if (screen == infoForm && command == backCommand) {
			showMainList();

			return;
		}

		if (screen == alertForm) {
			// The shared alertForm acts only when its title is the exit text. Quit ends the app
			// and any other command returns to the main list. Alerts with other titles are ignored
			// here.
			if ((alertForm.getTitle()).equals(Strings.exitText)) {
				if (command == quitCommand) {
					// Any exception from shutdown is discarded and the method simply returns.
					try {
						destroyApp(true);
						notifyDestroyed();
					} catch (Exception x) {
					}
					return;
				}

				showMainList();
			}
			return;
		}

		if (screen == loginForm) {
			// Any command other than save, that is cancel, goes back without storing anything.
			if (command != saveCommand) {
				Display.getDisplay(MainMIDlet.instance).setCurrent(
						previousScreen);
			} else {
				// A field holding only blanks is cleared, but other text is stored untrimmed. For
				// example "  " becomes "", while " bob " is saved as " bob ".
				String s = userField.getString().trim();

				if (s.length() <= 0) {
					userField.setString("");
				}

				s = passwordField.getString().trim();
				if (s.length() <= 0) {
					passwordField.setString("");
				}

				settings.userName = userField.getString();
				settings.password = passwordField.getString();

				try {
					// If save throws, the session fields are left unchanged. An error alert then
					// appears, and its OK leads back to the login form.
					settings.save();
					screens.session = settings.userName;
					screens.password = settings.password;
					Vector vector;
					if ((vector = settings.searchMails(settings.userName)) == null
							|| vector.size() < 1) {
						ConnectionSettingsForm.show(Strings.connectionSettingsTitle,
								settings.userName, MainMIDlet.instance,
								mainList, false, 0, "", "", "", "", "", "");

					} else {
						Display.getDisplay(MainMIDlet.instance).setCurrent(
								previousScreen);
					}

				} catch (Exception e) {
					this.alertScreen.showAlert(Strings.errorTitle, Strings.saveErrorText + "\n"
							+ e.toString(), AlertType.ERROR, this, screen);

				}

			}

		}

		// Exit only asks for confirmation; the answer is handled in the alertForm branch above.
		if (command == exitCommand && screen == mainList) {
			showAlert(Strings.exitText, Strings.exitQuestion + " ?", this);
			return;
		}

		return;
	}

	/**
	 * Sets the worker's stopped flag and calls notify while holding its lock, waking a thread
	 * waiting on it. Requires startApp to have created monitor.
	 */
	public void destroyApp(boolean flag) {
		RequestWorker requestworker;
		(requestworker = monitor).stopped = true;
		synchronized (requestworker) {
			requestworker.notify();
		}
	}

	/**
	 * Reloads settings from storage before filling the fields. If there is no current screen, it
	 * falls back to mainList so cancel has somewhere to go. Null or empty stored values are shown
	 * as "".
	 */
	private final void showLoginForm() {
		settings.load();
		previousScreen = Display.getDisplay(MainMIDlet.instance).getCurrent();
		if (previousScreen == null) {
			previousScreen = mainList;
		}
		String user = settings.userName;
		String pwd = settings.password;

		if (user == null || user.length() <= 0) {
			user = "";
		}
		if (pwd == null || pwd.length() <= 0) {
			pwd = "";
		}
		try {
			userField.setString(user);
			passwordField.setString(pwd);
		} catch (Exception x) {
		}
		Display.getDisplay(MainMIDlet.instance).setCurrent(loginForm);
		return;
	}

	/**
	 * Returns true when the user name or password is null or empty. startApp and the connect item
	 * both open the login form on a true result.
	 */
	private static boolean hasCredentials() {
		boolean isCF = false;
		if (settings.userName == null || settings.userName.length() <= 0
				|| settings.password == null
				|| settings.password.length() <= 0) {
			isCF = true;

		}
		return isCF;
	}

	public final void itemStateChanged(Item item) {

	}

	public void pauseApp() {

	}

	/**
	 * Builds the form and its quit and close commands only on first use. Each call then removes
	 * the single old text item, sets the title and text, and replaces the listener. commandAction
	 * treats the title as the key that identifies the exit prompt.
	 */
	public final void showAlert(String message, String text,
			CommandListener commandlistener) {

		if (alertForm == null) {

			alertForm = new Form("");

			quitCommand = new Command(Strings.confirmText, Command.OK, 1);
			closeCommand = new Command(Strings.closeText, Command.BACK, 2);
			alertForm.addCommand(quitCommand);
			alertForm.addCommand(closeCommand);
			collectGarbage();
		}

		if (alertForm.size() >= 1) {
			alertForm.delete(0);
		}

		alertForm.setTitle(message);
		alertForm.append(text);
		alertForm.setCommandListener(commandlistener);

		Display.getDisplay(MainMIDlet.instance).setCurrent(alertForm);
	}

	public final void showMainList() {
		Display.getDisplay(MainMIDlet.instance).setCurrent(mainList);
	}

	/**
	 * Creates the shared objects first, then the commands and the three screens, then shows the
	 * menu.
	 */
	public void startApp() {

		strings = new Strings(this);
		settings = new MailSettings();
		screens = new AccountListScreen(this);
		monitor = new RequestWorker();

		// One failed image load clears all four icons, even ones already loaded, so the list shows
		// text only.
		try {
			connectIcon = Image.createImage(ConnectionState.resourcePath + "connect.png");
			accountIcon = Image.createImage(ConnectionState.resourcePath + "account.png");

			Image.createImage(ConnectionState.resourcePath + "settings.png");

			aboutIcon = Image.createImage(ConnectionState.resourcePath + "about.png");
			logoIcon = Image.createImage(ConnectionState.resourcePath + "logo.png");
		} catch (Exception e) {
			connectIcon = null;
			accountIcon = null;
			aboutIcon = null;
			logoIcon = null;
		}

		exitCommand = new Command(Strings.exitText, Command.EXIT, 10);
		backCommand = new Command(Strings.backText, Command.BACK, 9);
		cancelCommand = new Command(Strings.cancelText, Command.BACK, 8);
		detailsCommand = new Command(Strings.detailsText, Command.OK, 4);
		saveCommand = new Command(Strings.saveText, Command.OK, 2);

		// Type 3 is List.IMPLICIT, so selecting an item fires SELECT_COMMAND, which commandAction
		// handles like the details command.
		mainList = new List(Strings.appTitle, 3);
		mainList.append(Strings.connectItem, connectIcon);
		mainList.append(Strings.accountItem, accountIcon);
		mainList.append(Strings.aboutItem, aboutIcon);

		mainList.addCommand(exitCommand);
		mainList.addCommand(detailsCommand);
		mainList.setCommandListener(this);

		alertScreen = new AlertScreen();

		// login form

		try {
			// Both fields accept at most 256 characters and start from the stored settings. If
			// construction throws, the error is discarded.
			userField = new TextField(Strings.userLabel, settings.userName, 256,
					TextField.ANY);
			passwordField = new TextField(Strings.passwordLabel, settings.password, 256,
					TextField.PASSWORD);

			loginForm = new Form(Strings.loginTitle);

			loginForm.append(Strings.loginHint);

			loginForm.append(userField);

			loginForm.append(passwordField);

			loginForm.addCommand(saveCommand);
			loginForm.addCommand(cancelCommand);
			loginForm.setCommandListener(this);

		} catch (Exception x) {
		}

		infoForm = new Form(Strings.aboutItem);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		// The menu is shown first, so on first start a login form opened over it returns to the
		// menu on cancel.
		showMainList();

		if (hasCredentials() == true) {
			showLoginForm();
		}
	}

	/**
	 * Synchronized, so concurrent callers run one at a time. An interrupt cuts the 100 ms sleep
	 * short silently.
	 */
	public static synchronized void collectGarbage() {
		try {
			System.gc();
			Thread.sleep(100L);
		} catch (InterruptedException interruptedexception) {
		}

	}

}
