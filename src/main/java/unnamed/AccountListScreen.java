/*
 * Drives the mail-account session: startLogin shows a progress form and sends an authentication
 * request, and onResponse turns the first reply into a login command and the login reply into a
 * connected session. From the login reply it stores the session URL, the transfer limits and a
 * notice, then lists the stored accounts. From that list, commandAction opens an account by
 * sending its settings to the server, edits, adds or deletes records, or asks for logout
 * confirmation that leads to abortOperation. The volatile state field is shared by the UI thread
 * and the synchronized callbacks, and it decides how each reply or error is handled. Login
 * failures go through onError and finishWithAlert, which clean up and return to the main list.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Passes itself as the listener with every request it queues, so all replies for login and account
 * actions come back to onResponse or onError on this object.
 */
public final class AccountListScreen
    extends Settings
    implements ResponseListener, CommandListener {

  /**
   * Holds one of the ConnectionState constants; volatile because startLogin and abortOperation
   * write it on the UI side while the response callbacks read it.
   */
  public volatile int state = 0;
  /**
   * Text shown by finishWithAlert; a null or empty value makes it show the no-error notice
   * instead.
   */
  public String errorMessage;
  public MessageListScreen messageList = null;
  public String progressText = "";

  private List accountList;
  /**
   * Target of every account request; first set to the text of the authentication reply, then
   * replaced by argument 10 of the login reply.
   */
  public String sessionUrl = null;
  public MainMIDlet midlet;
  private Command addCommand;
  private Command deleteCommand;
  private Command logoutCommand;
  private Command editCommand;
  private Command openCommand;
  private Command addressBookCommand;

  /**
   * Vector of per-account Vectors from settings.searchMails, kept in the same order as accountList
   * so list index i maps to record i; the elements read here are 0 record id, 2 name, 3 user, 4
   * password, 5 POP server, 6 POP port, 7 send server.
   */
  private Vector records = null;
  private WaitForm progressForm = null;
  private WaitForm pendingForm = null;
  /**
   * When true, onResponse drops replies and showList and finishWithAlert skip their UI; startLogin
   * resets it to false.
   */
  public boolean cancelled = false;
  /**
   * Notice taken from argument 11 of the login reply; showList shows it once and then clears it.
   */
  private String pendingNotice = null;
  /**
   * -1 means not yet measured; the login step calls measureScreen for whichever value is still -1.
   */
  private int screenWidth = -1, screenHeight = -1;

  /**
   * Reads the size from a throwaway canvas; if creating it fails, both values stay -1 and are sent
   * to the server as -1.
   */
  private void measureScreen() {
    try {
      BlankCanvas probe = new BlankCanvas(this);
      screenHeight = probe.getHeight();
      screenWidth = probe.getWidth();
    }
    catch (Exception ignored) {

    }
  }

  /** Cached memory info string */
  private String memoryText = "-1/-1";

  /**
   * Copies the user name and password from the global settings into the inherited fields used by
   * every request. The list is IMPLICIT, so selecting an entry fires List.SELECT_COMMAND, which
   * commandAction handles like openCommand.
   */
  public AccountListScreen(MainMIDlet midlet) {
    this.midlet = midlet;
    session = MainMIDlet.settings.userName;
    password = MainMIDlet.settings.password;
    // Priorities 1 to 5 order the menu as open, edit, add, delete, address book, with logout added
    // as the exit command.
    logoutCommand = new Command(Strings.LOGOUT_TITLE, Command.EXIT, 10);
    openCommand = new Command(Strings.OPEN_LABEL, Command.OK, 1);
    editCommand = new Command(Strings.EDIT_LABEL, Command.OK, 2);
    addCommand = new Command(Strings.ADD_LABEL, Command.OK, 3);
    deleteCommand = new Command(Strings.deleteLabel, Command.OK, 4);
    addressBookCommand = new Command(Strings.addressBookLabel, Command.OK, 5);
    accountList = new List(Strings.ACCOUNTS_TITLE, List.IMPLICIT);
    accountList.addCommand(logoutCommand);
    accountList.addCommand(openCommand);
    accountList.addCommand(editCommand);
    accountList.addCommand(addCommand);
    accountList.addCommand(deleteCommand);
    accountList.addCommand(addressBookCommand);
    accountList.setCommandListener(this);
  }

  /**
   * Marks the session FAILED and releases resources through cleanup, then shows an alert over
   * midlet.mainList unless the user cancelled; it always returns true.
   */
  public boolean finishWithAlert() {
    state = ConnectionState.FAILED;
    cleanup();
    if (cancelled) {
      // user aborted
    }
    else if (errorMessage != null && errorMessage.length() > 0) {
      MainMIDlet.alertScreen.showAlert(Strings.ERROR_TITLE, errorMessage,
          AlertType.INFO, midlet, midlet.mainList);
    }
    else {
      MainMIDlet.alertScreen.showAlert(Strings.NOTICE_TITLE,
                                       Strings.NO_ERROR_TEXT,
                                       AlertType.INFO, midlet, midlet.mainList);
    }
    return true;
  }

  /**
   * Stops the progress animation and zeroes its gauge, clears and drops the message list, and
   * drops the cached records; exceptions are printed rather than thrown, so callers can run it in
   * any state.
   */
  public void cleanup() {
    try {
      if (progressForm != null) {
        // stop the progress animation
        if (progressForm.timerTask != null) {
          progressForm.timerTask.cancel();
          progressForm.timerTask = null;
        }
        if (progressForm.timer != null) {
          progressForm.timer.cancel();
          progressForm.timer = null;
        }
        progressForm.progressGauge.setValue(0);
      }
      if (messageList != null) {
        messageList.clear();
        messageList = null;
      }
      if (records != null) {
        records.removeAllElements();
        records = null;
      }
    }
    catch (Exception ex2) {
      ex2.printStackTrace();
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    // open the selected account
    if (displayable == accountList && (command == List.SELECT_COMMAND ||
                                 command == openCommand)) {
      MainMIDlet.collectGarbage();
      // A negative index means nothing is selected, so no request is sent.
      int selIdx = accountList.getSelectedIndex();
      if (selIdx < 0) {
        return;
      }
      String name_s = accountList.getString(selIdx);
      // record with settings of the selected account
      Vector record = (Vector) records.elementAt(selIdx);
      String user_s = (String) record.elementAt(3);
      String pass_s = (String) record.elementAt(4);
      String popserv_s = (String) record.elementAt(5);
      String popport_s = (String) record.elementAt(6);
      String sendserv_s = (String) record.elementAt(7);
      // send the selected account's settings to the server
      try {
        PagedItemList.showLoading();
        // Command 11 carries the account name, user, password, POP server, POP port and send
        // server in that order to sessionUrl; its reply is handled by onResponse.
        MailCommand request = new MailCommand(11, session);
        request.addItem(name_s);
        request.addItem(user_s);
        request.addItem(pass_s);
        request.addItem(popserv_s);
        request.addItem(popport_s);
        request.addItem(sendserv_s);
        MainMIDlet.monitor.enqueue(sessionUrl, request, this, false, null, -1,
                                   -1);
      }
      catch (Exception ex) {
        MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, ex.toString(),
                                         AlertType.INFO, midlet, accountList);
        return;
      }
    }

    // answer to the confirmation dialog
    else if (displayable == midlet.alertForm) {
      // Only the logout confirmation is handled here: the quit command aborts the session, and any
      // other command goes back to the account list.
      if (midlet.alertForm.getTitle().equals(Strings.LOGOUT_TITLE)) {
        if (command != midlet.quitCommand) {
          showList();
          return;
        }
        abortOperation();
      }
      return;
    }

    // ask for confirmation
    else if (command == logoutCommand && displayable == accountList) {
      // The alert title is LOGOUT_TITLE, which is how the confirmation branch above recognises the
      // answer.
      midlet.showAlert(Strings.LOGOUT_TITLE,
                       Strings.LOGOUT_TEXT + " ?", this);
    }

    // edit or add
    else if (displayable == accountList) {
      if (command == editCommand || command == deleteCommand) {
        try {
          int selIdx = accountList.getSelectedIndex();
          Vector record = (Vector) records.elementAt(selIdx);
          // Element 0 is the record store id as text; edit receives it and delete passes it to
          // deleteRecord.
          int index = Integer.parseInt( (String) record.elementAt(0));
          String name_s = accountList.getString(selIdx);
          String user_s = (String) record.elementAt(3);
          String pass_s = (String) record.elementAt(4);
          String popserv_s = (String) record.elementAt(5);
          String popport_s = (String) record.elementAt(6);
          String sendserv_s = (String) record.elementAt(7);
          if (command == editCommand) {
            ConnectionSettingsForm.show(Strings.EDIT_LABEL, session, midlet, accountList, true,
                                        index,
                                        name_s, user_s, pass_s, popserv_s,
                                        popport_s,
                                        sendserv_s);
          }
          else {
            // remove the account record from the record store
            try {
              RecordStore store = null;
              try {
                // The store is opened with create set to true. Any Throwable is wrapped in an
                // Exception so the handler below shows it with the "Delete Err:" prefix, and the
                // finally block closes the store on both paths.
                store = RecordStore.openRecordStore(
                    MailSettings.mailStoreName, true);
                store.deleteRecord(index);
              }
              catch (Throwable t) {
                t.printStackTrace();
                throw new Exception(t.toString());
              }
              finally {
                try {
                  if (store != null) {
                    store.closeRecordStore();
                  }
                }
                catch (Exception ex2) {}
              }
              // Rebuilds records and the list from storage so their indexes match again after the
              // deletion.
              reloadRecords();
            }
            catch (Exception ex1) {
              MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE,
                                               "Delete Err:" + ex1.toString(),
                                               AlertType.INFO, midlet,
                                               accountList);
              return;
            }
            try {
              // Also removes the address book entry stored under the account name; a failure here
              // is ignored because the account record is already gone.
              AddressBook.deleteAddress(session, name_s);
            }
            catch (Exception ex) {}
          }
        }
        catch (Exception ex) {
          MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE,
                                           "Err:" + ex.toString(),
                                           AlertType.INFO, midlet, accountList);
        }
      }
      if (command == addCommand) {
        // Adding passes false and index 0 in place of a record id, with all fields empty.
        ConnectionSettingsForm.show(Strings.ADD_LABEL, session, midlet, accountList, false, 0,
                                    "", "", "", "", "", "");
      }
      if (command == addressBookCommand) {
        AddressBook.show(Strings.addressBookLabel, midlet, accountList, null);
      }
    }
  }

  /**
   * Builds "free/total" in bytes, so 524288 free of 2097152 gives "524288/2097152"; if the runtime
   * call fails, it returns the last cached text, which starts as "-1/-1".
   */
  public String getMemoryInfo() {
    try {
      Runtime runtime = Runtime.getRuntime();
      String free = String.valueOf(runtime.freeMemory());
      String total = String.valueOf(runtime.totalMemory());
      memoryText = free + "/" + total;
    }
    catch (Exception exception) {}
    return memoryText;
  }

  /**
   * Synchronized with onResponse so a reply and an error are never handled at once. Errors that
   * arrive after a cancel are ignored. Once connected, an error only raises an alert over the
   * account list and the session stays up; before that, state becomes FAILED and the login attempt
   * ends through finishWithAlert.
   */
  public synchronized void onError(String error) {
    if (state == ConnectionState.CANCELLED) {
      return;
    }
    PagedItemList.hideLoading();
    if (state == ConnectionState.CONNECTED) {
      if (error == null) {
        // A null error while connected is shown as "Net Error @ 1!".
        error = "Net Error @ 1!";
      }
      MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, error,
                                       AlertType.INFO, midlet, accountList);
    }
    else {
      // Read before state is overwritten, so the message gets the login prefix while
      // authenticating and the error title prefix at any other stage.
      boolean authenticating = state == ConnectionState.AUTHENTICATING;
      state = ConnectionState.FAILED;
      if (authenticating) {
        errorMessage = Strings.LOGIN_ERROR_PREFIX + error;
      }
      else {
        errorMessage = Strings.ERROR_TITLE + error;
      }
      finishWithAlert();
    }
  }

  /**
   * Sets CONNECTING and builds the progress form only once, reusing it on later logins. cleanup
   * runs before the new timer is created, so an earlier animation is cancelled rather than left
   * running beside the new one.
   */
  public boolean startLogin() {
    state = ConnectionState.CONNECTING;
    cancelled = false;
    progressText = "";
    try {
      MainMIDlet.collectGarbage();
      MainMIDlet.alertScreen.showAlert(Strings.NOTICE_TITLE,
                                       Strings.LOGGING_IN_TEXT,
                                       AlertType.INFO, midlet, midlet.mainList);
      if (progressForm == null) {
        progressForm = new WaitForm(null, null, Strings.PROGRESS_TITLE,
                                         true);
        progressForm.task = this;
      }
      cleanup();
      progressForm.setGaugeLabel(Strings.CONNECTING_LABEL);
      if (MainMIDlet.settings.secure) {
        progressForm.setStatusText(Strings.SECURE_NOTE);
      }
      progressForm.setDetailText(Strings.CONNECT_DETAIL + "\n");
      // start the progress animation
      progressForm.timer = new Timer();
      progressForm.timerTask = new ProgressTask(progressForm);
      // Runs ProgressTask at once and then every progressForm.period milliseconds.
      progressForm.timer.schedule(progressForm.timerTask, 0L,
                                  progressForm.period);
      Display.getDisplay(midlet).setCurrent(progressForm);
      MainMIDlet.alertScreen.shown = false;
      // Becomes AUTHENTICATING just before the request is queued, so onResponse treats the first
      // reply as the authentication answer.
      state = ConnectionState.AUTHENTICATING;
      // Clears the busy flag that abortOperation may have left set.
      MainMIDlet.monitor.busy = false;
      // The authentication request has no body; onResponse keeps the text of its reply as
      // sessionUrl.
      MainMIDlet.monitor.enqueue("http://" + Strings.serverHost +
                                 "/j2me/qauth21", null, this, false, null, -1,
                                 -1);
      return true;
    }
    catch (Exception ex) {
      // A failure to start is reported like a failed login, and the method returns false.
      ex.printStackTrace();
      errorMessage = ex.toString();
      state = ConnectionState.FAILED;
      finishWithAlert();
      return false;
    }
  }

  /**
   * Sets CANCELLED first so onError ignores errors that arrive during shutdown. When connected, it
   * sends command 4 unless a request is already in flight, then polls monitor.busy every 50 ms for
   * at most 200 rounds, about 10 seconds. It then cleans up, clears the monitor queues and returns
   * to the main list.
   */
  private boolean abortOperation() {
    int priorState = state;
    state = ConnectionState.CANCELLED;

    if (priorState == ConnectionState.CONNECTED) {
      if (!MainMIDlet.monitor.busy) {
        MainMIDlet.monitor.busy = true;
        MailCommand request = new MailCommand(4, session);
        MainMIDlet.monitor.enqueue(sessionUrl, request, this, false, null, -1,
                                   -1);
      }
      // wait for op to finish
      int count = 0;
      while (MainMIDlet.monitor.busy) {
        try {
          Thread.sleep(50);
        }
        catch (InterruptedException iex) {}
        if (count >= 200) {
          break;
        }
        ++count;
      }
    }
    state = ConnectionState.FAILED;

    try {
      cleanup();
      MainMIDlet.monitor.clearQueues();
    }
    catch (Exception ex) {}
    midlet.showMainList();
    return true;
  }

  /**
   * The url argument carries the reply text; the method is synchronized with onError.
   */
  public synchronized void onResponse(String url, Hashtable ignore,
                                       byte[] requestBody) throws
      ReplyException {
    if (cancelled) {
      // ignore
      return;
    }
    // Handles the first reply of a login: its text becomes sessionUrl, and login command 1 is sent
    // with the password, PARAM_COMMAND, the session id from settings, PARAM_SCREEN, screen height,
    // screen width, memory info and application version, in that order.
    if (state == ConnectionState.AUTHENTICATING) {
      // Going back to CONNECTING makes the next reply parse as a server message instead of another
      // authentication answer.
      state = ConnectionState.CONNECTING;
      // send the login request
      MailCommand request = new MailCommand(1, session);
      request.addItem(password);
      request.addItem(Strings.PARAM_COMMAND);
      request.addItem(MainMIDlet.settings.sessionId);
      request.addItem(Strings.PARAM_SCREEN);
      if (screenHeight < 0) {
        measureScreen();
      }
      request.addItem(String.valueOf(screenHeight));
      if (screenWidth < 0) {
        measureScreen();
      }
      request.addItem(String.valueOf(screenWidth));
      request.addItem(getMemoryInfo());
      request.addItem(MainMIDlet.strings.appVersion);
      sessionUrl = url;
      MainMIDlet.monitor.enqueue(sessionUrl, request, this, false, null, -1, -1);
      return;
    }
    try {
      PagedItemList.hideLoading();
      String command = null; // command is returned from server
      // An empty reply, no records or an empty first record raise ReplyException, which is
      // rethrown to the caller rather than sent to onError.
      if (url == null || url.length() < 1) {
        throw new ReplyException(Strings.BAD_RESPONSE_PREFIX +
                                    Strings.BAD_RESPONSE_TEXT);
      }
      String[] fields = AddressUtil.split(url, ProtocolCommand.RECORD_SEPARATOR);
      if (fields.length < 1) {
        throw new ReplyException(Strings.BAD_RESPONSE_PREFIX +
                                    Strings.BAD_RESPONSE_TEXT);
      }
      String[] rowValues = AddressUtil.split(fields[0],
                                            ProtocolCommand.FIELD_SEPARATOR);
      if (rowValues.length < 1) {
        throw new ReplyException(Strings.BAD_RESPONSE_PREFIX +
                                    Strings.BAD_RESPONSE_TEXT);
      }
      // Only the first record is parsed; currentUserId is used as the detail text in the failure
      // messages below.
      ResponseParser parser = ResponseParser.parseAccount(fields[0]);
      command = parser.currentUserId;
      // switch by message type
      switch (parser.command) {
        // login reply
        case 2:
        {
          // Arguments 0 to 5 share one try, so on a short list the earlier ones are still assigned
          // and the rest keep their old values.
          try {
            server = (String) parser.arguments.elementAt(0);
            lastError = (String) parser.arguments.elementAt(1);
            email = (String) parser.arguments.elementAt(2);
            authType = (String) parser.arguments.elementAt(3);
            username = (String) parser.arguments.elementAt(4);
            cookie = (String) parser.arguments.elementAt(5);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          // limits used when transferring files
          try {
            // Each limit is parsed on its own, so a missing or non-numeric value leaves only that
            // ImageCache limit unchanged.
            String str = (String) parser.arguments.elementAt(6);
            ImageCache.maxUploadSize = Integer.parseInt(str);
          }
          catch (Exception ex) {}
          try {
            String str = (String) parser.arguments.elementAt(7);
            ImageCache.maxDownloadSize = Integer.parseInt(str);
          }
          catch (Exception ex) {}
          try {
            String str = (String) parser.arguments.elementAt(8);
            ImageCache.uploadChunkSize = Integer.parseInt(str);
          }
          catch (Exception ex) {}
          try {
            String str = (String) parser.arguments.elementAt(9);
            ImageCache.downloadChunkSize = Integer.parseInt(str);
          }
          catch (Exception ex) {}
          // get url for following calls in session
          sessionUrl = (String) parser.arguments.elementAt(10);
          // optional notice shown with the account list
          if (parser.arguments.size() > 11) {
            pendingNotice = (String) parser.arguments.elementAt(11);
          }
          // Drops the parsed arguments once they have been copied.
          parser.arguments = null;
          // From here on, onError only shows alerts and no longer ends the session.
          state = ConnectionState.CONNECTED;
          // reload cache of records. This will be disposed of in cleanup()
          reloadRecords();
          // stop the progress animation
          if (progressForm != null) {
            if (progressForm.timerTask != null) {
              progressForm.timerTask.cancel();
              progressForm.timerTask = null;
            }
            if (progressForm.timer != null) {
              progressForm.timer.cancel();
              progressForm.timer = null;
            }
            progressForm.progressGauge.setValue(0);
          }
          showList();
          return;
        }
        case 3:
        {
          errorMessage = Strings.SERVER_BUSY_TEXT;
          finishWithAlert();
          return;
        }
        // Replies of these types need no action.
        case 5:
        case 13:
        case 31:
        case 37:
        {
          // ignore
          return;
        }
        // generic error
        case 7:
        {
          errorMessage = Strings.SERVER_ERROR_PREFIX + " " + parser.toString();
          finishWithAlert();
          return;
        }
        // Types 12, 15 and 30 go through onError, which shows an alert over the account list while
        // CONNECTED.
        case 12:
        {
          onError(Strings.FAILED_TITLE + command);
          return;
        }
        case 15:
        {
          onError(Strings.FAILED_TITLE + command);
          return;
        }
        case 16:
        {
          // A type 16 reply, such as the answer to opening an account, builds the message list
          // screen with the account list as its return screen.
          messageList = new MessageListScreen(midlet, accountList);
          messageList.moveToFirst();
          return;
        }
        case 30:
        {
          onError(Strings.FAILED_TITLE + command);
          return;
        }
        case 36:
        {
          // The handler below catches this Exception and passes its text to onError.
          throw new Exception(Strings.FAILED_TITLE + ":" + command);
        }
        case 41:
        {
          errorMessage = Strings.ACCOUNT_LIMIT_TEXT;
          finishWithAlert();
          return;
        }
        default:
        {
          errorMessage = parser.toString();
          finishWithAlert();
        }
      }
    }
    catch (ReplyException ex) {
      // Protocol errors go back to the caller instead of to onError.
      throw ex;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Any other exception, including a missing argument 10 in the login reply, is reported
      // through onError.
      onError(ex.toString());
    }
  }

  /** Loads a new account list from data store */
  public void reloadRecords() {
    // Drops the old records and deletes list entries from the front until the list is empty; a
    // null or empty search result leaves it empty.
    if (records != null) {
      records.removeAllElements();
      records = null;
    }
    while (accountList.size() > 0) {
      accountList.delete(0);
    }
    records = MainMIDlet.settings.searchMails(session);
    if (records == null || records.size() < 1) {
      return;
    }
    for (int i = 0; i < records.size(); i++) {
      Vector record = (Vector) records.elementAt(i);
      String name_s = (String) record.elementAt(2);
      // Element 2 is the display name; appending in records order keeps each list index equal to
      // its records index.
      accountList.append(name_s, Strings.ACCOUNT_ICON);
    }
    MainMIDlet.collectGarbage();
  }

  /**
   * Does nothing after a cancel. Otherwise it selects the first entry if there is one, shows the
   * list, and then shows the pending notice once over it.
   */
  private void showList() {
    MainMIDlet.collectGarbage();
    if (cancelled) {
      return;
    }
    if (accountList.size() > 0) {
      accountList.setSelectedIndex(0, true);
    }
    Display.getDisplay(midlet).setCurrent(accountList);
    if (pendingNotice != null && pendingNotice.length() > 0) {
      MainMIDlet.alertScreen.showAlert(Strings.PENDING_TITLE, pendingNotice,
                                       AlertType.INFO, midlet, accountList);
    }
    pendingNotice = null;
  }

  public String toString() {
    String s = "";
    s += Strings.LABEL_SESSION + ":" + session + "\n";
    s += Strings.LABEL_ERROR + ":" + lastError + "\n";
    s += Strings.LABEL_SERVER + ":" + server + "\n";
    s += Strings.LABEL_AUTH + ":";
    // A null authType counts as on; only the exact value "0" shows VALUE_OFF.
    if (authType == null || !authType.equals("0")) {
      s += Strings.VALUE_ON;
    }
    else {
      s += Strings.VALUE_OFF;
    }
    s += "\n";
    s += Strings.LABEL_COOKIE + ":" + cookie + "\n";
    s += Strings.LABEL_EMAIL + ":" + email + "\n";
    return s;
  }
}
