/*
 * Copies each selected item from the source protocol to the target one while driving a progress
 * controller, and uses the ImageCache limits to vet copies into or out of a local file system. For
 * each item it opens the target entry to size the progress bar, may rename the copy inside the
 * Local folder, fetches the data as a DataSink and appends it to the target. Store and application
 * errors show an alert over the connection's return screen and clean up the partial copy. The run
 * then ends through the InterruptedException path, which refreshes the view only when the source
 * is a local file system.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

public final class CopyTask implements ResultListener {

  private final MailProtocol localFolder;
  private final MailProtocol remoteFolder;
  private final Contact[] items;
  private final String accountId;
  private final FileBrowser connection;

  public CopyTask(FileBrowser connection, MailProtocol source,
                  MailProtocol target, Contact[] items, String accountId) {
    this.connection = connection;
    // The source is stored as remoteFolder and the target as localFolder; every copy reads from
    // remoteFolder and writes to localFolder.
    remoteFolder = source;
    localFolder = target;
    this.items = items;
    this.accountId = accountId;
  }

  /** Copies a set of messages from the source folder to the target one */
  public void onComplete(ProgressController ctl) {
    try {
      // download messages
      DataSink fetchedMessage = null;
      Contact currentItem = null;
      try {
        // lastImport is set when copying from a MessageFetcher into a LocalFileSystem, and
        // lastExport for the reverse direction.
        boolean lastImport = false, lastExport = false;
        long transferred = 0;
        if (localFolder instanceof LocalFileSystem &&
            remoteFolder instanceof MessageFetcher) {
          lastImport = true;
        }
        if (remoteFolder instanceof LocalFileSystem &&
            localFolder instanceof MessageFetcher) {
          lastExport = true;
        }
        for (int j = 0; j < items.length; j++) {
          // The recordId of the opened target entry sets the progress total, shown in 1024-byte
          // units labelled Kb.
          ctl.setProgress(localFolder.openFolder(items[j], accountId).recordId,
                          1024L, "Kb");
          ctl.setMessage(0L, items[j].emailAddress);
          ctl.showDisplay();
          currentItem = items[j];
          if (lastImport) {
            // check the file size limit
            long maxSize = ImageCache.maxUploadSize;
            if (maxSize <= -1) {
              throw new StoreException(Strings.SIZE_LIMIT_INVALID_TEXT);
            }
            if (maxSize > 0 && maxSize < items[j].recordId) {
              throw new StoreException(Strings.FILE_TOO_LARGE_TEXT);
            }
          }

          // When the item is already selectable in the Local source folder, the copy is named
          // Copy_x, then Copy1_x, Copy2_x and so on until remoteFolder.isSelectable rejects the
          // name. For example, if "a.txt" and "Copy_a.txt" both exist, the copy becomes
          // "Copy1_a.txt".
          if (remoteFolder.isSelectable(currentItem) &&
              remoteFolder.getName().equals("Local")) {
            // make name for the copy, by pre-pending the word Copy
            Contact dest = new Contact(items[j].emailAddress, (byte) 2);
            dest.displayName = items[j].displayName;
            dest.emailAddress = "Copy_" + items[j].emailAddress;
            for (int k = 1; remoteFolder.isSelectable(dest); k++) {
              dest.emailAddress = "Copy" + k + "_" + items[j].emailAddress;
            }
            currentItem = dest;
          }
          if (lastExport) { // check available space
            ( (LocalFileSystem) remoteFolder).openFolder(currentItem, null);
            // Opening the item first updates availableBytes. That value is checked against the
            // item's recordId, the size limit is checked as in the import branch, and the value is
            // then given to the fetcher as its offset.
            long available = ( (LocalFileSystem) remoteFolder).availableBytes;
            long limit = ImageCache.maxDownloadSize;
            if (limit <= -1) {
              throw new StoreException(Strings.SPACE_LIMIT_INVALID_TEXT);
            }
            if (limit > 0) {
              if (available < currentItem.recordId) {
                throw new StoreException(Strings.TOO_SMALL_TEXT);
              }
              if (limit < currentItem.recordId) {
                throw new StoreException(Strings.TOO_LARGE_TEXT);
              }
            }
            ( (MessageFetcher) localFolder).offset = available;
          }

          /** fetch a data sink containing the message */
          fetchedMessage = remoteFolder.fetchMessage(currentItem, true);
          // Upload sinks are tagged with the item's recordId.
          if (fetchedMessage instanceof MailUploader) {
            ( (MailUploader) fetchedMessage).messageId = currentItem.recordId;
          }
          /** append the message to the target folder */
          localFolder.appendMessage(items[j], fetchedMessage, ctl, accountId);
          // Closing and clearing these after each append means the handlers below only clean up
          // the item in progress.
          fetchedMessage.close();
          fetchedMessage = null;
          currentItem = null;
        }
      }
      catch (StoreException ex) {
        // This InterruptedException is thrown from a catch block, so it skips the sibling handler,
        // passes through finally and reaches the outer handler, which skips the success refresh.
        FileBrowser.cleanupCopy(fetchedMessage, remoteFolder, currentItem);
        MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, ex.getMessage(),
                                         AlertType.INFO, connection.midlet,
                                         connection.returnScreen);
        throw new InterruptedException();
      }

      catch (AppException ex) {
        FileBrowser.cleanupCopy(fetchedMessage, remoteFolder, currentItem);
        MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, ex.getMessage(),
                                         AlertType.INFO, connection.midlet,
                                         connection.returnScreen);
        throw new InterruptedException();
      }

      catch (InterruptedException ex) {
        // Runs when the controller interrupts: it ends an open upload and sends a null command to
        // the fetcher before cleaning up and rethrowing.
        try {
          // end any transfer that is in storage already
          if (fetchedMessage != null && fetchedMessage instanceof MailUploader) {
            ( (MailUploader) fetchedMessage).endMessage(null);
          }
          if (localFolder != null && localFolder instanceof MessageFetcher) {
            ( (MessageFetcher) localFolder).runCommand(null);
          }
        }
        catch (AppException ex1) {}
        catch (StoreException ex1) {}
        FileBrowser.cleanupCopy(fetchedMessage, remoteFolder, currentItem);
        throw ex;
      }
      finally {
        // tick runs on every path, whether the copy succeeded or failed.
        ctl.tick();
      }
      connection.refresh(true);
      return;
    }
    catch (InterruptedException ex) {
      try {
        // After a failed or cancelled run, the view is refreshed only when the source is a local
        // file system.
        if (remoteFolder instanceof LocalFileSystem) {
          connection.refresh(true);
        }
        return;
      }
      catch (AppException ex1) {
        return;
      }
      catch (StoreException ex1) {
        return;
      }
    }
    catch (SecurityException ex) {
      // A SecurityException resets the connection and shows the access-denied alert.
      connection.reset();
      MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE,
                                       Strings.ACCESS_DENIED_TEXT,
                                       AlertType.INFO, connection.midlet,
                                       connection.returnScreen);
      return;
    }
    catch (RuntimeException ex) {
      MainMIDlet.alertScreen.showAlert(Strings.FAILED_TITLE, ex.toString(),
                                       AlertType.INFO, connection.midlet,
                                       connection.returnScreen);
      return;
    }
    catch (Exception ex) {
      // Any other checked exception ends the task without an alert.
      return;
    }
  }
}
