/*
 * Uploads a message to the server as a series of command exchanges over one shared ResponseWaiter.
 * sendMessage posts the header fields, write streams the body in chunks, close sends a terminator
 * when needed, and endMessage sends a command with no arguments. Every exchange enqueues a
 * MailCommand on MainMIDlet.monitor, blocks in waitForWake until the waiter is woken, then turns a
 * set failed flag into an exception. The first write sends the folder and messageId, so messageId
 * has to be set beforehand. That write also leaves the chunk size and last chunk length on the
 * waiter for close to read.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;

public final class MailUploader implements DataSink {
    
    /**
     * Handed to the monitor as the response target; its failed, errorMessage, length and chunkSize
     * fields carry state between calls.
     */
    ResponseWaiter connection = null;
    private String folder = null;
    /**
     * False until the first write succeeds; it selects between the opening command, which names
     * folder and id, and the continuation command.
     */
    private boolean chunkSent;
    
    /**
     * Starts at -1 and is sent as text with the first chunk, so callers assign it before writing.
     */
    public long messageId;  

    public MailUploader(ResponseWaiter connection, String folder) throws AppException {
        chunkSent = false;
        messageId = -1;
        try {
            // ... initialize object ...
            this.connection = connection;
            this.folder = folder;
            this.chunkSent = false;
        } catch (Exception e) {
            throw new AppException("Server message: " + e.getMessage());
        }
    }
    
    /**
     * A failed reply reaches the caller as AppException.
     */
    public final void endMessage(MailMessage headers) throws AppException,
            StoreException {
        // Command 94 goes out with no arguments and no body bytes; any failure, including one
        // reported by the server, ends as AppException.
        try {
            // ... make our connection handy ...
            ResponseWaiter connection = this.connection;
            
            try {
                // ... instantiate mail command ...
                MailCommand replyCmd = new MailCommand(94, MainMIDlet.screens.session);
                
                // ... contact server ...
                MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, replyCmd, connection, false, null, -1, -1);
                
                // ... wait for reply ...
                connection.waitForWake();
                
                // ... bail out on error ...
                if (connection.failed) {
                    // Cleared before throwing so the same waiter starts the next exchange without
                    // a stale failure.
                    connection.failed = false;
                    
                    throw new Exception(connection.errorMessage);
                }
            } catch (Exception e) {
                // ... pass error on ...
                throw new AppException(e.getMessage());
            }
        } catch (Exception e) {
            throw new AppException(e.getMessage());
        }
    }
    
    public final int getBufferSize() {
        // This is the same value write stores in chunkSize, which close compares against the last
        // chunk length.
        return ImageCache.uploadChunkSize;
    }
    
    public final void sendMessage(MailMessage headers) throws AppException, StoreException {
        try {
            // ... make our connection handy ...
            ResponseWaiter connection = this.connection;
            MailMessage msg = headers;
            
            try {
                // ... instantiate mail command ...
                MailCommand sendCmd = new MailCommand(20, MainMIDlet.screens.session);
                
                // ... add all message parameters ...
                sendCmd.addItem(msg.folder);
                // After the folder, fields go out in a fixed order: sender, subject, recipient,
                // then email address.
                sendCmd.addItem(msg.sender);
                sendCmd.addItem(msg.subject);
                sendCmd.addItem(msg.recipient);
                sendCmd.addItem(msg.emailAddress);
                
                // ... contact server ...
                MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, sendCmd, connection, false, null, -1, -1);
                
                // ... wait for reply ...
                connection.waitForWake();
                
                // ... bail out on error ...
                if (connection.failed) {
                    connection.failed = false;
                    
                    throw new Exception(connection.errorMessage);
                }
            } catch (Exception e) {
                // Any failure in the exchange is wrapped as IOException so the outer catch reports
                // it as AppException rather than StoreException.
                throw new IOException(e.getMessage());
            }
        } catch (IOException e) {
            throw new AppException(e.getMessage());
        } catch (Exception e) {
            throw new StoreException(e.getMessage());
        }
    }
    
    /**
     * Sends one body chunk per call, the bytes b[0..len); the first call opens the upload with
     * command 92 and later calls append with command 93.
     */
    public final void write(byte[] b, int off, int len) throws AppException {
        try {
            if (chunkSent == false) {
                // ... make our connection handy ...
                ResponseWaiter connection = this.connection;
                // Stored for close, which compares it with the length of the last chunk sent.
                connection.chunkSize = ImageCache.uploadChunkSize;
                
                String folderName = this.folder;
                long currentId = this.messageId;
                int end = len;
                int begin = 0;
                byte[] buffer = b;
                
                try {
                    MailCommand pushCmd = new MailCommand(92, MainMIDlet.screens.session);
                    
                    // ... add all message parameters ...
                    pushCmd.addItem(folderName);
                    pushCmd.addItem(Long.toString(currentId));
                    // Kept on the waiter as the last chunk length; close uses it to decide whether
                    // a terminator is needed.
                    connection.length = end - begin;
                    pushCmd.addItem(Integer.toString(connection.length));
                    
                    // ... contact server ...
                    MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, pushCmd, connection, false, buffer, begin, end);
                    
                    // ... wait for reply ...
                    connection.waitForWake();
                    
                    // ... bail out on error ...
                    if (connection.failed) {
                        connection.failed = false;
                        
                        throw new Exception(connection.errorMessage);
                    }
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
                // Flipped only after a successful reply, so a failed first chunk leaves the next
                // write to retry the opening command.
                chunkSent = !chunkSent;
            } else {
                // ... make our connection handy ...
                ResponseWaiter connection = this.connection;
                int end = len;
                int begin = 0;
                byte[] buffer = b;
                
                try {
                    MailCommand pushCmd = new MailCommand(93, MainMIDlet.screens.session);
                    
                    // Continuation chunks carry only their length; the folder and id from the
                    // opening command are not repeated.
                    connection.length = end - begin;
                    pushCmd.addItem(Integer.toString(connection.length));
                    
                    // ... contact server ...
                    MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, pushCmd, connection, false, buffer, begin, end);
                    
                    // ... wait for reply ...
                    connection.waitForWake();
                    
                    // ... bail out on error ...
                    if (connection.failed) {
                        connection.failed = false;
                        
                        throw new Exception(connection.errorMessage);
                    }
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new AppException(e.getMessage());
        }
    }

    public final void close() throws AppException, StoreException {
        try {
            // ... verify termination is needed ...
            ResponseWaiter connection = this.connection;
            // Example with chunkSize 1024: chunks of 1024, 1024 and 452 leave length 452, so close
            // returns at once; chunks of 1024 and 1024 leave 1024, so the command below is sent.
            if (connection.length < connection.chunkSize)
                return;
            
            try {
                // ... instantiate mail command ...
                MailCommand closeCmd = new MailCommand(93, MainMIDlet.screens.session);
                
                // Unlike a data chunk, this command 93 carries -1 as its length and an empty
                // second item, and no byte buffer is enqueued with it.
                closeCmd.addItem("-1");
                closeCmd.addItem("");
                
                // ... contact server ...
                MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, closeCmd, connection, false, null, -1, -1);
                
                // ... wait for reply ...
                connection.waitForWake();
                
                // ... bail out on error ...
                if (connection.failed) {
                    connection.failed = false;
                    
                    throw new Exception(connection.errorMessage);
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } catch (IOException e) {
            throw new AppException(e.getMessage());
        } catch (Exception e) {
            throw new StoreException(e.getMessage());
        }
    }
}
