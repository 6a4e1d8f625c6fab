package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera preview screen that takes a snapshot and shows it in a ImageCanvas. Exit closes the
 * player and returns to the compose form.
 */
public final class CameraForm extends Form implements Runnable,
CommandListener
{
  // GUI components
  
  private Command exitCommand;
  
  /**
   * Stays null when the player has no VideoControl, so no Capture command is ever offered.
   */
  private Command captureCommand = null;
  
  // Video objects
  
  private Player player = null;

  /**
   * Set only after the player is realized; null when the player offers no VideoControl.
   */
  private VideoControl videoControl = null;
  
  /**
   * True after startPreview and false after stopPreview, so each takes effect once per switch. It
   * is set even when starting threw.
   */
  private boolean previewing;
  
  public final MainMIDlet midlet;

  public ComposeForm composeForm;
  
  public Displayable previousScreen;
  
  // Canvases and forms
  
  private StringItem statusItem;
  
  /**
   * Created on the first snapshot and reused for later ones.
   */
  private ImageCanvas resultForm;
  
  public ProgressForm handler;
  
  public TaskRunner state = null;
  
  /**
   * Bytes of the most recent snapshot taken by run().
   */
  public byte[] snapshot;
  
  /**
   * "jpeg" when the platform lists jpeg among its snapshot encodings, otherwise "png". It is reset
   * on every capture.
   */
  public String imageFormat;
  
  // Constructor
  
  public CameraForm(MainMIDlet midlet, Displayable previousScreen,ComposeForm composeForm)
  {
    super("Camera");
    this.midlet=midlet;
    this.previousScreen=previousScreen;
    this.composeForm=composeForm;
    state = new TaskRunner();
    statusItem = new StringItem("Message", "start");
    append(statusItem);
    exitCommand = new Command("EXIT", Command.EXIT, 1);
    addCommand(exitCommand);
    setCommandListener(this);
    try
    {
      // Any Throwable from the image locator is swallowed so the video locator is tried next. An
      // exception from that second attempt falls through to the outer catches.
      player = null;
      // create a video capture player
      try
      {
        player = Manager.createPlayer("capture://image");
      }
      catch (Throwable ex)
      {
        
      }
      if (player == null)
      {
        player = Manager.createPlayer("capture://video");
      }
      // must realize the player before getting the video control
      player.realize();
      // getControl returns null when the player has no such control, which the check below
      // handles.
      videoControl = (VideoControl) player.getControl("VideoControl");
      if (videoControl != null)
      {
        // GUI primitive mode returns an Item that can be appended to the form
        append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,null));
        // Capture is added only once a visible video item exists.
        captureCommand = new Command("CAPTURE", Command.SCREEN, 1);
        addCommand(captureCommand);
        statusItem.setText("OK");
      }
      else
      {
        statusItem.setText("No video control");
      }
    }
    catch (IOException ioe)
    {
      statusItem.setText("IOException: " + ioe.getMessage());
    }
    catch (MediaException me)
    {
      // Media failures show a fixed camera error text instead of the exception message.
      statusItem.setText(Strings.cameraErrorText);
    }
    catch (SecurityException se)
    {
      statusItem.setText("Security Exception: " + se.getMessage());
    }
    
  }
  
  public void commandAction(Command c, Displayable d)
  {
    if (c == exitCommand)
    {
      // The player is closed before leaving, so the camera is released; Exit always returns to
      // composeForm.
      closePlayer();
      Display.getDisplay(MainMIDlet.instance).setCurrent(composeForm);
    }
    else if (c == captureCommand)
    {
      // The snapshot runs off the UI event thread, because getSnapshot can block or ask the user
      // for permission.
      Thread t = new Thread(this);
      t.start();
    }
  }
  
  /**
   * Stops the player
   */
  private synchronized void stopPreview()
  {
    // Does nothing when no preview is running.
    if (previewing)
    {
      try
      {
        // hide video control on display
        if (videoControl != null)
        {
          // The video item is hidden before the player stops.
          videoControl.setVisible(false);
        }
        if (player != null)
        {
          player.stop();
        }
      }
      catch (MediaException me)
      {
        statusItem.setText("Media Exception: " + me.getMessage());
      }
      previewing = false;
    }
  }
  
  /**
   * Picks an encoding, takes the snapshot, stops the preview and shows the image. Errors only
   * update the status text.
   */
  public void run()
  {
    // check which formats are available
    String snapshotEncoding = System.getProperty("video.snapshot."
        + "encodings");
    String requiredEncoding = null;
    imageFormat = "png"; // PNG is default
    if (snapshotEncoding != null)
    {
      // For example, a property containing "encoding=jpeg" gives the request "encoding=jpeg".
      // Without jpeg, requiredEncoding stays null, which asks getSnapshot for the platform
      // default.
      if (snapshotEncoding.indexOf("jpeg") != -1)
      {
        imageFormat = "jpeg";
        requiredEncoding = "encoding=" + imageFormat;
      }
    }
    try
    {
      snapshot = videoControl.getSnapshot(requiredEncoding);
      // A local copy is kept because each Capture starts a new thread that can overwrite the
      // shared field.
      byte[] thisSnapshot = snapshot;
      stopPreview();
      if (resultForm == null)
      {
        // Built once with this form as its second argument, then reused.
        resultForm = new ImageCanvas(midlet,this,null,null,null);
      }  
      resultForm.showImage(thisSnapshot,false);
      Display.getDisplay(MainMIDlet.instance).setCurrent(resultForm);
      statusItem.setText("Ok");
    }
    catch (MediaException me)
    {
      statusItem.setText("Media Exception: " + me.getMessage());
    }
    catch (SecurityException se)
    {
      statusItem.setText("Security Exception: " + se.getMessage());
    }
    
  }
  
  public void show()
  {
    // The preview starts before the form becomes current.
    startPreview();
    Display.getDisplay(MainMIDlet.instance).setCurrent(this);
  }
  
  /**
   * Starts the player
   */
  private synchronized void startPreview()
  {
    if (!previewing)
    {
      try
      {
        if (player != null)
        {
          // The player is started first and the video item is then made visible.
          player.start();
        }
        if (videoControl != null)
        {
          videoControl.setVisible(true);
        }
      }
      catch (MediaException me)
      {
        statusItem.setText("Media Exception: " + me.getMessage());
      }
      catch (SecurityException se)
      {
        statusItem.setText("Security Exception: " + se.getMessage());
      }
      previewing = true;
    }
  }
  
  /**
   * closes the player and releases the memory that is used by it
   */
  public synchronized void closePlayer()
  {
    // Stops and hides the preview first; later exceptions are swallowed, so closing never throws.
    stopPreview();
    try
    {
      videoControl = null;
    }
    catch (Exception e)
    {
    }
    try
    {
      player.close();
      player = null;
    }
    catch (Exception e)
    {
    }
  }
  
}
