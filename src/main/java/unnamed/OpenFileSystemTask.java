package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

public final class OpenFileSystemTask implements ResultListener
{
    private final FileBrowser browser;
    
    public OpenFileSystemTask(final FileBrowser browser) {
        this.browser = browser;
    }
    
    /**
     * An interrupt stops the task silently. Any other failure closes the browser and shows an alert.
     * tick runs on every path.
     */
    public final void onComplete(final ProgressController progressController) {
        try {
            progressController.showDisplay();
            this.browser.open();
            this.browser.process();
        }
        catch (InterruptedException ex) {}
        catch (Exception ex) {
            this.browser.close();
            MainMIDlet.alertScreen.showAlert(Strings.errorLabel, Strings.failedMessage, AlertType.INFO, this.browser.midlet, this.browser.returnScreen);
        }
        finally {
            try {
                progressController.tick();
            }
            catch (InterruptedException ex2) {}
        }
    }
}
