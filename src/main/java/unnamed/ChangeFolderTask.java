/*
 * Acts as a ResultListener. onComplete puts the progress display up, changes the browser's
 * connection to the stored path and refreshes the listing. The finally block always calls tick to
 * leave the progress screen.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

/**
 * Opens a folder of a FileBrowser while a progress screen is shown.
 */
public final class ChangeFolderTask
  implements ResultListener
{
  private final FileBrowser browser;
  private final boolean connectOnly;
  private final String path;
  
  public ChangeFolderTask(FileBrowser browser, String url, boolean connectOnly)
  {
    this.browser = browser;
    
    this.path = url;
    this.connectOnly = connectOnly;
  }
  
  public final void onComplete(ProgressController progressController)
  {
    try
    {
      progressController.showDisplay();
      // With no connection it alerts and throws to the outer catch, which only prints the error;
      // tick still runs.
      if (this.browser.connection == null)
      {
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "no Connection...", AlertType.INFO, this.browser.midlet, this.browser.screen);
        throw new Exception("no Connection...");
      }
      try
      {
        // An empty path skips changeDirectory and just refreshes the current folder.
        if (this.path.length() > 0) {
          this.browser.connection.changeDirectory(this.path);
        }
        this.browser.refresh(false);
      }
      catch (Exception e)
      {
        // Tear down the failed connection before reporting it
        try
        {
          this.browser.closeConnection();
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
        try
        {
          this.browser.refresh(false);
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
        }
        MainMIDlet.alertScreen.showAlert(Strings.alertTitle, "no Connection...", AlertType.INFO, this.browser.midlet, this.browser.screen);
        // Rethrown to the outer catch, which logs it, after the connection is closed and the
        // listing redrawn.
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
        // Errors from tick are swallowed, so the finally block never throws.
        progressController.tick();
      }
      catch (Exception ignored) {}
    }
  }
}
