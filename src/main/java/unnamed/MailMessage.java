/*
 * Mail message stored as a Contact: it copies the address, type and record id from a folder
 * contact, then adds sender, subject, recipient and body bytes.
 */
package unnamed;

public final class MailMessage extends Contact {

	public MailMessage(Contact folder, String folderName, String sender, String subject,
			String recipient) {
		super(folder.emailAddress, folder.type);
		this.recordId = folder.recordId;
		this.folder = folderName;
		this.sender = sender;
		this.subject = subject;
		this.recipient = recipient;
	}

	public byte[] body;
	String sender, subject, folder, recipient;

}
