package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

/**
 * Runs a connect on an AccountFolder while a progress screen is shown.
 */
public final class ConnectRunnable
  implements ResultListener
{
  private final AccountFolder session;
  private final boolean connectOnly;
  private final String command;
  
  public ConnectRunnable(AccountFolder session, String url, boolean connectOnly)
  {
    this.session = session;
    
    // An empty URL skips connect and only refreshes the state.
    this.command = url;
    this.connectOnly = connectOnly;
  }
  
  public final void onComplete(ProgressController progressController)
  {
    try
    {
      progressController.showDisplay();
      if (this.session.connection == null)
      {
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "no Connection...", AlertType.INFO, this.session.midlet, this.session.screen);
        // The alert is shown first, because the outer catch only logs.
        throw new Exception("no Connection...");
      }
      try
      {
        if (this.command.length() > 0) {
          this.session.connection.changeDirectory(this.command);
        }
        this.session.refresh(false);
      }
      catch (Exception e)
      {
        // Tear down the failed connection before reporting it
        try
        {
          this.session.closeConnection();
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
        try
        {
          // Runs even when closing failed.
          this.session.refresh(false);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "no Connection...", AlertType.INFO, this.session.midlet, this.session.screen);
        // The alert is already shown. Rethrowing only reaches the outer log.
        throw e;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // In finally so the progress screen is left on every path. Errors are ignored.
        progressController.tick();
      }
      catch (Exception ignored) {}
    }
  }
}
