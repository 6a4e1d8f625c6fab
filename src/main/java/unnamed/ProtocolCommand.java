/*
 * Name-to-code lookups go through a Hashtable filled in the static initializer, which runs before
 * any static method can be called. Code-to-name lookups go through a switch, so translating either
 * way needs no instance. After class loading the table is only read. An instance holds a command
 * code, a user id and an argument list, which callers fill in through public fields. The
 * constructor only makes the id empty and the list non-null, and toString joins the three into one
 * line of text.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps protocol command names to numeric codes and back, and also carries one command with its
 * user id and arguments.
 */
public class ProtocolCommand {

// <--------------------------------- Commands ------------------------------>

    private static Hashtable commandCodes = new Hashtable();

    /**
     * 0x15 is 21. The separators of the gateway's text: records (lines), fields and the arguments
     * within a field. Every reply is taken apart with AddressUtil.split on them.
     */
    public static final int FIELD_SEPARATOR = 0x15;
    /**
     * These separators are ints, not chars. Text built with them must cast to char: appending the
     * int to a String adds the digits, so "a" + ARGUMENT_SEPARATOR gives "a24".
     */
    public static final int ARGUMENT_SEPARATOR = 24;
    /**
     * 0x15, 24 and 25 are all below 32. That puts them outside the capital letters and underscore
     * that make up every command name in the table below.
     */
    public static final int RECORD_SEPARATOR = 25;

//<--------------------- last sessions's userid ------------>

	public String currentUserId = null;
	/**
	 * Built empty by the constructor; toString() prints it with Vector.toString().
	 */
	public Vector arguments;     //arguments vector
	/**
	 * 0 means no command is set; toString() checks for it.
	 */
	public int command = 0; 	   	//command no

    /**
     * The field initializer leaves currentUserId null, but the constructor runs after it and sets
     * "". A new instance therefore holds null only if a caller assigns it later.
     */
    public ProtocolCommand() {
	 currentUserId = "";
	 arguments = new Vector();
    }

    static {
             // Every entry must have a matching case in getCommandName(), or round trips break.
             // Codes 9-10 and 52-79 are unassigned. Keys are case-sensitive.
             commandCodes.put("LOGIN", new Integer(1));
             // LOGIN's replies are OK then FAIL, at 2 and 3. Most groups below use ERR and OK
             // suffixes instead.
             commandCodes.put("LOGINOK", new Integer(2));
             commandCodes.put("LOGINFAIL", new Integer(3));
             commandCodes.put("LOGOUT", new Integer(4));
             commandCodes.put("LOGOUTOK", new Integer(5));
             commandCodes.put("LOGOUTFAIL", new Integer(6));
             // EXPIRED and PUBERR have no request or reply partner; each is a single code.
             commandCodes.put("EXPIRED", new Integer(7));
             commandCodes.put("PUBERR", new Integer(8));

             // From here most requests take three consecutive codes: request, then ERR, then OK.
             // So OM is 17, OMERR 18 and OMOK 19, and the OK reply is the request code plus 2.
             commandCodes.put("OS", new Integer(11));
             commandCodes.put("OSERR", new Integer(12));
             commandCodes.put("OSOK", new Integer(13));
             commandCodes.put("OF", new Integer(14));
             commandCodes.put("OFERR", new Integer(15));
             commandCodes.put("OFOK", new Integer(16));
             commandCodes.put("OM", new Integer(17));
             commandCodes.put("OMERR", new Integer(18));
             commandCodes.put("OMOK", new Integer(19));
             commandCodes.put("MR", new Integer(20));
             commandCodes.put("MRERR", new Integer(21));
             commandCodes.put("MROK", new Integer(22));
             commandCodes.put("MD", new Integer(23));
             commandCodes.put("MDERR", new Integer(24));
             commandCodes.put("MDOK", new Integer(25));
             commandCodes.put("MP", new Integer(26));
             commandCodes.put("MPERR", new Integer(27));
             commandCodes.put("MPOK", new Integer(28));
             // QEP and QMP appear again below with a POOL prefix, at 35 to 40. The table treats
             // the prefixed names as separate, unrelated entries.
             commandCodes.put("QEP", new Integer(29));
             commandCodes.put("QEPERR", new Integer(30));
             commandCodes.put("QEPOK", new Integer(31));
             commandCodes.put("QMP", new Integer(32));
             commandCodes.put("QMPERR", new Integer(33));
             commandCodes.put("QMPOK", new Integer(34));
             commandCodes.put("POOLQEP", new Integer(35));
             commandCodes.put("POOLQEPERR", new Integer(36));
             commandCodes.put("POOLQEPOK", new Integer(37));
             commandCodes.put("POOLQMP", new Integer(38));
             commandCodes.put("POOLQMPERR", new Integer(39));
             commandCodes.put("POOLQMPOK", new Integer(40));
             // HAS_LOGIN stands alone with no ERR or OK partner, so the next triple begins at 42.
             commandCodes.put("HAS_LOGIN", new Integer(41));
             commandCodes.put("POOLE", new Integer(42));
             commandCodes.put("POOLEERR", new Integer(43));
             commandCodes.put("POOLEOK", new Integer(44));
             // Q_NEW and P_NEW contain an underscore, so looking up "QNEW" fails.
             commandCodes.put("Q_NEW", new Integer(45));
             commandCodes.put("Q_NEWERR", new Integer(46));
             commandCodes.put("Q_NEWOK", new Integer(47));
             commandCodes.put("P_NEW", new Integer(48));
             commandCodes.put("P_NEWERR", new Integer(49));
             commandCodes.put("P_NEWOK", new Integer(50));
             // NEWM is also a single code and the last one below the unassigned range.
             commandCodes.put("NEWM", new Integer(51));

             // This second group continues at 80. AttachmentListScreen sends 83 (QATT) and handles 84
             // (QATTOK).
             commandCodes.put("WW", new Integer(80));
             // WW, PWW and EWW are one name with two prefixed variants, not a request-ERR-OK
             // triple.
             commandCodes.put("PWW", new Integer(81));
             commandCodes.put("EWW", new Integer(82));
             // QATT puts OK before ERR, so QATTOK is 84, one past the request. In the first group
             // the OK reply is two past the request, as with OS at 11 and OSOK at 13. Reply codes
             // therefore cannot be computed with one fixed offset.
             commandCodes.put("QATT", new Integer(83));
             commandCodes.put("QATTOK", new Integer(84));
             commandCodes.put("QATTERR", new Integer(85));
             commandCodes.put("QATTNW", new Integer(86));
             // P_QATT has an ERR code but no OK code.
             commandCodes.put("P_QATT", new Integer(87));
             commandCodes.put("P_QATTERR", new Integer(88));
             commandCodes.put("OAP", new Integer(89));
             commandCodes.put("OAPOK", new Integer(90));
             commandCodes.put("OAPERR", new Integer(91));
             // UF and DF each take four codes: the request, a D-suffixed form, a C-prefixed form
             // and ERR. For example, DF is 96, DFD 97, CDF 98 and DFERR 99.
             commandCodes.put("UF", new Integer(92));
             commandCodes.put("UFD", new Integer(93));
             commandCodes.put("CUF", new Integer(94));
             commandCodes.put("UFERR", new Integer(95));
             commandCodes.put("DF", new Integer(96));
             commandCodes.put("DFD", new Integer(97));
             commandCodes.put("CDF", new Integer(98));
             commandCodes.put("DFERR", new Integer(99));
             // RIW and RIZ go back to request, ERR, OK, so RIWOK is 102, two past RIW.
             commandCodes.put("RIW", new Integer(100));
             commandCodes.put("RIWERR", new Integer(101));
             commandCodes.put("RIWOK", new Integer(102));
             commandCodes.put("RIZ", new Integer(103));
             commandCodes.put("RIZERR", new Integer(104));
             commandCodes.put("RIZOK", new Integer(105));

            }

 	/**
 	 * Surrounding whitespace is trimmed before lookup, so " QATTOK " gives 84. A null name fails
 	 * at trim(), before the try. An unknown name always ends as an Exception reading "<name> is
 	 * not a valid command.", because the inner throw is caught and replaced.
 	 */
 	public static final int getCommandNo(String commandName) throws Exception {
        // The trimmed name is used both for the lookup and in the error text. Passing "lgn" gives
        // "lgn is not a valid command.".
        final String cmdName=commandName.trim();
    		try	{
    			if(!commandCodes.containsKey(cmdName)){
    			    throw new Exception("getCMDNo Error!");
    			}
    			// Every value put in the table is an Integer, so the cast holds. For example,
    			// "MDOK" gives 25.
    			int cmdNo = ((Integer)commandCodes.get( cmdName )).intValue();
    			return cmdNo;
    		}catch(Exception ex){
    			// This catch also takes any failure of the get, cast or intValue. Every error that
    			// leaves the try therefore carries this one message.
    			throw new Exception(cmdName + " is not a valid command.");
    		}
    }


	/**
	 * The reverse of the table in the static block. Any number without a case, including 0,
	 * returns "NOT_A_COMMAND".
	 */
	public static final String getCommandName(final int cmdNo) {
		// The fallback is set before the switch. Codes that match no case, such as 9, 10, 52 to
		// 79, anything above 105 or any negative number, leave the switch with it unchanged.
		String cmdName = "NOT_A_COMMAND";
    	// Each case must end in break. Without one, control falls into the next case and returns
    	// that name instead; for example, 13 would come back as "OF".
    	switch(cmdNo){
            case 1:
               cmdName="LOGIN";
               break;
            case 2:
               cmdName="LOGINOK";
               break;
            case 3:
               cmdName="LOGINFAIL";
               break;
            case 4:
               cmdName="LOGOUT";
               break;
            case 5:
               cmdName="LOGOUTOK";
               break;
            case 6:
               cmdName="LOGOUTFAIL";
               break;
            case 7:
               cmdName="EXPIRED";
               break;
            case 8:
               cmdName="PUBERR";
               break;
            case 11:
               cmdName="OS";
               break;
            case 12:
               cmdName="OSERR";
               break;
            case 13:
               cmdName="OSOK";
    		   break;
            case 14:
               cmdName="OF";
               break;
            case 15:
               cmdName="OFERR";
               break;
            case 16:
               cmdName="OFOK";
               break;
            case 17:
               cmdName="OM";
               break;
            case 18:
               cmdName="OMERR";
               break;
            case 19:
               cmdName="OMOK";
               break;
            case 20:
               cmdName="MR";
               break;
            case 21:
               cmdName="MRERR";
               break;
            case 22:
               cmdName="MROK";
               break;
            case 23:
               cmdName="MD";
               break;
            case 24:
               cmdName="MDERR";
               break;
            case 25:
               cmdName="MDOK";
               break;
            case 26:
               cmdName="MP";
               break;
            case 27:
               cmdName="MPERR";
               break;
            case 28:
               cmdName="MPOK";
               break;
            case 29:
               cmdName="QEP";
               break;
            case 30:
               cmdName="QEPERR";
               break;
            case 31:
               cmdName="QEPOK";
               break;
            case 32:
               cmdName="QMP";
               break;
            case 33:
               cmdName="QMPERR";
               break;
            case 34:
               cmdName="QMPOK";
               break;
            case 35:
               cmdName="POOLQEP";
               break;
            case 36:
               cmdName="POOLQEPERR";
               break;
            case 37:
               cmdName="POOLQEPOK";
               break;
            case 38:
               cmdName="POOLQMP";
               break;
            case 39:
               cmdName="POOLQMPERR";
               break;
            case 40:
               cmdName="POOLQMPOK";
               break;
            case 41:
               cmdName="HAS_LOGIN";
               break;
            case 42:
               cmdName="POOLE";
               break;
            case 43:
               cmdName="POOLEERR";
               break;
            case 44:
               cmdName="POOLEOK";
               break;
            case 45:
               cmdName="Q_NEW";
               break;
            case 46:
               cmdName="Q_NEWERR";
               break;
            case 47:
               cmdName="Q_NEWOK";
               break;
            case 48:
               cmdName="P_NEW";
               break;
            case 49:
               cmdName="P_NEWERR";
               break;
            case 50:
               cmdName="P_NEWOK";
               break;
            case 51:
               cmdName="NEWM";
    		   break;
            // Like the table, the switch goes straight from 51 to 80.
            case 80:
               cmdName="WW";
               break;
            case 81:
               cmdName="PWW";
               break;
            case 82:
               cmdName="EWW";
               break;
            case 83:
               cmdName="QATT";
               break;
            case 84:
               cmdName="QATTOK";
               break;
            case 85:
               cmdName="QATTERR";
               break;
            case 86:
               cmdName="QATTNW";
               break;
            case 87:
               cmdName="P_QATT";
               break;
            case 88:
               cmdName="P_QATTERR";
               break;
            case 89:
               cmdName="OAP";
               break;
            case 90:
               cmdName="OAPOK";
               break;
            case 91:
               cmdName="OAPERR";
               break;
            case 92:
               cmdName="UF";
               break;
            case 93:
               cmdName="UFD";
               break;
            case 94:
               cmdName="CUF";
               break;
            case 95:
               cmdName="UFERR";
               break;
            case 96:
               cmdName="DF";
               break;
            case 97:
               cmdName="DFD";
               break;
            case 98:
               cmdName="CDF";
               break;
            case 99:
               cmdName="DFERR";
               break;
            case 100:
               cmdName="RIW";
               break;
            case 101:
               cmdName="RIWERR";
               break;
            case 102:
               cmdName="RIWOK";
               break;
            case 103:
               cmdName="RIZ";
               break;
            case 104:
               cmdName="RIZERR";
               break;
            case 105:
               cmdName="RIZOK";
               break;
        }
        // A round trip such as getCommandName(getCommandNo(" QATT ")) goes through 83 and returns
        // "QATT".
        return(cmdName);
    }

    /**
     * The three parts are joined with no separator, so only the placeholders end with a space. The
     * result always ends with a newline.
     */
    public String toString() {
    	// An example: command 2 with id "u7" and an empty list gives "LOGINOK", "u7" and "[]",
    	// joined as "LOGINOKu7[]" followed by a newline.
    	String cmdName = "";
    	// 0 is checked before the lookup because getCommandName(0) would return "NOT_A_COMMAND"
    	// rather than this placeholder.
    	if(this.command == 0 ) {
    		cmdName = "[No Command] ";
    	}else{
    		cmdName = ProtocolCommand.getCommandName(this.command);
    	}

        String currUserId = "";
	    // The null test must come first so that length() is never called on null.
	    if(this.currentUserId == null || this.currentUserId.length() < 1 ||  this.currentUserId.equals("")){
    		currUserId = "[No Curr_User_ID ID] ";
    	}else{
    		currUserId = this.currentUserId;
    	}

    	String args = "";
        // Only a caller that sets arguments to null reaches this branch, because the constructor
        // always creates the Vector.
        if(this.arguments == null ) {
    		args = "[No Arguments] ";
        }else{
    		// A list holding "a" and "b" prints as "[a, b]".
    		args = this.arguments.toString();
    	}

        // The newline is part of the returned text, so printing the result with println leaves a
        // blank line after it.
        return(cmdName + currUserId + args + "\n");
    }
}
