/*
 * Public holder for one mail; unread and flags start as "0", subject and attachment null.
 */
package unnamed;

public final class MailEntry {

  public String subject;
  public String sender = "";
  public String recipient = "";
  public String date = "";
  public String unread = "0";
  public String flags = "0";
  public AttachmentListScreen attachment = null;
  public String folder = "";

}
