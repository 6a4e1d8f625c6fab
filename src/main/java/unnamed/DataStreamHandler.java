/*
 * Implements a mail protocol where only appendMessage does real work. It streams a message body
 * into a data sink in chunks sized by the sink and reports the running byte total to a progress
 * controller. The other overrides return the given contact, an empty string, false or null, or do
 * nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataStreamHandler extends MailProtocol
{
    @Override
    public final Contact openFolder(final Contact contact, final String s) {
        return contact;
    }

    @Override
    public final void deleteMessage(final Contact contact) {
    }

    @Override
    public final String getName() {
        return "";
    }
    
    public final boolean isSelectable(final Contact contact) {
        return false;
    }

    @Override
    public final DataSink fetchMessage(final Contact contact, final boolean b) {
        return null;
    }

    @Override
    public final void appendMessage(final Contact obj, final DataSink dataSink, final ProgressController response, final String s) throws StoreException, AppException, InterruptedException {
        if (obj instanceof MailMessage) {
            // When the sink is a MailUploader, it is handed the whole message through sendMessage
            // before any body bytes are written to it.
            if (dataSink instanceof MailUploader) {
                ((MailUploader)dataSink).sendMessage((MailMessage)obj);
            }
            final InputStream inputStream = new DataInputStream(new ByteArrayInputStream(((MailMessage)obj).body));
            try {
                long n = 0L;
                // The chunk size comes from the sink. A 1000-byte body with a 512-byte buffer
                // takes two reads, of 512 and 488 bytes.
                final byte[] b = new byte[dataSink.getBufferSize()];
                while (true) {
                    final int read = inputStream.read(b);
                    if (read == -1) {
                        break;
                    }
                    dataSink.write(b, 0, read);
                    n += read;
                    // advance gets the cumulative count, not the chunk size. In the example above
                    // it is called with 512 and then 1000.
                    response.advance(n);
                }
            }
            catch (IOException ex) {
                // Read or write failures reach the caller as AppException, carrying only the
                // original message.
                throw new AppException(ex.getMessage());
            }
            finally {
                try {
                    inputStream.close();
                }
                catch (IOException ex2) {}
            }
        }
        else {
            // Any contact that is not a MailMessage is rejected before anything is written.
            throw new AppException("Err params");
        }
    }
}
