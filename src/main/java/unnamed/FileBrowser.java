package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Browses the phone's file system from the compose form. Opening a folder runs ChangeFolderTask,
 * choosing a file sends the composed mail with that file attached (CopyTask), both on this
 * folder's TaskRunner behind a ProgressForm.
 */
public final class FileBrowser implements CommandListener {

	public final MainMIDlet midlet;
	/** The file list. */
	public Displayable screen;
	/** The compose form that opened this list. */
	public Displayable returnScreen;
	/** The current folder; null until the first show has opened the file system. */
	public LocalFileSystem connection = null;
	public TaskRunner state = new TaskRunner();

	public String toAddress, ccAddress, subject, body;

	private List list;
	private Contact[] files = new Contact[0];
	private ProgressForm progress;
	private Command backCommand;

	public FileBrowser(MainMIDlet midlet, Displayable returnScreen, String toAddress,
			String ccAddress, String subject, String body) {
		this.midlet = midlet;
		this.returnScreen = returnScreen;
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.subject = subject;
		this.body = body;
		list = new List(Strings.attachFileLabel, List.IMPLICIT);
		backCommand = new Command(Strings.backLabel, Command.BACK, 1);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		screen = list;
		progress = new ProgressForm(midlet, list, this);
		show();
	}

	public final void show() {
		if (connection == null) {
			runTask(new OpenFileSystemTask(this));
		} else {
			Display.getDisplay(midlet).setCurrent(list);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(returnScreen);
			return;
		}
		int index = list.getSelectedIndex();
		if (c != List.SELECT_COMMAND || index < 0 || index >= files.length) {
			return;
		}
		Contact file = files[index];
		if (file.isGroup()) {
			runTask(new ChangeFolderTask(this, file.emailAddress, false));
			return;
		}
		try {
			MailMessage message = new MailMessage(file, toAddress, ccAddress, subject, body);
			runTask(new CopyTask(this, new MessageFetcher(returnScreen), connection,
					new Contact[] { message }, null));
		} catch (Exception e) {
			MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, e.getMessage(), AlertType.INFO,
					midlet, list);
		}
	}

	private void runTask(ResultListener task) {
		try {
			state.finishTask(state.startTask(task, progress));
		} catch (Exception e) {
			MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, e.getMessage(), AlertType.INFO,
					midlet, list);
		}
	}

	/** Opens the file system at the list of its roots. */
	public final void open() throws Exception {
		connection = new LocalFileSystem();
	}

	public final void process() throws Exception {
		refresh(false);
	}

	/** Gives the file system up; the next show opens it again. */
	public final void close() {
		try {
			closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection = null;
	}

	/** Lists the current folder again. */
	public final void refresh(boolean includesParents) throws StoreException, AppException {
		files = connection.listFiles(includesParents);
		list.deleteAll();
		for (int i = 0; i < files.length; i++) {
			list.append(files[i].emailAddress, null);
		}
	}

	/** Closes the current folder and goes back to the list of roots. */
	public final void closeConnection() throws Exception {
		LocalFileSystem old = connection;
		connection = new LocalFileSystem();
		if (old != null && old.connection != null) {
			old.connection.close();
		}
	}

	/** After a SecurityException: back to the list of roots. */
	public final void reset() {
		try {
			closeConnection();
			refresh(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Closes a partly written sink and deletes the partial item. */
	public static void cleanupCopy(DataSink sink, MailProtocol folder, Contact item) {
		try {
			if (sink != null) {
				sink.close();
			}
			if (item != null) {
				folder.deleteMessage(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
