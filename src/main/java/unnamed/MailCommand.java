/*
 * Builds the text of one protocol request from a command number, the current user id and the
 * positional arguments that addItem appends to the inherited arguments vector. The request starts
 * with the command name and the user id, and every command except 1 then adds the screen username,
 * or "?" when it is empty, after an ARGUMENT_SEPARATOR. A switch on the command number then
 * appends a fixed set of arguments for that command. toString returns build(), so string
 * concatenation of a MailCommand produces the full request.
 */
package unnamed;

import ellarel.MainMIDlet;

public final class MailCommand extends ProtocolCommand
{
    public MailCommand(int command, String currentUserId)
    {
        this.command = command;
        this.currentUserId = currentUserId;
    }
   
    public final String toString()
    {
        return build();
    }
    
    
    /* Build the request. */
    public final String build()
    {
        // Command name.
        String cmd = ProtocolCommand.getCommandName(command) + (char) ProtocolCommand.ARGUMENT_SEPARATOR;
        // The user id is copied first so the optional username part can be appended to it without
        // changing currentUserId.
        String usrname = null;

        usrname = currentUserId;

        // Command 1 carries no username part; its eight arguments follow the user id directly.
        if (command != 1)
        {
        	// A missing screens object and an empty username both fall back to "?", so the
        	// argument always has a value in that position.
        	if (MainMIDlet.screens != null && 
        			MainMIDlet.screens.username.length() > 0)
        		usrname += (char) ProtocolCommand.ARGUMENT_SEPARATOR
                + MainMIDlet.screens.username;
            else
            	usrname += (char) ProtocolCommand.ARGUMENT_SEPARATOR + "?";
        }
        // For example, with name N, user id "u" and an empty username, the request so far is N,
        // separator, "u", separator, "?"; command 17 with items "x" and "y" then appends
        // FIELD_SEPARATOR "x" FIELD_SEPARATOR "y".
        cmd = cmd + usrname;
        
        // Each listed case reads a fixed number of arguments by position, and fewer items make
        // elementAt throw. Case 1 joins with ARGUMENT_SEPARATOR and all others with
        // FIELD_SEPARATOR.
        switch (command)
        {
            case 1:
                // eight fields, separated by ARGUMENT_SEPARATOR
                cmd = cmd + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(3)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(4)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(5)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(6)
                + (char) ProtocolCommand.ARGUMENT_SEPARATOR + arguments.elementAt(7);
                return cmd;
                
            // Command 2 sends only the name and user prefix and reads no arguments.
            case 2:
                return cmd;
                
            case 11:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(4)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(5);
                return cmd;
                
            case 17:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1);
                return cmd;
                
            case 20:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3);
                // optional fifth field
                if (arguments.size() > 4)
                	cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(4);
                return cmd;
                
            case 23:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0);
                return cmd;
                
            case 29:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1);
                return cmd;
                
            case 32:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1);
                return cmd;
                
            case 45:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0);
                return cmd;
                
            case 83:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3);
                // optional fifth field
                if (arguments.size() > 4)
                	cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(4);
                return cmd;
                
            case 89:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2);
                return cmd;
                
            case 92:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2);
                return cmd;
                
            case 93:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0);
                return cmd;
                
            case 96:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3);
                return cmd;
                
            case 100:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(4);
                // optional sixth and seventh fields
                if (arguments.size() > 5)
                	cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(5);
                if (arguments.size() > 6)
                	cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(6);
                return cmd;
                
            case 103:
                cmd = cmd + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(0)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(1)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(2)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(3)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(4)
                + (char) ProtocolCommand.FIELD_SEPARATOR + arguments.elementAt(5);
                return cmd;
                
            default:
        }
        
        // Only commands without a case reach this line and have their text trimmed; the listed
        // cases return their text untrimmed.
        return cmd.trim();
    }

	/**
	 * Items are read by position in build, so they must be added in the order the command's case
	 * expects.
	 */
	public final void addItem(String string)
	{
		arguments.addElement(string);
	}

}
