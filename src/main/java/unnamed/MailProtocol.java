/*
 * Abstract contract for a mail protocol: report its name and whether a folder is selectable, open
 * a named folder, and delete, append or fetch messages, failing with store or app exceptions.
 */
package unnamed;

public abstract class MailProtocol {

	public abstract boolean isSelectable(Contact folder);

	public abstract String getName();


	public abstract Contact openFolder(Contact mailbox, String folderName);
	public abstract void deleteMessage(Contact mailbox)throws StoreException, AppException;

	public abstract void appendMessage(Contact folder, DataSink msg,
			ProgressController flags,String fileName) throws StoreException, AppException,
			InterruptedException;

	public abstract DataSink fetchMessage(Contact msgItem, boolean withBody)
			throws AppException, StoreException;

}
