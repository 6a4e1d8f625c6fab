/*
 * Checked exception for an unusable server reply, with an optional message.
 */
package unnamed;

public final class ReplyException extends Exception
{
    public ReplyException(String message) {
        super(message);
    }
    
    public ReplyException() {
    }
}
