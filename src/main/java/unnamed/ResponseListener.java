package unnamed;

import java.util.Hashtable;

/**
 * Callbacks for the outcome of a request. onResponse may throw ReplyException to the sender.
 */
public abstract interface ResponseListener {
    public abstract void onResponse(String response, Hashtable headers, byte[] data) throws ReplyException;
    public abstract void onError(String error);
}
