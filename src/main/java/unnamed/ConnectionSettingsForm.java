/*
 * Shows a form for one mail account's login and POP/SMTP server settings, and saves them as a
 * record in the RecordStore named by MailSettings.mailStoreName. show discards any earlier form
 * and opens a new one. The constructor fills the fields either from the passed values, for an
 * existing account, or from built-in defaults. On Save, commandAction validates the email and
 * password, packs seven values into a Vector and encodes it with MainMIDlet.settings.encodeMail.
 * It then either overwrites record recordId or adds a record, reloads the screens and returns to
 * returnTo; failures raise a "Save Err:" alert over the form.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ConnectionSettingsForm
  extends Form
  implements CommandListener
{
  private MainMIDlet midlet = null;
  
  /**
   * Shown on Back and after a successful save.
   */
  private Displayable returnTo = null;
  
  private TextField emailField = null;
  private TextField passwordField = null;
  
  private TextField popServerField = null;
  private TextField popPortField = null;
  
  private TextField smtpServerField = null;
  private TextField smtpPortField = null;
  
  /**
   * Used as the setRecord id, and only when existing is true.
   */
  private int recordId = 0;
  /**
   * No field edits it. It is stored as element 0 and names the address-book entry made for a new
   * account.
   */
  private String accountName;
  private String email = "";
  private String password = "";
  
  /**
   * Defaults used only for a new account; the constructor replaces all four when existing is true.
   */
  private String popServer = "pop..com";
  private String popPort = "110";
  
  private String smtpServer = "smtp..com";
  private String smtpPort = "25";
  
  /**
   * Decides on save between overwriting record recordId and adding a new record.
   */
  private boolean existing = false;
  
  private Command backCommand;
  private Command saveCommand;
  
  private static ConnectionSettingsForm instance = null;
  
  private ConnectionSettingsForm(String title, String accountName, final MainMIDlet midlet, Displayable returnTo, boolean existing, int recordId, String email, String password, String popServer, String popPort, String smtpServer, String smtpPort)
  {
    super(title);
    
    this.midlet = midlet;
    this.returnTo = returnTo;
    
    this.accountName = accountName;
    
    this.existing = existing;
    
    // When existing is false, the passed id and values are ignored. The form then opens with empty
    // email and password and the default servers, with ports 110 and 25.
    if (this.existing)
    {
      this.recordId = recordId;
      this.email = email;
      this.password = password;
      this.popServer = popServer;
      this.popPort = popPort;
      this.smtpServer = smtpServer;
      this.smtpPort = smtpPort;
    }
    
    // The lower priority value 1 ranks save ahead of back.
    this.saveCommand = new Command(Strings.saveCommandLabel, Command.OK, 1);
    this.backCommand = new Command(Strings.backCommandLabel, Command.BACK, 5);
    addCommand(this.saveCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
    
    append(Strings.accountSectionTitle);
    this.emailField = new TextField(Strings.emailLabel, this.email, 256, TextField.ANY);
    // PASSWORD masks the input. Email and password allow up to 256 characters, servers 100 and
    // ports 20.
    this.passwordField = new TextField(Strings.passwordLabel, this.password, 256, TextField.PASSWORD);
    
    this.popServerField = new TextField(Strings.popServerLabel, this.popServer, 100, TextField.ANY);
    // Port fields take any text; nothing here checks that they are numeric, and they are stored as
    // strings.
    this.popPortField = new TextField(Strings.popPortLabel, this.popPort, 20, TextField.ANY);
    
    this.smtpServerField = new TextField(Strings.smtpServerLabel, this.smtpServer, 100, TextField.ANY);
    this.smtpPortField = new TextField(Strings.smtpPortLabel, this.smtpPort, 20, TextField.ANY);
    
    append(this.emailField);
    append(this.passwordField);
    
    append(Strings.serverSectionTitle);
    append(this.popServerField);
    append(this.popPortField);
    
    append(this.smtpServerField);
    append(this.smtpPortField);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    if (c == this.backCommand) {
      Display.getDisplay(this.midlet).setCurrent(this.returnTo);
    }
    if (c == this.saveCommand)
    {
      boolean valid = true;
      // Email is checked first and password second, so only the first failing check shows an
      // alert. A password that is null or only spaces, such as "  ", counts as empty.
      if (!AddressUtil.isValidAddress(this.emailField.getString()))
      {
        valid = false;
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, Strings.invalidEmailMessage, AlertType.INFO, this.midlet, this);
      }
      else if ((this.passwordField != null) && ((this.passwordField.getString() == null) || (this.passwordField.getString().trim().length() < 1)))
      {
        valid = false;
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, Strings.emptyPasswordMessage, AlertType.INFO, this.midlet, this);
      }
      if (valid) {
        try
        {
          this.email = this.emailField.getString().trim();
          this.password = this.passwordField.getString().trim();
          
          // Server and port values are trimmed but not checked, so an empty field is saved as an
          // empty string.
          String popServer = this.popServerField.getString().trim();
          String popPort = this.popPortField.getString().trim();
          
          String smtpServer = this.smtpServerField.getString().trim();
          String smtpPort = this.smtpPortField.getString().trim();
          try
          {
            // Account fields are stored in this fixed order
            Vector vector = new Vector();
            // Each insert is at the current size, so this builds the list name, email, password,
            // POP server, POP port, SMTP server, SMTP port at indexes 0 to 6.
            vector.insertElementAt(this.accountName, 0);
            vector.insertElementAt(this.email, 1);
            vector.insertElementAt(this.password, 2);
            vector.insertElementAt(popServer, 3);
            vector.insertElementAt(popPort, 4);
            vector.insertElementAt(smtpServer, 5);
            vector.insertElementAt(smtpPort, 6);
            byte[] data = MainMIDlet.settings.encodeMail(vector);
            RecordStore store = null;
            if (this.existing)
            {
              try
              {
                // Opening with create true makes the store if it is absent. setRecord throws if
                // recordId is not in the store.
                store = RecordStore.openRecordStore(MailSettings.mailStoreName, true);
                store.setRecord(this.recordId, data, 0, data.length);
              }
              catch (Exception e)
              {
                // A failed write is rethrown, so the "Save Err:" alert shows and the form stays.
                e.printStackTrace();
                throw e;
              }
              finally
              {
                // The store is closed whether or not the write succeeded. Close errors are ignored
                // so they cannot replace the write error.
                try
                {
                  if (store != null) {
                    store.closeRecordStore();
                  }
                }
                catch (Exception ignored) {}
              }
            }
            else
            {
              try
              {
                store = RecordStore.openRecordStore(MailSettings.mailStoreName, true);
                // addRecord assigns a fresh record id, which this form does not keep.
                store.addRecord(data, 0, data.length);
              }
              catch (Exception e)
              {
                e.printStackTrace();
                throw e;
              }
              finally
              {
                try
                {
                  if (store != null) {
                    store.closeRecordStore();
                  }
                }
                catch (Exception ignored) {}
              }
              try
              {
                // A new account also gets its own address-book entry
                MessageRecord me = new MessageRecord(0, this.accountName, this.email, "myself");
                me.flags = 3;
                AddressBook.saveAddress(me);
              }
              catch (Exception e)
              {
                // A failed address-book save is only printed, so the new account record stays
                // stored and the save goes on.
                e.printStackTrace();
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
            // Rewrapped into a plain Exception that the outer catch shows as the "Save Err:"
            // alert.
            throw new Exception(e.toString());
          }
          try
          {
            // If this reload fails, the alert still appears even though the record has already
            // been written.
            MainMIDlet.screens.reloadRecords();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            throw new Exception(e.toString());
          }
          // Reached only when encoding, storing and refresh all succeeded.
          Display.getDisplay(this.midlet).setCurrent(this.returnTo);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          
          // The alert returns to this form with the entered values intact.
          MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "Save Err:" + e.toString(), AlertType.INFO, MainMIDlet.instance, this);
        }
      }
    }
  }
  
  /**
   * When existing is false, recordId and the six value arguments have no effect.
   */
  public static void show(String title, String accountName, MainMIDlet midlet, Displayable returnTo, boolean existing, int recordId, String email, String password, String popServer, String popPort, String smtpServer, String smtpPort)
  {
    if (instance != null)
    {
      instance = null;
      MainMIDlet.collectGarbage();
    }
    instance = new ConnectionSettingsForm(title, accountName, midlet, returnTo, existing, recordId, email, password, popServer, popPort, smtpServer, smtpPort);
    Display.getDisplay(midlet).setCurrent(instance);
  }
}
