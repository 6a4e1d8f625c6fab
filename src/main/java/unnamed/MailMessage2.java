package unnamed;

public final class MailMessage2 {

  public String messageId;
  public String sender = "";
  public String recipient = "";
  public String date = "";
  public String priority = "0";
  public String flags = "0";
  public MailListScreen2 attachment = null;
  public String folder = "";

}
