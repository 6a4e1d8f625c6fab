/*
 * Writes bytes to a file through a FileConnection. The constructor creates the file when it is
 * absent and opens its output stream, write passes chunks to that stream, and close flushes it and
 * closes the stream and the connection. IOExceptions come back as AppException with the same
 * message.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileSink implements DataSink {
   private OutputStream stream;
   private FileConnection connection = null;

   public FileSink(FileConnection connection) throws IOException {
      this.stream = null;
      this.connection = null;
      this.stream = null;
      this.connection = connection;
      if(!connection.exists()) {
         connection.create();
      }

      // The file is created first so that openOutputStream has an existing file to open.
      this.stream = this.connection.openOutputStream();
   }

   public final int getBufferSize() {
      return 15360;
   }

   public final void write(byte[] data, int offset, int length) throws AppException {
      try {
         this.stream.write(data, 0, length);
      } catch (IOException e) {
         throw new AppException(e.getMessage());
      }
   }

   public final void close() throws AppException {
      try {
         this.stream.flush();
         this.stream.close();
         this.connection.close();
      } catch (IOException e) {
         // On failure the connection is still closed and its own error ignored, so the first error
         // is the one reported.
         try {
            this.connection.close();
         } catch (IOException ignore) {
         }
         throw new AppException(e.getMessage());
      }
   }
}
