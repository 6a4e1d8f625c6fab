/*
 * Shows the attachments of one mail a page at a time, fetched from the server. reload turns the
 * base class's zero-based page into a one-based QATT request and queues it on the shared monitor,
 * with this object as the listener. onResponse parses the reply, stores the page and its counts in
 * the PagedItemList base, and asks the base to load the requested page. joinItems fills the
 * MessageCanvas from MailHeader items and makes it current. Commands on the canvas come to
 * commandAction first; any error ends in an alert that returns to the previous screen.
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

public final class AttachmentListScreen extends PagedItemList implements ResponseListener, CommandListener{

    /**
     * Used with Display.getDisplay to switch screens and as the owner of error alerts.
     */
    private MainMIDlet midlet;
    /**
     * The canvas this list shows; it carries every command, and commandAction passes each command
     * on to it afterwards.
     */
    private MessageCanvas listForm;
    private Command backCommand;
    private Command firstPageCommand;
    private Command lastPageCommand;
    private Command nextPageCommand;
    private Command prevPageCommand;
    /**
     * Where Back returns to, and where an error alert goes when dismissed.
     */
    private Displayable previousScreen;
    private MailHeader mail = null;
    /**
     * Sent with every request and replaced when a QATTOK reply carries a folder argument.
     */
    private String folder = null;
    private String userId = null;

    public AttachmentListScreen(MainMIDlet midlet, Displayable previousScreen, MailHeader headers, String userId, String folder) {
	this.midlet = midlet;
        this.previousScreen = previousScreen;
    	this.userId = userId;
    	this.mail = headers;
	this.folder = folder;

        // In MIDP a lower priority number ranks higher, so next page (2) comes first among the
        // paging commands and Back (10) comes last.
        backCommand = new Command(Strings.backLabel, Command.EXIT, 10);
	nextPageCommand = new Command(Strings.nextPageLabel, Command.OK, 2);
        lastPageCommand = new Command(Strings.lastPageLabel, Command.OK, 3);
        prevPageCommand = new Command(Strings.prevPageLabel, Command.OK, 4);
        firstPageCommand = new Command(Strings.firstPageLabel, Command.OK, 5);

	// Starts with an empty PageList; joinItems clears and refills its lines for each page.
	listForm = new MessageCanvas(mail, new PageList());
    	listForm.addCommand(backCommand);
        listForm.addCommand(nextPageCommand);
        listForm.addCommand(lastPageCommand);
        listForm.addCommand(prevPageCommand);
        listForm.addCommand(firstPageCommand);

        // With this listener set, the canvas's own commandAction runs only when this class
        // forwards a command to it.
        listForm.setCommandListener(this);
    }

    /**
     * Runs the base class reload before sending the request.
     */
    protected final void reload(int page) throws Exception {
        super.reload(page);

        // The server counts pages from 1 and the base class from 0, so base page 0 is sent as "1";
        // onResponse undoes this with page - 1.
        page = page+1;

        // 83 = QATT
        MailCommand request = new MailCommand(83, MainMIDlet.screens.session);
        // Argument order is user id, folder, the mail's host, then the page number as text.
        request.addItem(userId);
        request.addItem(folder);
        request.addItem(mail.host);
        request.addItem(Integer.toString(page));

	    Settings account = MainMIDlet.screens;
	    // Passing this as the listener makes the reply arrive at onResponse or onError.
	    MainMIDlet.monitor.enqueue(account.email, request, this, false, null, -1, -1);
    }

    /**
     * Each paging command returns once handled. If the paging call throws, the error is shown
     * through onError and the command then still reaches the canvas at the end.
     */
    public final void commandAction(Command command, Displayable displayable) {

        try {
            if (command == nextPageCommand) {
                moveToNext();
                return;
            } else if (command == lastPageCommand) {
                moveToLast();
                return;
            } else if (command == prevPageCommand) {
                moveToPrev();
                return;
            } else if (command == firstPageCommand) {
                moveToFirst();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onError(ex.toString());
        }

        // Back does not return here, so the canvas also receives it after the display switch.
        if (command == backCommand) {
            Display display = Display.getDisplay(midlet);
            display.setCurrent(previousScreen);
        }

	//delegate command to canvas
        listForm.commandAction(command, displayable);
    }

    /**
     * Timers are cancelled even for a null error; with null, the loading indicator stays and no
     * alert appears.
     */
    public final void onError(final String error) {
        cancelTimers();
        if(error == null) return;
        PagedItemList.hideLoading();
        // The alert returns to previousScreen, not to this list.
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, error, AlertType.INFO, midlet, previousScreen);
    }

    /**
     * ReplyException goes back to the caller. Every other failure, including an unknown command
     * name or a malformed QATTOK, is shown through onError. Garbage collection runs in every case.
     */
    public final void onResponse(final String response, final Hashtable headers, final byte[] data) throws ReplyException  {
        try {
            // A null or empty reply is a ReplyException, so it goes back to the caller instead of
            // to onError.
            if(response == null || response.length() < 1) {//invalid response 
                throw new ReplyException(Strings.responseErrorPrefix + Strings.emptyResponseText);
            }

    		int code = 0;
            // split the response into lines
            String[] lines = AddressUtil.split(response, ProtocolCommand.RECORD_SEPARATOR);
            if( lines.length < 1 ) { // invalid response 
                throw new ReplyException(Strings.responseErrorPrefix + Strings.invalidResponseText);
            }

            // get command code
            String[] codeAndArgs = AddressUtil.split(lines[0], ProtocolCommand.FIELD_SEPARATOR);
            if( codeAndArgs.length < 1 ) { // invalid response 
                throw new ReplyException(Strings.responseErrorPrefix + Strings.invalidResponseText);
            }

            // get arguments
            codeAndArgs = AddressUtil.split(codeAndArgs[0], ProtocolCommand.ARGUMENT_SEPARATOR);
            if(codeAndArgs.length < 1) { // invalid response 
                  throw new ReplyException(Strings.responseErrorPrefix + Strings.invalidResponseText);
            }
            // The first field of the first line is split again into arguments: index 0 is the
            // command name, 1 is arg1, and for QATTOK 2 to 5 are page, pages, size and allMails,
            // with an optional folder at 6.
            code = ProtocolCommand.getCommandNo(codeAndArgs[0]);
            // A first line with only the command name gives an empty arg1.
            String arg1 = codeAndArgs.length > 1 ? codeAndArgs[1] : "";

        	switch(code){
                case 7: // EXPIRED
                    cancelTimers();
                    // arg1 is appended to the session-expired text shown by the alert.
                    MainMIDlet.screens.errorMessage = Strings.sessionExpiredText + " " + arg1;
                    MainMIDlet.screens.finishWithAlert();
                    break;
                case 41: // HAS_LOGIN
                    // This path calls clear() where EXPIRED calls cancelTimers().
                    clear();
                    MainMIDlet.screens.errorMessage = Strings.alreadyLoggedInText;
                    MainMIDlet.screens.finishWithAlert();
                    break;
    			case 84: // QATTOK
                            // Timers stop before parsing, so a malformed reply below still leaves
                            // them cancelled.
                            cancelTimers();
                            // The list is on the second line; without it the plain Exception
                            // reaches the general catch and shows the empty-list text through
                            // onError.
                            if(lines.length < 2) {
                                throw new Exception(Strings.emptyListText);
                            }

                            Vector v = ResponseParser.parseList(lines[1]);
                            if(v == null || v.size() < 1) {
                                throw new Exception(Strings.emptyListText);
                            }

                            if (v == null || v.size() < 1) {
                                throw new Exception(Strings.emptyListText);
                            } else {
                                try {
                            		// For arguments [name, arg1, 2, 5, 10, 43], page 2 is stored
                            		// at index 1, pageCount becomes 5 and pageSize 10. Too few
                            		// arguments throw an index exception that is rewrapped as a
                            		// Local Viewer Error.
                            		int page = Integer.parseInt(codeAndArgs[2]);
                            		int pages = Integer.parseInt(codeAndArgs[3]);
                            		int size = Integer.parseInt(codeAndArgs[4]);
                            		int allMails = Integer.parseInt(codeAndArgs[5]);

                            		String folder = this.folder;
                            		// The folder argument is optional. When it is absent, the
                            		// current folder stays.
                            		if (codeAndArgs.length > 6) {
						folder = codeAndArgs[6];
                            		}
                            		this.folder = folder;

                            		// insertPage takes the zero-based index, matching the +1
                            		// applied in reload.
                            		insertPage(page - 1, v);
                            		super.pageCount = pages;
                            		super.pageSize = size;
                                } catch (Exception e) {
                                    // parse server response fail
                                    e.printStackTrace();
                                    throw new Exception("Local Viewer Error :" + e.toString());
                        		}
                            }
                            // Runs only after the page and counts are stored, so the base class
                            // sees the new values.
                            loadPageItems(requestedPage, 0);
    			        break;
                        default:
                              // The general catch below turns this into an alert through onError.
                              throw new Exception("UnKnow Error :"+arg1.toString());
                    }
                } catch (ReplyException pe) {
                    // Rethrown unchanged so the sender, not this screen, handles protocol errors.
                    throw pe;
                } catch (Exception ex) {
                    // The message of the wrapped exception is shown; a null message only cancels
                    // timers.
                    onError(ex.getMessage());
                } finally {
                    //free up some memory
                    MainMIDlet.collectGarbage();
                }
    }

    /**
     * Each item must be a MailHeader whose extra is a String, because both casts are unchecked.
     * The size is the sum of those string lengths. For example, with currentPage 1, pageCount 5
     * and extras of length 3 and 4, the header reads 2/5 with the pages label, then the size
     * label, then 7 and the size unit.
     */
    public final void joinItems(Vector items) {
	listForm.lines.removeAllElements();
        // Resets the selection so it starts at the first item of the new page.
        listForm.lines.selected = 0;

        int allmails = 0;
        for (int i = 0; i < items.size(); ++i) {
            MailHeader skin = (MailHeader) items.elementAt(i);
	    allmails+= ((String) skin.extra).length();
            listForm.showItem(skin);
        }
	String allmail = Integer.toString(allmails);
        listForm.header = Integer.toString(currentPage+1)+"/"+Integer.toString(pageCount)+"("+Strings.pagesLabel+")"+" "+Strings.sizeLabel+":"+allmail+Strings.sizeUnit;
	// The canvas becomes current only after its lines and header are set.
	Display.getDisplay(midlet).setCurrent(listForm);
    }

}
