/*
 * Shows one page of mail entries in an IMPLICIT List and drives paging, reading, deleting,
 * composing and new-mail checks from its commands. commandAction turns each command into a
 * PagedItemList navigation call, another screen, or a MailCommand enqueued on MainMIDlet.monitor
 * with this object as listener. Replies arrive in onResponse, which splits the response line into
 * records, fields and arguments, maps the command name to a number and updates the paged data.
 * joinItems then rebuilds the List from the fetched entries and refreshes the title. Errors from
 * either path go through onError, which cancels timers and alerts unless the message is null.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MessageListScreen extends PagedItemList implements ResponseListener, CommandListener {
    
    private MainMIDlet midlet;
    
    /**
     * Screen restored by Back and by error alerts.
     */
    private Displayable previousScreen;
    
    public List list;
    
    private Command saveSenderCommand, deleteMailCommand, backCommand, firstPageCommand, 
                    lastPageCommand, nextPageCommand, openCommand, prevPageCommand, newCommand, composeCommand, addressBookCommand, infoCommand;
    
    /**
     * At most one compose form is kept; a new compose request drops the old one first.
     */
    private ComposeForm composeForm = null;
    
    public MessageListScreen(MainMIDlet midlet, Displayable previousScreen) {
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        
        // Priorities order the commands in the device menu: Open at 0 comes first, while Back and
        // Save sender share 10.
        backCommand = new Command(Strings.back, Command.EXIT, 10);
        openCommand = new Command(Strings.open, Command.OK, 0);
        infoCommand = new Command(Strings.info, Command.OK, 1);
        nextPageCommand = new Command(Strings.nextPageLabel, Command.OK, 2);
        lastPageCommand = new Command(Strings.lastPageLabel, Command.OK, 3);
        prevPageCommand = new Command(Strings.prevPageLabel, Command.OK, 4);
        firstPageCommand = new Command(Strings.firstPageLabel, Command.OK, 5);
        composeCommand = new Command(Strings.compose, Command.OK, 6);
        deleteMailCommand = new Command(Strings.deleteMailLabel, Command.OK, 7);
        newCommand = new Command(Strings.newMessage, Command.OK, 8);
        addressBookCommand = new Command(Strings.addressBookLabel, Command.OK, 9);
        saveSenderCommand = new Command(Strings.saveSenderLabel, Command.OK, 10);
        
        // IMPLICIT, so picking an entry fires List.SELECT_COMMAND, which is handled like
        // openCommand.
        list = new List(Strings.messageList, Choice.IMPLICIT);
        list.addCommand(backCommand);
        list.addCommand(openCommand);
        list.addCommand(infoCommand);
        list.addCommand(nextPageCommand);
        list.addCommand(lastPageCommand);
        list.addCommand(prevPageCommand);
        list.addCommand(firstPageCommand);
        list.addCommand(composeCommand);
        list.addCommand(deleteMailCommand);
        list.addCommand(newCommand);
        list.addCommand(addressBookCommand);
        list.addCommand(this.saveSenderCommand);
        list.setCommandListener(this);
    }
    
    /**
     * Calls super.reload, then enqueues the fetch with this screen as listener, so the reply lands
     * in onResponse. -999 marks the new-mail request (command 45), the value case 51 also passes
     * to loadPageItems; any other page lists INBOX.
     */
    protected final void reload(int page) throws Exception {
        super.reload(page);
        
        MailCommand cmd = null;
        
        if (page == -999)
        {
            cmd = new MailCommand(45, MainMIDlet.screens.session);
            cmd.addItem(Integer.toString(page));
        } 
        else 
        {
            // Pages are 0-based here but sent 1-based: page 0 goes out as "1".
            page = page + 1;
            String folderName = "INBOX";
            
            cmd = new MailCommand(29, MainMIDlet.screens.session);
            cmd.addItem(new String(folderName));
            cmd.addItem(Integer.toString(page));
        }
        
        MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, cmd, this, false, null, -1, -1);
    }
    
    public final void commandAction(Command c, Displayable d) {
        // Selecting an entry and the Open command both open it in a MailboxScreen; an empty list
        // does nothing.
        if (d == list && (c == List.SELECT_COMMAND || c == this.openCommand)) 
        {
            if (list.size() < 1) 
            {
                return;
            }
            
            try {
                MailEntry selected = selectedItem();
                new MailboxScreen(midlet, list, selected).moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
                this.onError(e.toString());
            }
        } 
        else 
        {
            // Every other command runs in this chain, whose exceptions are reported through
            // onError.
            try {
                if (c == nextPageCommand) 
                {
                    moveToNext();
                } 
                else if (c == lastPageCommand) 
                {
                    moveToLast();
                } 
                else if (c == prevPageCommand) 
                {
                    moveToPrev();
                } 
                else if (c == firstPageCommand) 
                {
                    moveToFirst();
                } 
                else if (c == infoCommand) 
                {
                    if (list.size() < 1) 
                    {
                        return;
                    }
                    
                    MailEntry selected = selectedItem();
                    
                    StringBuffer buffer = new StringBuffer();
                    
                    // Text layout: From:sender, then subject, then Date: on its own line followed
                    // by the date; cc and flags lines are added only when they carry a value.
                    buffer.append(Strings.from);
                    buffer.append(":");
                    buffer.append(selected.sender);
                    buffer.append("\n");
                    buffer.append(selected.subject);
                    buffer.append("\n");
                    buffer.append(Strings.date);
                    buffer.append(":");
                    buffer.append("\n");
                    buffer.append(selected.date);
                    buffer.append("\n");
                    
                    String recipient = selected.recipient;
                    // A cc that is null, empty or the placeholder "(No cc)" is left out.
                    if (recipient != null && recipient.length() > 0 && !recipient.equals("(No cc)")) 
                    {
                        buffer.append(Strings.cc).append("：").append(recipient).append("\n");
                    }
                    
                    String flags = selected.flags;
                    // Flags that are empty or start with -1 are left out.
                    if (flags != null && flags.length() > 0 && !flags.startsWith("-1")) 
                    {
                        buffer.append(Strings.flags).append(":").append(flags);
                    }
                    
                    MainMIDlet.alertScreen.showAlert(Strings.info, buffer.toString(), AlertType.INFO, this.midlet, this.list);
                } 
                else if (c == deleteMailCommand) 
                {
                    // ... if not mails in list, bail out ...
                    if (list.size() < 1) 
                    {
                        return;
                    }
                    
                    MailEntry selected = selectedItem();
                    
                    // Delete sends command 23 naming the selected entry's folder field and shows
                    // the loading indicator; the List itself is only edited in the case 25 branch
                    // of onResponse.
                    MailCommand cmd = new MailCommand(23, MainMIDlet.screens.session);
                    
                    cmd.addItem(selected.folder);
                    
                    MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, cmd, this, false, null, -1, -1);
                    PagedItemList.showLoading();
                } 
                else if (c == composeCommand) 
                {
                    MailEntry headers = null;
                    
                    // selectedItem throws when nothing is found, which here leaves headers null,
                    // so the form gets an empty sender and mails false.
                    try {
                        headers = this.selectedItem();
                    } catch (Exception e) {
                        // ... no mails in current folder ...
                    }
                    
                    String sender = "";
                    if (headers == null) 
                    {
                        sender = "";
                    } 
                    else 
                    {
                        sender = headers.sender;
                    }
                    
                    boolean mails = headers != null;
                    
                    // ... if an instance of compose form already exists, delete it ...
                    if (this.composeForm != null) 
                    {
                        // Dropping the reference before System.gc lets the old form be collected
                        // before the new one is built.
                        this.composeForm = null;
                        System.gc();
                    }
                    
                    this.composeForm = new ComposeForm(sender, mails, this.list);
                    this.composeForm.show();
                } 
                else if (c == newCommand) 
                {
                    // -999 is the value reload treats as the new-mail request.
                    this.showPage(-999);
                } 
                else if (c == this.addressBookCommand)
                {
                    AddressBook.show(Strings.addressBookLabel, midlet, list, null);
                }
                else if (c == this.saveSenderCommand) 
                {
                    if (list.size() < 1) 
                    {
                        return;
                    }
                    
                    try {
                        MailEntry selected = selectedItem();
                        // The constructor stores the session string in subject and sets flags to
                        // 3; only sender is then filled from the selected entry.
                        MessageRecord record = new MessageRecord((byte)3, MainMIDlet.screens.session);
                        record.sender = selected.sender;
                        
                        AddressBook.saveAddress(record);
                        MainMIDlet.alertScreen.showAlert(Strings.addedTitle, Strings.addedText, AlertType.INFO, midlet, list);
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.onError(e.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.onError(e.toString());
            }
            
            // ... are we going back? ...
            if (c == backCommand) 
            {
                // Back is checked after the chain, so it returns to previousScreen whatever
                // happened above.
                Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
            }
        }
    }
    
    /**
     * Looks up the entry at the List's selected index on the current page. A null result becomes
     * an exception with Strings.noMessage, which callers turn into an error alert or, for compose,
     * ignore.
     */
    private MailEntry selectedItem() throws Exception {
        MailEntry selected = null;
        
        Object result = null;
        
        if ((result = this.getItem(super.currentPage, list.getSelectedIndex())) == null) 
        {
            throw new Exception(Strings.noMessage);
        } 
        else 
        {
            selected = (MailEntry) result;
        }
        return selected;
    }
    
    public final void onError(String errorMessage) {
        // Timers are cancelled for every call, including the null case that returns before hiding
        // the loading indicator.
        cancelTimers();
        
        // ... was process cancelled? ...
        if (errorMessage == null) 
        {
            return;
        }
        
        hideLoading();
        
        // The alert returns to previousScreen, not to the list.
        MainMIDlet.alertScreen.showAlert(Strings.error, errorMessage, AlertType.INFO, midlet, previousScreen);
    }
    
    /**
     * The response line is split by RECORD_SEPARATOR into lines, the first line by
     * FIELD_SEPARATOR, and its first field by ARGUMENT_SEPARATOR into a command name and optional
     * result. An empty result at any step throws ReplyException, which is rethrown to the caller;
     * every other exception is shown through onError, and garbage collection runs in all cases.
     */
    public final void onResponse(String responseLine, Hashtable headers, byte[] body) throws ReplyException {
        String[] cmdLine = null;
        String[] args = null;
        
        try {
            if (responseLine == null || responseLine.length() < 1) 
            {
                throw new ReplyException(new StringBuffer().append(Strings.serverError).append(Strings.errorDetail).toString());
            }
            
            // ... tokenize string into fields ...
            String[] msgLines = null;
            msgLines = AddressUtil.split(responseLine, ProtocolCommand.RECORD_SEPARATOR);
            
            if (msgLines.length < 1) 
            {
                throw new ReplyException(new StringBuffer().append(Strings.serverError).append(Strings.badResponse).toString());
            }
            
            // ... extract protocol command name ...
            cmdLine = AddressUtil.split(msgLines[0], ProtocolCommand.FIELD_SEPARATOR);
            
            if (cmdLine.length < 1) 
            {
                throw new ReplyException(new StringBuffer().append(Strings.serverError).append(Strings.badResponse).toString());
            }
            
            String command = cmdLine[0];
            
            // ... extract protocol command arguments ...
            args = AddressUtil.split(command, ProtocolCommand.ARGUMENT_SEPARATOR);
            
            if (args.length < 1) 
            {
                throw new ReplyException(new StringBuffer().append(Strings.serverError).append(Strings.badResponse).toString());
            }
            
            // ... set the context for this specific case ...
            String cmdName = args[0];
            // With only a name, result is the empty string, so the error branches can still build
            // a message.
            String result = args.length > 1 ? args[1] : "";
            
            // The switch works on the number ProtocolCommand assigns to the name, not on the name
            // itself.
            int cmdDomain = ProtocolCommand.getCommandNo(cmdName);
            
            // ... decode command ...
            switch(cmdDomain) {
            case 7:
                // ... cancel timeout watcher ...
                cancelTimers();
                
                MainMIDlet.screens.errorMessage = new StringBuffer().append(Strings.statusOk).append(" ").append(result).toString();
                MainMIDlet.screens.finishWithAlert();
                break;
                
            // These codes prefix the server text with Strings.error, while case 24 shows it bare;
            // being thrown inside the try, both reach onError.
            case 18:
            case 30:
            case 33:
            case 36:
            case 46:
                throw new Exception(new StringBuffer().append(Strings.error).append(":").append(result).toString());
                
            case 24:
                throw new Exception(result);
                
            // These acknowledgements need no action.
            case 19:
            case 34:
            case 37:
            case 47:
                break;
            // Removes the entry selected in the List when the reply arrives, then shrinks the
            // counts. lastItemOnPage is true when the last page holds a single entry: with page
            // lengths 10, 10, 1 and pageCount 3, pageCount drops to 2.
            case 25:
                hideLoading();
                boolean lastItemOnPage = false;
                
                int index = indexOfPage(super.pageCount - 1);
                // A negative index from indexOfPage gives pageLength -1, which never matches 1.
                int pageLength = index < 0 ? -1 : ((Integer)super.pageLengths.elementAt(index)).intValue();
                
                if (pageLength == 1) 
                {
                    lastItemOnPage = true;
                }
                
                
                this.removeItem(super.currentPage, list.getSelectedIndex());
                
               // loadCount is the total shown after the colon in the title.
               int count = super.loadCount;
               super.loadCount = count - 1;
               
               if (lastItemOnPage && super.pageCount > 0) 
               {
                   this.pageCount--;
               }
               
               updateTitle();
            
               this.showPage(super.currentPage);
            
                break;
                
            // A page listing: ResponseParser.loadMessages reads the entries from the response
            // lines and arguments, then the page stored in requestedPage is loaded.
            case 31:
                cancelTimers();
                
                int mailCount = ResponseParser.loadMessages(this, msgLines, args);
                updateTitle();
                
                this.loadPageItems(super.requestedPage, 0);
                break;
                
            // Clears the paged data before leaving with the finish message.
            case 41:
                clear();
                MainMIDlet.screens.errorMessage = Strings.finishMessage;
                MainMIDlet.screens.finishWithAlert();
                break;
                
            // Reply to the -999 new-mail request: the parsed count goes to loadPageItems and into
            // the alert, so 3 gives Strings.fetchedPrefix followed by 3, while 0 gives
            // Strings.noMessagesText.
            case 51:
                cancelTimers();
                
                mailCount = ResponseParser.loadMessages(this, msgLines, args);
                this.loadPageItems(-999, mailCount);
                
                boolean newMail = mailCount > 0;
                
                String alertResult = Strings.noMessagesText;
                
                if (newMail) 
                {
                    alertResult = new StringBuffer().append(Strings.fetchedPrefix).append(mailCount).toString();
                }
                
                updateTitle();
                MainMIDlet.alertScreen.showAlert(Strings.messageList, alertResult, AlertType.INFO, this.midlet, this.list);
                break;
                
            default:
                throw new Exception(new StringBuffer().append("UnKnow Error :").append(result.toString()).toString());
            }
        } catch (ReplyException e) {
            // Rethrown so the caller, not this screen, handles an unusable response.
            throw e;
        } catch (Exception e) {
            onError(e.toString());
        } finally {
            // ... try and free some mem for j2me ...
            MainMIDlet.collectGarbage();
        }
    }
    
    /**
     * Title format: current page (1-based), slash, page count, Strings.of in parentheses,
     * Strings.page, colon, loadCount; for example, currentPage 0, pageCount 3 and loadCount 25
     * give a title that starts with 1/3 and ends with :25.
     */
    private void updateTitle() {
        StringBuffer pager = new StringBuffer();
        
        pager.append(Integer.toString(this.currentPage + 1)).append("/");
        
        pager.append(Integer.toString(this.pageCount)).append("(").append(Strings.of).append(")").append(" ").append(Strings.page).append(":");
        
        pager.append(Integer.toString(this.loadCount));
        
        this.list.setTitle(pager.toString());
    }
    
    /**
     * Empties the List row by row, then adds one row per fetched entry, labelled with its date,
     * before updating the title and showing the list.
     */
    public final void joinItems(Vector fetchedItems) {
        while (list.size() > 0) {
            list.delete(0);
        }
        
        for (int i = 0; i < fetchedItems.size(); i++) 
        {
            MailEntry mailMessage = (MailEntry)fetchedItems.elementAt(i);
            
            // Unread "1" gets the unread image, and any other value gets the read one.
            if (mailMessage.unread.equals("1")) 
            {
                list.append(mailMessage.date, Strings.unread);
            } 
            else 
            {
                list.append(mailMessage.date, Strings.read);
            }
        }
        
        updateTitle();
        Display.getDisplay(midlet).setCurrent(this.list);
    }
}
