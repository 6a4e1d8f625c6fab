/*
 * Shows a form for editing a MessageRecord's sender and date strings, labelled as an email and a
 * secondary value, and writes them back through AddressBook. The static show method drops any
 * earlier form, builds a new one and displays it. The constructor pre-fills the fields, and
 * commandAction handles Back or Save. A successful save stores the record, reloads the given
 * AddressBook and the app's screens, then returns to the previous screen; any failure shows an
 * alert over this form.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountEditForm
  extends Form
  implements CommandListener
{
  private MainMIDlet midlet = null;
  
  /**
   * Shown again on Back and after a successful save.
   */
  private Displayable previous = null;
  
  private TextField emailField = null;
  private TextField passwordField = null;
  
  /**
   * Edited in place: Save overwrites its sender and date fields.
   */
  private MessageRecord account;
  
  private AddressBook accountManager = null;
  
  private Command backCommand;
  private Command saveCommand;
  
  /**
   * Only one form is kept; show releases it before building the next.
   */
  private static AccountEditForm instance = null;
  
  private AccountEditForm(String title, MessageRecord account, MainMIDlet midlet, Displayable previous, AddressBook accountManager)
  {
    super(title);
    
    this.midlet = midlet;
    this.previous = previous;
    
    this.account = account;
    
    this.accountManager = accountManager;
    
    this.saveCommand = new Command(Strings.saveCommandLabel, Command.OK, 1);
    this.backCommand = new Command(Strings.backCommandLabel, Command.BACK, 5);
    addCommand(this.saveCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
    
    // Only a record whose flags equal 1 pre-fills the fields. Any other value, such as 3, opens
    // both fields empty.
    String email = this.account.flags == 1 ? this.account.sender : "";
    String password = this.account.flags == 1 ? this.account.date : "";
    
    this.emailField = new TextField(Strings.emailLabel, email, 100, TextField.ANY);
    this.passwordField = new TextField(Strings.secondaryFieldLabel, password, 100, TextField.ANY);
    
    append(this.emailField);
    append(this.passwordField);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    if (c == this.backCommand) {
      Display.getDisplay(this.midlet).setCurrent(this.previous);
    }
    if (c == this.saveCommand)
    {
      boolean valid = true;
      // The check runs on the untrimmed text. On failure the alert returns to this form and the
      // record is left unchanged.
      if (!AddressUtil.isValidAddress(this.emailField.getString()))
      {
        valid = false;
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, Strings.invalidEmailMessage, AlertType.INFO, this.midlet, this);
      }
      if (valid) {
        try
        {
          // The record is changed before it is stored, so if saveAddress throws, the in-memory
          // record still holds the typed values.
          this.account.sender = this.emailField.getString().trim();
          this.account.date = this.passwordField.getString().trim();
          try
          {
            AddressBook.saveAddress(this.account);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            // Rewrapped so the outer catch reports it as a "Save Err:" alert.
            throw new Exception(e.toString());
          }
          this.accountManager.reload();
          try
          {
            MainMIDlet.screens.reloadRecords();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            throw new Exception(e.toString());
          }
          // Reached only when the save and both reloads succeed.
          Display.getDisplay(this.midlet).setCurrent(this.previous);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          
          // The alert returns to this form, so the typed values stay and Save can be retried.
          MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "Save Err:" + e.toString(), AlertType.INFO, MainMIDlet.instance, this);
        }
      }
    }
  }
  
  public static void show(String title, MessageRecord account, MainMIDlet midlet, Displayable previous, AddressBook accountManager)
  {
    if (instance != null)
    {
      instance = null;
      MainMIDlet.collectGarbage();
    }
    instance = new AccountEditForm(title, account, midlet, previous, accountManager);
    Display.getDisplay(midlet).setCurrent(instance);
  }
}
