/*
 * Implements MailProtocol by sending MailCommand requests through MainMIDlet.monitor and blocking
 * on one shared ResponseWaiter until the reply arrives. runCommand sends command 98 for the
 * current session. appendMessage sends command 96 with the message's fields and the offset, then
 * streams the reply into a DataSink in chunks while reporting progress. fetchMessage returns a
 * MailUploader over the same waiter, and the folder methods return fixed answers.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;

public final class MessageFetcher
  extends MailProtocol
{
  /**
   * Sent as the byte position in command 96; -1 until a caller sets it.
   */
  public long offset = -1L;
  
  /**
   * One waiter is shared by every request and by the uploaders that fetchMessage creates.
   */
  ResponseWaiter session = null;
  private Displayable owner;
  
  public MessageFetcher(Displayable owner)
    throws AppException
  {
    this.offset = -1L;
    this.owner = owner;
    this.session = null;
    try
    {
      this.session = new ResponseWaiter(this.owner);
    }
    catch (Exception e)
    {
      // A failure to create the waiter surfaces as an AppException carrying the original message.
      throw new AppException(e.getMessage());
    }
  }
  
  public final void runCommand(MailMessage selected)
    throws AppException, StoreException
  {
    try
    {
      ResponseWaiter waiter = this.session;
      try
      {
        MailCommand c = new MailCommand(98, MainMIDlet.screens.session);
        MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, c, waiter, false, null, -1, -1);
        // Blocks until woken; after that, failed and errorMessage tell whether the request worked.
        waiter.waitForWake();
        if (waiter.failed)
        {
          // Cleared before throwing so that the next request on the shared waiter does not see a
          // stale failure.
          waiter.failed = false;
          throw new Exception(waiter.errorMessage);
        }
      }
      catch (Exception e)
      {
        // Errors here reach the caller as AppException.
        throw new AppException(e.getMessage());
      }
    }
    catch (Exception e)
    {
      throw new AppException(e.getMessage());
    }
  }
  
  public final String getName()
  {
    return "R";
  }
  
  public final DataSink fetchMessage(Contact message, boolean headers)
    throws AppException, StoreException
  {
    return new MailUploader(this.session, message.emailAddress);
  }
  
  public final Contact openFolder(Contact folder, String path)
  {
    return folder;
  }
  
  public final boolean isSelectable(Contact folder)
  {
    return false;
  }
  
  public final void deleteMessage(Contact message)
    throws StoreException, AppException
  {}
  
  public final void appendMessage(Contact message, DataSink sink, ProgressController progress, String target)
    throws StoreException, AppException, InterruptedException
  {
    try
    {
      ResponseWaiter waiter = this.session;
      long bytePos = this.offset;
      Contact msg = message;
      
      MailCommand c = new MailCommand(96, MainMIDlet.screens.session);
      c.addItem(msg.notes);
      c.addItem(msg.emailAddress);
      c.addItem(msg.displayName);
      c.addItem(Long.toString(bytePos));
      MainMIDlet.monitor.enqueue(MainMIDlet.screens.sessionUrl, c, waiter, false, null, -1, -1);
      waiter.waitForWake();
      if (waiter.failed)
      {
        waiter.failed = false;
        throw new Exception(waiter.errorMessage);
      }
      
      // msg and message are the same object. The waiter's expiry value becomes its recordId and is
      // passed to setProgress as the total, with 1024 and "Kb".
      msg.recordId = waiter.expiry;
      progress.setProgress(message.recordId, 1024L, "Kb");
      
      long totalRead = 0L;
      
      byte[] buf = new byte[ImageCache.downloadChunkSize];
      int len;
      // Reads until readResponse returns -1. Each chunk is written to the sink and the running
      // total goes to advance, which throws InterruptedException once the progress is cancelled.
      while ((len = this.session.readResponse(buf)) != -1)
      {
        sink.write(buf, 0, len);
        totalRead += len;
        progress.advance(totalRead);
      }
    }
    catch (IOException e)
    {
      // I/O failures become a StoreException prefixed with "Error: ".
      throw new StoreException("Error: " + e.getMessage());
    }
    catch (InterruptedException e)
    {
      // Cancellation passes through unchanged. Other non-IO exceptions become AppException.
      throw e;
    }
    catch (Exception e)
    {
      throw new AppException(e.getMessage());
    }
  }
}
