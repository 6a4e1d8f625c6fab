/*
 * Shows one mail's body page by page on a MessageCanvas and handles that canvas's commands. reload
 * asks the server, through the shared monitor queue, for one page of the mail's folder. onResponse
 * parses the reply, stores the page counts, fills the mail's attachment list from a third section
 * and hands the body to insertPage. joinItems draws a page's items onto the canvas. The mark-read
 * path and the reply parser both read the selected row of the shared message list screen, so that
 * selection must still point at this mail.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MailboxScreen extends PagedItemList implements ResponseListener, CommandListener {
   private Command attachmentsCommand;
   private Command saveSenderCommand;
   private Command readCommand;
   private Command firstPageCommand;
   private Command lastPageCommand;
   private Command nextPageCommand;
   private Command replyCommand;
   private Command prevPageCommand;
   private Command addressBookCommand;
   private MessageCanvas messageCanvas;
   private Displayable previousScreen;
   private MainMIDlet midlet;
   private MailEntry currentMail = null;
   private ComposeForm attachmentView = null;

   /**
    * All commands go on the canvas rather than on this list, and the canvas reports them back
    * here. Lower priority values rank higher, so attachments (0) comes before mark-read (10).
    */
   public MailboxScreen(MainMIDlet midlet, Displayable previousScreen, MailEntry currentMail) {
      this.midlet = midlet;
      this.previousScreen = previousScreen;
      this.currentMail = currentMail;
      this.readCommand = new Command(Strings.markReadLabel, Command.EXIT, 10);
      this.attachmentsCommand = new Command(Strings.attachmentsLabel, Command.OK, 0);
      this.replyCommand = new Command(Strings.replyLabel, Command.OK, 1);
      this.nextPageCommand = new Command(Strings.nextPageLabel, Command.OK, 2);
      this.lastPageCommand = new Command(Strings.lastPageLabel, Command.OK, 3);
      this.prevPageCommand = new Command(Strings.prevPageLabel, Command.OK, 4);
      this.firstPageCommand = new Command(Strings.firstPageLabel, Command.OK, 5);
      this.addressBookCommand = new Command(Strings.addressBookLabel, Command.OK, 6);
      this.saveSenderCommand = new Command(Strings.saveSenderLabel, Command.OK, 7);
      // The canvas targets the mail itself, so its top rows show the sender and subject, and it
      // starts with an empty row list.
      this.messageCanvas = new MessageCanvas(this.currentMail, new PageList());
      this.messageCanvas.addCommand(this.attachmentsCommand);
      this.messageCanvas.addCommand(this.readCommand);
      this.messageCanvas.addCommand(this.replyCommand);
      this.messageCanvas.addCommand(this.nextPageCommand);
      this.messageCanvas.addCommand(this.lastPageCommand);
      this.messageCanvas.addCommand(this.prevPageCommand);
      this.messageCanvas.addCommand(this.firstPageCommand);
      this.messageCanvas.addCommand(this.addressBookCommand);
      this.messageCanvas.addCommand(this.saveSenderCommand);
      this.messageCanvas.setCommandListener(this);
   }

   /**
    * page is zero-based here but is sent one-based, so reload(0) asks for page "1". The reply
    * comes back to onResponse because this screen is passed as the listener.
    */
   protected final void reload(int page) throws Exception {
      super.reload(page);
      page++;
      MailCommand request;
      (request = new MailCommand(32, MainMIDlet.screens.session)).addItem(this.currentMail.folder);
      request.addItem(Integer.toString(page));
      MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, request, this, false, null, -1, -1);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Select or reply on the canvas opens a ComposeForm addressed to the sender that returns to
      // the canvas. Any earlier form is dropped first so it can be collected.
      if(displayable == this.messageCanvas && (command == List.SELECT_COMMAND || command == this.replyCommand)) {
         if(this.attachmentView != null) {
            this.attachmentView = null;
            System.gc();
         }

         (this.attachmentView = new ComposeForm(this.currentMail.sender, true, this.messageCanvas)).show();
         return;
      }

      // Paging commands return here. Every other command is first offered to the canvas, which
      // acts only on its own font commands, and then falls through to the checks below.
      try {
         if(command == this.nextPageCommand) {
            this.moveToNext();
            return;
         }

         if(command == this.lastPageCommand) {
            this.moveToLast();
            return;
         }

         if(command == this.prevPageCommand) {
            this.moveToPrev();
            return;
         }

         if(command == this.firstPageCommand) {
            this.moveToFirst();
            return;
         }

         this.messageCanvas.commandAction(command, displayable);
      } catch (Exception e) {
         e.printStackTrace();
         this.onError(e.toString());
      }

      // Marks the selected mail in the list as read (unread "0" and the read icon). It returns
      // to the previous screen even when the marking fails.
      if(command == this.readCommand) {
         try {
            int selectedIndex = MainMIDlet.screens.messageList.list.getSelectedIndex();
            MessageListScreen listScreen = MainMIDlet.screens.messageList;
            ((MailEntry)MainMIDlet.screens.messageList.getItem(listScreen.currentPage, selectedIndex)).unread = "0";
            String title = MainMIDlet.screens.messageList.list.getString(selectedIndex);
            MainMIDlet.screens.messageList.list.set(selectedIndex, title, Strings.readIcon);
         } catch (Exception e) {
            e.printStackTrace();
         }

         Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
      }

      // The attachment list exists only once onResponse has built it. Until then an info alert
      // stays over the canvas. When moveToFirst returns false, page 0 is shown directly.
      if(command == this.attachmentsCommand) {
         AttachmentListScreen attachment;
         if((attachment = this.currentMail.attachment) == null) {
            MainMIDlet.alertScreen.showAlert(Strings.errorTitle, Strings.noAttachmentText, AlertType.INFO, this.midlet, this.messageCanvas);
         } else {
            try {
               if(!attachment.moveToFirst()) {
                  attachment.showPage(0);
               }
            } catch (Exception e) {
               e.printStackTrace();
               this.onError(e.toString());
            }
         }
      }

      if(command == this.addressBookCommand) {
         AddressBook.show(Strings.addressBookLabel, this.midlet, this.messageCanvas, null);
         return;
      }

      // Stores the sender as an address-book record of type 3 for the current session, then
      // confirms with an alert over the canvas.
      if(command == this.saveSenderCommand) {
         if(this.currentMail == null) {
            return;
         }

         try {
            MessageRecord record;
            (record = new MessageRecord((byte)3, MainMIDlet.screens.session)).sender = this.currentMail.sender;
            AddressBook.saveAddress(record);
            MainMIDlet.alertScreen.showAlert(Strings.addressSavedTitle, Strings.addressSavedText, AlertType.INFO, this.midlet, this.messageCanvas);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            this.onError(e.toString());
            return;
         }
      }
   }

   /**
    * Timers are cancelled on every call. A null message stops there, with no loading indicator
    * hidden and no alert. Otherwise the alert leads back to the previous screen, leaving the mail
    * view.
    */
   public final void onError(String message) {
      this.cancelTimers();
      if(message == null) {
         return;
      }

      hideLoading();
      MainMIDlet.alertScreen.showAlert(Strings.errorTitle, message, AlertType.INFO, this.midlet, this.previousScreen);
   }

   /**
    * Sections are split by RECORD_SEPARATOR, the first section into commands, and the first command
    * into fields. fields[0] names the reply.
    */
   public final void onResponse(String response, Hashtable headers, byte[] body) throws ReplyException {
      try {
         // A null or empty reply is a protocol failure. ReplyException is rethrown to the caller,
         // unlike other exceptions, which end in onError.
         if(response == null || response.length() < 1) {
            throw new ReplyException(Strings.protocolErrorText + Strings.emptyResponseText);
         }

         String[] sections;
         if((sections = AddressUtil.split(response, ProtocolCommand.RECORD_SEPARATOR)).length < 1) {
            throw new ReplyException(Strings.protocolErrorText + Strings.badResponseText);
         }

         String[] commands;
         if((commands = AddressUtil.split(sections[0], ProtocolCommand.FIELD_SEPARATOR)).length < 1) {
            throw new ReplyException(Strings.protocolErrorText + Strings.badResponseText);
         }

         String[] fields;
         if((fields = AddressUtil.split(commands[0], ProtocolCommand.ARGUMENT_SEPARATOR)).length < 1) {
            throw new ReplyException(Strings.protocolErrorText + Strings.badResponseText);
         }

         int commandNo = ProtocolCommand.getCommandNo(fields[0]);
         // A reply with only the command name gives an empty message.
         String message = fields.length > 1 ? fields[1] : "";
         // Reply 7 (server error) and reply 41 (closed session) set an error message and call
         // finishWithAlert. Replies 33 and 39 become alerts through onError, 40 is ignored and 34
         // carries a page. Any other command number is reported as an unknown error.
         switch(commandNo) {
         case 7:
            this.cancelTimers();
            MainMIDlet.screens.errorMessage = Strings.serverErrorText + " " + message;
            MainMIDlet.screens.finishWithAlert();
            break;
         case 33:
            throw new Exception(Strings.errorTitle + ":" + message);
         case 34: {
            this.cancelTimers();
            // fields[2] is one-based, so "3" becomes page 2. fields[3] and fields[4] replace this
            // screen's page count and page size, and fields[7] to fields[9] set up the attachment
            // list. A reply with fewer than ten fields throws and ends in onError.
            int page = Integer.parseInt(fields[2]) - 1;
            int totalPages = Integer.parseInt(fields[3]);
            int linesPerPage = Integer.parseInt(fields[4]);
            Integer.parseInt(fields[5]);
            Integer.parseInt(fields[6]);
            int attachmentPages = Integer.parseInt(fields[7]);
            int attachmentPageSize = Integer.parseInt(fields[8]);
            int attachmentCount = Integer.parseInt(fields[9]);
            this.pageCount = totalPages;
            this.pageSize = linesPerPage;
            Vector items = new Vector();
            // The second section, when present, is the whole page body as one StringBox. Without
            // it the page is stored empty.
            if(sections.length > 1) {
               items.addElement(new StringBox(sections[1]));
            }

            // the third section lists the attachments of the selected mail
            if(sections.length > 2) {
               String attachmentData = sections[2];
               if(attachmentData != null && attachmentData.length() >= 1) {
                  // The attachments belong to the mail selected in the shared message list. Its
                  // list is created on first use with a MailHeader whose host holds the mail's
                  // subject, and this canvas as the screen to return to.
                  int selectedIndex = MainMIDlet.screens.messageList.list.getSelectedIndex();
                  MessageListScreen listScreen = MainMIDlet.screens.messageList;
                  MailEntry mail;
                  if((mail = (MailEntry)MainMIDlet.screens.messageList.getItem(listScreen.currentPage, selectedIndex)) != null) {
                     if(mail.attachment == null) {
                        MailHeader header = new MailHeader();
                        header.host = mail.subject;
                        mail.attachment = new AttachmentListScreen(this.midlet, this.messageCanvas, header, mail.folder, "");
                     }

                     AttachmentListScreen attachment = mail.attachment;
                     attachment.pageCount = attachmentPages;
                     attachment.pageSize = attachmentPageSize;
                     String[] entries = AddressUtil.split(attachmentData, ProtocolCommand.FIELD_SEPARATOR);

                     // A failure to parse the entries is only printed, so the mail page itself is
                     // still stored and shown.
                     try {
                        attachment.insertPage(0, ResponseParser.parseEntries(entries));
                        attachment.loadCount = attachmentCount;
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }

            this.insertPage(page, items);
            this.loadPageItems(this.requestedPage, 0);
            break;
         }
         case 39:
            throw new Exception(Strings.errorTitle + ":" + message);
         case 40:
            break;
         case 41:
            // A closed session clears the stored pages before the final alert.
            this.clear();
            MainMIDlet.screens.errorMessage = Strings.sessionClosedText;
            MainMIDlet.screens.finishWithAlert();
            break;
         default:
            throw new Exception("UnKnow Error :" + message.toString());
         }
      } catch (ReplyException e) {
         throw e;
      } catch (Exception e) {
         // Any other failure, number parsing included, becomes an alert through onError, and the
         // reply counts as handled.
         this.onError(e.getMessage());
         return;
      } finally {
         // Runs after every reply, whether it succeeded, was rethrown or ended in an alert.
         MainMIDlet.collectGarbage();
      }
   }

   /**
    * Rebuilds the canvas: the rows are emptied once, then each item is appended with showItem,
    * which adds sender, subject and info rows before each item's text. The size counts the
    * characters of all item texts. With currentPage 1, pageCount 5 and 120 characters, the header
    * reads "2/5", the page unit, then the size label, 120 and the size unit.
    */
   public final void joinItems(Vector items) {
      PageList pageList;
      (pageList = this.messageCanvas.lines).removeAllElements();
      pageList.selected = 0;
      int length = 0;

      for(int i = 0; i < items.size(); ++i) {
         StringBox item = (StringBox)items.elementAt(i);
         length += item.text.length();
         this.messageCanvas.showItem(item);
      }

      String size = Integer.toString(length);
      this.messageCanvas.header = Integer.toString(this.currentPage + 1) + "/" + Integer.toString(this.pageCount) + "(" + Strings.pageUnit + ")" + " " + Strings.sizeLabel + ":" + size + Strings.sizeUnit;
      Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
   }
}
