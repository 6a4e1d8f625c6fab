/*
 * Checked exception that DataSink.close declares, with or without a message.
 */
package unnamed;

public final class StoreException extends Exception {
   public StoreException(String message) {
      super(message);
   }

   public StoreException() {
   }
}
