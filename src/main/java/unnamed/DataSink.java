/*
 * Destination for byte chunks: callers write data, then close it.
 */
package unnamed;

public interface DataSink {
   int getBufferSize();

   void write(byte[] data, int offset, int length) throws AppException;

   void close() throws AppException, StoreException;
}
