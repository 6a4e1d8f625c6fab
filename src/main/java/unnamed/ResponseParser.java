/*
 * Static helpers that split text replies with AddressUtil.split, using FIELD_SEPARATOR between
 * entries and ARGUMENT_SEPARATOR inside an entry. parseList and parseEntries turn a reply into
 * MailHeader objects. parseAccount reads the command name and user id from the first entry into a
 * new ResponseParser. loadMessages turns message rows into MailEntry objects and passes them to a
 * MessageListScreen, either as a numbered page or at the top.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

public final class ResponseParser
  extends ProtocolCommand
{
  public static final Vector parseList(String message)
  {
    if ((message == null) || (message.length() < 1)) {
      // A null or empty reply returns null rather than an empty Vector; a parse failure also
      // returns null.
      return null;
    }
    Vector v = null;
    
    String[] entries = AddressUtil.split(message, FIELD_SEPARATOR);
    try
    {
      v = parseEntries(entries);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return v;
  }
  
  public static final ResponseParser parseAccount(String message)
    throws Exception
  {
    if ((message == null) || (message.length() < 1)) {
      // Unlike parseList, an empty reply is an error here.
      throw new ReplyException(Strings.protocolErrorPrefix + Strings.emptyResponseMessage);
    }
    String[] entries = AddressUtil.split(message, FIELD_SEPARATOR);
    
    String[] controlFields = null;
    if (entries.length < 1)
    {
      throw new ReplyException(Strings.protocolErrorPrefix + Strings.malformedResponseMessage);
    }
    controlFields = AddressUtil.split(entries[0], ARGUMENT_SEPARATOR);
    // The first entry needs at least a command name and a user id.
    if (controlFields.length < 2)
    {
      throw new ReplyException(Strings.protocolErrorPrefix + Strings.malformedResponseMessage);
    }
    int i = 0;
    
    ResponseParser p = new ResponseParser();
    
    String cmdName = controlFields[0];
    p.command = getCommandNo(cmdName);
    
    p.currentUserId = controlFields[1];
    String[] fields;
    switch (p.command)
    {
    // Only command 2 is processed further; for any other command, arguments stays as constructed.
    case 2: 
      try
      {
        fields = AddressUtil.split(entries[0], ARGUMENT_SEPARATOR);
        // The third control field goes to progressText. If it is missing, the index error becomes
        // a ReplyException.
        MainMIDlet.screens.progressText = fields[2];
        i = 1;
      }
      catch (Exception e)
      {
        throw new ReplyException(Strings.protocolErrorPrefix + Strings.malformedResponseMessage + e.toString());
      }
      while (i < entries.length)
      {
        // Every entry after the first is kept, in order, as an argument.
        p.arguments.addElement(entries[i]);i++;
      } 
      break;
    }
    return p;
  }
  
  public static final Vector parseEntries(String[] entries)
    throws Exception
  {
    MailHeader header = null;
    
    Vector v = new Vector();
    for (int j = 0; j < entries.length; j++)
    {
      String id = entries[j];
      
      // Fields used: 0 name, 2 host, 3 port, 4 enabled, 5 active, and an optional 6 extra; field 1
      // is not read.
      String[] fields = AddressUtil.split(id, ARGUMENT_SEPARATOR);
      try
      {
        String name = fields[0];
        String host = fields[2];
        String port = fields[3];
        
        // Only the exact string "1" counts as true.
        boolean enabled = fields[4].equals("1");
        
        boolean active = fields[5].equals("1");
        
        header = new MailHeader();
        header.name = name;
        header.enabled = enabled;
        header.active = active;
        header.host = host;
        header.port = port;
        if (fields.length > 6) {
          header.extra = fields[6];
        }
        v.addElement(header);
      }
      catch (Exception e) {}
    }
    return v;
  }
  
  public static final int loadMessages(MessageListScreen screen, String[] commandsReceived, String[] commandFields)
    throws Exception
  {
    String[] fields = null;
    
    // The page is 1-based and made 0-based here, so "0" gives -1, meaning the rows go to the top.
    // The value at index 6 is parsed only to ensure it is a number.
    int page = Integer.parseInt(commandFields[2]) - 1;
    int pageCount = Integer.parseInt(commandFields[3]);
    int loadCount = Integer.parseInt(commandFields[4]);
    int pageSize = Integer.parseInt(commandFields[5]);
    Integer.parseInt(commandFields[6]);
    
    screen.pageCount = pageCount;
    screen.loadCount = loadCount;
    screen.pageSize = pageSize;
    
    Vector v = new Vector();
    
    MailEntry msg = null;
    // Row 0 is the command header, so message rows start at 1. In each row, argument 2 of field 0
    // is the folder, followed by unread, sender, subject, date, size and flags.
    for (int j = 1; j < commandsReceived.length; j++)
    {
      String string = commandsReceived[j];
      fields = AddressUtil.split(string, FIELD_SEPARATOR);
      String folder = null;
      
      String[] subfields = AddressUtil.split(fields[0], ARGUMENT_SEPARATOR);
      folder = subfields[2];
      
      String unread = fields[1];
      String sender = fields[2];
      String subject = fields[3];
      String date = fields[4];
      
      String sizeString = fields[5];
      String flagString = fields[6];
      
      msg = new MailEntry();
      msg.folder = folder;
      msg.unread = unread;
      msg.sender = sender;
      msg.subject = subject;
      msg.date = date;
      try
      {
        // The size is only parsed and the result dropped; a non-numeric size is tolerated.
        Integer.parseInt(sizeString);
      }
      catch (Exception e) {}
      msg.flags = flagString;
      
      v.addElement(msg);
    }
    int loaded = v.size();
    if (page < 0)
    {
      if (v.size() > 0) {
        // Counts change only if addItems accepts the rows. For example, 25 rows with pageSize 10
        // add 25 to loadCount and 2 to pageCount; pageSize 0 would throw ArithmeticException.
        if (screen.addItems(0, 0, v))
        {
          screen.loadCount += loaded;
          screen.pageCount += loaded / screen.pageSize;
        }
      }
    }
    else {
      screen.insertPage(page, v);
    }
    // Returns the number of rows parsed, whether or not the screen accepted them.
    return loaded;
  }
}
