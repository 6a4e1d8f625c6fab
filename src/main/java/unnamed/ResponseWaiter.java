/*
 * Turns an asynchronous request and reply into a blocking read. readResponse enqueues command 97
 * on the shared monitor, passing itself as listener, then blocks in waitForWake until onResponse
 * or onError wakes it. The callbacks record the outcome in shared fields (done, failed,
 * errorMessage, length, expiry, responseData), which readResponse reads and then resets.
 * onResponse splits the reply's first field into a command token and its arguments. Depending on
 * the command, it stores data, shows an alert or finishing screen, or routes the failure through
 * onError.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class ResponseWaiter implements ResponseListener
{
    /**
     * Holds the reply body only when the reported length is positive; otherwise it is null.
     */
    private byte[] responseData = null;
    /**
     * Set by either callback. If it is already true when readResponse starts, no new request is
     * sent and the stored result is used.
     */
    private boolean done = false;
    String errorMessage;
    private Displayable returnScreen;
    boolean failed;
    /**
     * Stays -1 until a command 97 reply supplies a length.
     */
    int length;
    /**
     * Taken from an optional fourth argument of a 97 reply. It becomes 0 when that argument is not
     * a number.
     */
    long expiry;
    public int chunkSize;
    private boolean woken;
    
    public ResponseWaiter(final Displayable returnScreen) {
        this.failed = false;
        this.errorMessage = "";
        this.length = -1;
        this.expiry = -1L;
        this.chunkSize = -1;
        this.returnScreen = returnScreen;
    }
    
    /**
     * A null message is replaced by a generic text. Setting failed makes the next readResponse
     * throw this message.
     */
    public final void onError(final String errorMessage) {
        this.done = true;
        this.failed = true;
        String message = errorMessage;
        if (errorMessage == null) {
            message = "Net Error!";
        }
        this.errorMessage = message;
        this.wakeWaiter();
    }
    
    /**
     * Locks and notifies this waiter, which waitForWake waits on. woken keeps a wake that comes
     * before the wait.
     */
    private void wakeWaiter() {
        synchronized (this) {
        	this.woken = true;
        	this.notify();
        }
    }
    
    /**
     * dest must be at least as long as the stored reply, or arraycopy throws. The returned value
     * is the reported length, which can be zero or negative with nothing copied.
     */
    public final int readResponse(final byte[] dest) throws Exception {
        if (!this.done) {
            final MailCommand listMessagesCommand = new MailCommand(97, MainMIDlet.screens.session);
            MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, listMessagesCommand, this, false, null, -1, -1);
            this.waitForWake();
        }
        if (this.failed) {
            // The flags are cleared before throwing so the next call sends a fresh request.
            this.failed = false;
            this.done = false;
            throw new Exception(this.errorMessage);
        }
        try {
            // A reply of length zero or less stores no bytes, and only its length is returned.
            if (this.responseData != null) {
                System.arraycopy(this.responseData, 0, dest, 0, this.responseData.length);
            }
        }
        finally {
            // done is cleared even if the copy throws, so every call after a consumed result sends
            // a new request.
            this.done = false;
        }
        return this.length;
    }
    
    /**
     * Empty or malformed replies throw ReplyException straight to the caller. Every other
     * exception, including unknown commands, is turned into onError, which records the failure and
     * wakes the waiter.
     */
    public final void onResponse(String message, final Hashtable headers, final byte[] responseData) throws ReplyException {
        this.failed = false;
        this.done = true;
        try {
            if (message == null || message.length() < 1) {
                throw new ReplyException(Strings.errorPrefix + Strings.emptyResponse);
            }
            // Only the first field of the reply is examined. Within it, element 0 is the command
            // token and element 1 is the message.
            final String[] array = AddressUtil.split(message, ProtocolCommand.FIELD_SEPARATOR);
            if (array.length < 1) {
                throw new ReplyException(Strings.errorPrefix + Strings.malformedResponse);
            }
            final String[] array2 = AddressUtil.split(array[0], ProtocolCommand.ARGUMENT_SEPARATOR);
            if (array2.length < 1) {
                throw new ReplyException(Strings.errorPrefix + Strings.malformedResponse);
            }
            final int commandNo = ProtocolCommand.getCommandNo(array2[0]);
            message = array2[1];
            // Commands 95, 99 and 21 fail with the message. 22 shows an info alert that returns to
            // returnScreen. 41 and 7 finish the session with an alert. 93, 94 and 98 are accepted
            // with no action.
            switch (commandNo) {
            	case 95: {
                    throw new Exception(Strings.errorLabel + message);
                }
                case 22: {
                    MainMIDlet.alertScreen.showAlert(Strings.infoTitle, Strings.infoMessage, AlertType.INFO, MainMIDlet.instance, this.returnScreen);
                    break;
                }
                case 41: {
                	MainMIDlet.screens.errorMessage = Strings.doneMessage;
                    MainMIDlet.screens.finishWithAlert();
                    break;
                }
                case 93:
                case 94:
                case 98: {
                	 break;
                }
                case 97: {
                    // With arguments [token, text, "2048", "x"], length becomes 2048 and expiry
                    // becomes 0, because "x" does not parse.
                    this.length = Integer.parseInt(array2[2]);
                    if (array2.length > 3) {
                        try {
                            this.expiry = Long.parseLong(array2[3]);
                        }
                        catch (Exception ex2) {
                            this.expiry = 0L;
                        }
                    }
                    if (this.length > 0) {
                        this.responseData = responseData;
                        break;
                    }
                    this.responseData = null;
                    break;
                }
                case 99: {
                    throw new Exception(Strings.errorLabel + message);
                }
                case 7: {
                    MainMIDlet.screens.errorMessage = Strings.statusPrefix + " " + message;
                    MainMIDlet.screens.finishWithAlert();
                    break;
                }
                case 21: {
                    throw new Exception(Strings.errorLabel + message);
                }
                default: {
                    throw new Exception("UnKnow Error :" + message);
                }
            }
            // Reached only when no branch threw; failures wake the waiter through onError instead.
            this.wakeWaiter();
        }
        catch (ReplyException t) {
            throw t;
        }
        catch (Exception t2) {
            this.onError(t2.toString());
        }
        finally {
            // Runs after every reply, whatever its outcome.
            MainMIDlet.collectGarbage();
        }
    }
    
    /**
     * Waits until wakeWaiter has run since the last wake, which may be before this call, and takes
     * that wake. An interrupt ends the wait silently.
     */
    void waitForWake() {
        try {
            synchronized (this) {
            	while (!this.woken) {
            		this.wait();
            	}
            	this.woken = false;
            }
        }
        catch (InterruptedException ex) {}
    }
}
