package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;

public final class TaskRunner2 implements ResultListener
{
    private final AccountFolder task;
    
    public TaskRunner2(final AccountFolder task) {
        this.task = task;
    }
    
    /**
     * An interrupt stops the task silently. Any other failure closes the task and shows an alert.
     * tick runs on every path.
     */
    public final void onComplete(final ProgressController progressController) {
        try {
            progressController.showDisplay();
            this.task.open();
            this.task.process();
        }
        catch (InterruptedException ex) {}
        catch (Exception ex) {
            this.task.close();
            MainMIDlet.alertScreen.showAlert(Strings.errorLabel, Strings.failedMessage, AlertType.INFO, this.task.midlet, this.task.returnScreen);
        }
        finally {
            try {
                progressController.tick();
            }
            catch (InterruptedException ex2) {}
        }
    }
}
