/*
 * Collects To, Cc, Subject and Body in four text fields and acts on them through commands. Send
 * validates the fields, then queues a MailCommand built from them on MainMIDlet.monitor with this
 * form as listener. Attach file passes the fields to a FileBrowser kept between uses. Photo opens
 * a CameraForm once media support is detected. Address book opens the AddressBook with the
 * addresses split on ";". A server reply arrives at onResponse, which decodes the first line's
 * command number and shows an alert or finishes. onError hides the loading indicator and shows an
 * alert.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Compose screen that collects To, Cc, Subject and Body, then sends them, sends them with a file
 * attached, opens the camera or opens the address book. It also receives the server's reply to a
 * send.
 */
public final class ComposeForm extends Form implements ResponseListener,
CommandListener
{
  private Command addressBookCommand;
  
  private Command backCommand;
  
  private Command sendCommand;
  
  private Command photoCommand;
  
  private Command attachFileCommand;
  
  private Displayable previousScreen;
  
  private FileBrowser fileBrowser = null;
  
  /**
   * Prefills To unless getFromReceived is true, in which case the given defaultSender replaces it.
   */
  private String defaultSender = "@.com";
  
  public ComposeForm(String defaultSender,boolean getFromReceived,
      Displayable previousScreen)
  {
    super(Strings.composeTitle);
    if (getFromReceived) { this.defaultSender=defaultSender; }
    this.previousScreen = previousScreen;
    // A lower priority is more important, so Send leads the OK commands, followed by Attach file,
    // Photo and Address book.
    sendCommand = new Command(Strings.sendLabel, Command.OK, 1);
    attachFileCommand = new Command(Strings.attachFileLabel, Command.OK, 2);
    photoCommand = new Command(Strings.photoLabel, Command.OK, 3);
    addressBookCommand = new Command(Strings.addressBookLabel, Command.OK, 4);
    // Back has its own type and a priority after the four OK commands.
    backCommand = new Command(Strings.backLabel, Command.BACK, 6);
    addCommand(sendCommand);
    addCommand(attachFileCommand);
    addCommand(photoCommand);
    addCommand(addressBookCommand);
    addCommand(backCommand);
    setCommandListener(this);
    // To, Cc and Subject accept up to 256 characters; Body accepts up to 512.
    toField = new TextField(Strings.toLabel, this.defaultSender, 256, TextField.ANY);
    ccField = new TextField(Strings.ccLabel, "", 256, TextField.ANY);
    subjectField = new TextField(Strings.subjectLabel, Strings.defaultText, 256, TextField.ANY);
    bodyField = new TextField(Strings.bodyLabel, Strings.defaultText, 512, TextField.ANY);
    append(toField);
    append(ccField);
    append(subjectField);
    append(bodyField);
  }
  
  public void show()
  {
    Display.getDisplay(MainMIDlet.instance).setCurrent(this);
  }
  
  /**
   * Trims the fields and rewrites them in place, so the shown text changes even when validation
   * fails. For example, To "Team (Sales) box" becomes " box" after the first ")" and then "box".
   */
  private boolean validate()
  {
    if (toField.getString() != null)
    {
      // When To holds both "(" and ")", the text up to and including the first ")" is cut off.
      if ((toField.getString().indexOf(")") >= 0)
          && (toField.getString().indexOf("(") >= 0))
      {
        toField.setString(toField.getString().substring(
            toField.getString().indexOf(")") + 1));
      }
      toField.setString(toField.getString().trim());
    }
    if (ccField.getString() != null)
    {
      ccField.setString(ccField.getString().trim());
    }
    // To must pass isValidAddressList; Cc is checked only when it is non-empty.
    if (!AddressUtil.isValidAddressList(toField.getString()))
    {
      return false;
    }
    else if ((!(ccField.getString() == null))
        && (ccField.getString().length() > 0)
        && (!AddressUtil.isValidAddressList(ccField.getString())))
    {
      return false;
    }
    // At least one of Subject or Body must hold text.
    if (((subjectField.getString() == null)
        || (subjectField.getString().length() < 1))
        && ((bodyField.getString() == null) || (bodyField.getString().length() < 1)))
    {
      return false;
    }
    return true;
  }
  
  public void commandAction(Command c, Displayable d)
  {
    if (c == backCommand)
    {
      // Clearing the file browser means the next Attach file builds a new FileBrowser from the
      // current fields.
      if (fileBrowser != null)
      {
        fileBrowser = null;
      }
      Display.getDisplay(MainMIDlet.instance).setCurrent(previousScreen);
    }
    // Send, Attach file and Photo each validate first. Invalid input shows an alert and stays on
    // this form.
    if (c == sendCommand)
    {
      if (validate())
      {
        try
        {
          // The loading indicator shown here is hidden by onResponse or onError, including when
          // enqueue throws.
          PagedItemList.showLoading();
          // Items are added in the order To, Cc, Subject, Body.
          MailCommand sCmd = new MailCommand(20,MainMIDlet.screens.session);
          sCmd.addItem(toField.getString());
          sCmd.addItem(ccField.getString());
          sCmd.addItem(subjectField.getString());
          sCmd.addItem(bodyField.getString());
          // This form is the listener, so the reply reaches onResponse or onError.
          MainMIDlet.monitor.enqueue(MainMIDlet.screens.server, sCmd, this, false, null, -1, -1);
        }
        catch (Exception ex)
        {
          this.onError(ex.toString());
        }
        // Returning here skips the remaining command checks.
        return;
      }
      else
      {
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, Strings.invalidInput, AlertType.INFO,
            MainMIDlet.instance, this);
      }
    }
    if (c == attachFileCommand)
    {
      if (validate())
      {
        try
        {
          // The first Attach file builds the file browser from the fields. Later ones copy the
          // current fields into the same file browser and show it again.
          if (fileBrowser == null)
          {
            fileBrowser = new FileBrowser(MainMIDlet.instance, this, toField
                .getString(), ccField.getString(), subjectField.getString(),
                bodyField.getString());
          }
          else
          {
            fileBrowser.toAddress = toField.getString();
            fileBrowser.ccAddress = ccField.getString();
            fileBrowser.subject = subjectField.getString();
            fileBrowser.body = bodyField.getString();
            fileBrowser.show();
          }
        }
        catch (Exception ex)
        {
          this.onError(ex.toString());
        }
        return;
      }
      else
      {
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, Strings.invalidInput, AlertType.INFO,
            MainMIDlet.instance, this);
      }
    }
    if (c == photoCommand)
    {
      // Media support is inferred only from the presence of the microedition.media.version
      // property.
      boolean cameraSupport = (System
          .getProperty("microedition.media.version")) != null;
      // The error is the fixed unsupported-camera message when media support is missing, otherwise
      // the invalid-input text.
      if ((cameraSupport == false) || (!validate()))
      {
        this.onError(cameraSupport ? Strings.invalidInput : "手机不支持拍照!");
        return;
      }
      try
      {
        // The camera form gets this form, so its Exit comes back here.
        CameraForm cameraForm=new CameraForm(MainMIDlet.instance,previousScreen,this);
        cameraForm.show();
        
      }
      catch (Exception ex)
      {
        this.onError(ex.toString());
        return;
      }
    }
    if (c == addressBookCommand)
    {
      // Stays null only when the combined address text is empty or trims to nothing, and
      // AddressBook.show then receives null.
      Vector addrs = null;
      try
      {
        // To and Cc are joined with ";", so To "p" and Cc "q" give "p;q".
        String destinations = "";
        if (toField.getString() != null)
        {
          destinations += toField.getString();
        }
        if (ccField.getString() != null)
        {
          destinations += ";" + ccField.getString();
        }
        if ((destinations != null) && (destinations.length() >= 1))
        {
          // A comma anywhere raises the invalid-input alert, because only
          // ";" separates addresses here.
          if (destinations.indexOf(",") >= 0)
          {
            // The message of this exception becomes the alert text below.
            throw new Exception(Strings.invalidInput);
          }
          String to = destinations.trim();
          if (to.length() >= 1)
          {
            addrs = new Vector();
            String[] toArray = AddressUtil.split(to, ';');
            for (int i = 0; i < toArray.length; i++)
            {
              addrs.addElement(toArray[i]);
            }
          }
        }
      }
      catch (Exception ex)
      {
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, ex.getMessage(), AlertType.INFO,
            MainMIDlet.instance, this);
        return;
      }
      AddressBook.show(Strings.addressBookLabel, MainMIDlet.instance,this,addrs);        
    }
  }
  
  public TextField toField = null;
  
  public TextField ccField = null;
  
  public TextField subjectField = null;
  
  public TextField bodyField = null;
  
  /**
   * A null message is replaced with a fixed text before the alert is shown.
   */
  public synchronized void onError(String error)
  {
    PagedItemList.hideLoading();
    if (error == null)
    {
      error = "Unknow Err .4!";
    }
    MainMIDlet.alertScreen.showAlert(Strings.alertTitle, error, AlertType.INFO,
        MainMIDlet.instance, this);
  }
  
  /**
   * Splits the reply on FIELD_SEPARATOR and then splits the first field on ARGUMENT_SEPARATOR.
   * Part 0 is the command name, which is mapped to a number. Part 1, or "" when it is missing, is
   * the message text.
   */
  public synchronized void onResponse(String cmd, Hashtable headers,
      byte[] content)
  {
    PagedItemList.hideLoading();
    String successText = null;
    try
    {
      // An empty reply throws, and the catch below turns it into an alert through onError.
      if ((cmd == null) || (cmd.length() < 1))
      {
        throw new Exception("Null TEXT");
      }
      String[] commandLines = AddressUtil
          .split(cmd, ProtocolCommand.FIELD_SEPARATOR);
      if (commandLines.length < 1)
      {
        throw new Exception("No Command Line");
      }
      String curLine = commandLines[0];
      String[] commandParts = AddressUtil.split(curLine,
          ProtocolCommand.ARGUMENT_SEPARATOR);
      if (commandParts.length < 1)
      {
        throw new Exception("No Command TEXT");
      }
      String cmdName = commandParts[0];
      int curCmdID = ProtocolCommand.getCommandNo(cmdName);
      String messageText = commandParts.length > 1 ? commandParts[1] : "";
      switch (curCmdID)
      {
        // Stores the notice text as the error message and finishes the session with an alert.
        case 41:
        {
          successText = Strings.noticeText;
          MainMIDlet.screens.errorMessage = successText;
          MainMIDlet.screens.finishWithAlert();
          break;
        }
        
        // A success alert that returns to previousScreen instead of this form.
        case 22:
        {
          MainMIDlet.alertScreen.showAlert(Strings.sentTitle, Strings.sentText,
              AlertType.INFO, MainMIDlet.instance, previousScreen);
          break;
        }
        
        // Throws so that onError shows the server's message text.
        case 21:
        {
          throw new Exception("Send Error :" + messageText);
        }
        
        // Prefixes the server text with the welcome text, then finishes with an alert as in case
        // 41.
        case 7:
        {
          successText = Strings.welcomeText + " " + messageText;
          MainMIDlet.screens.errorMessage = successText;
          MainMIDlet.screens.finishWithAlert();
          break;
        }
        
        // Any unmapped command number is reported through onError together with its message text.
        default:
        {
          throw new Exception("UnKnow Error :" + messageText.toString());
        }
      }
    }
    catch (Exception ex)
    {
      this.onError(ex.toString());
    }
    finally
    {
      // Runs after every reply, whether it succeeded or failed.
      MainMIDlet.collectGarbage();
    }
  }
  
}
