/*
 * Imports each selected item by fetching it from the source protocol and appending it to the
 * target, reporting progress through the controller. Any failure closes the open data sink,
 * deletes currentItem from the source, shows an alert over the connection's compose form and skips
 * the remaining items. The error is then swallowed, and the controller is ticked once in either
 * case.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

public final class ImportTask implements ResultListener {

  private final MailProtocol localFolder;
  private final MailProtocol remoteFolder;
  private final Contact[] items;
  private final String accountId;
  private final CameraForm connection;

  public ImportTask(CameraForm connection, MailProtocol source,
                    MailProtocol target, Contact[] items, String accountId) {
    this.connection = connection;
    remoteFolder = source;
    localFolder = target;
    this.items = items;
    this.accountId = accountId;
  }

  public void onComplete(ProgressController ctl) {
    try {
      DataSink fetchedMessage = null;
      Contact currentItem = null;
      // Despite its name, this flag records that the progress display has been shown, so
      // showDisplay runs only for the first item.
      boolean cancelled = false;
      try {
        try {
          for (int j = 0; j < items.length; j++) {
            ctl.setProgress(localFolder.openFolder(items[j], accountId).recordId,
                            1024L, "Kb");
            ctl.setMessage(0L, items[j].emailAddress);
            if (cancelled == false) {
              ctl.showDisplay();
              cancelled = true;
            }

            currentItem = items[j];
            // fetch a data sink containing the message
            fetchedMessage = remoteFolder.fetchMessage(currentItem, true);
            // Upload sinks are tagged with the item's recordId before the append.
            if (fetchedMessage instanceof MailUploader) {
              ( (MailUploader) fetchedMessage).messageId = currentItem.recordId;
            }
            // write the message to the target folder
            localFolder.appendMessage(items[j], fetchedMessage, ctl, accountId);
            fetchedMessage.close();
            fetchedMessage = null;
          }
        }
        catch (Exception ex) {
          try {
            if (fetchedMessage != null) {
              fetchedMessage.close();
            }
            if (currentItem != null) {
              remoteFolder.deleteMessage(currentItem);
            }
          }
          catch (AppException ex1) {} // ignore
          catch (StoreException ex1) {} // ignore
          MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, ex.getMessage(),
                                           AlertType.INFO, connection.midlet,
                                           connection.composeForm);
          // Rethrown only to leave the loop; the outer Throwable handler swallows it because the
          // alert has already reported it.
          throw ex;
        }
      }
      catch (Throwable t) {
        // already reported
      }
      try {
        // Ticks once after success or failure; an InterruptedException here is ignored.
        ctl.tick();
      }
      catch (InterruptedException ex) {
        // ignore
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
