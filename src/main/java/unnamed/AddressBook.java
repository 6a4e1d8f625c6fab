/*
 * Shows the contacts kept in a device record store as a selectable list, and keeps that list and
 * the record store in step. A static show call builds a fresh instance each time, and reload fills
 * the list so that each list index equals the index of the matching record in items. When opened
 * from a ComposeForm, the To and Cc commands record the chosen list index in marked, add the
 * sender to recipients and append it to the form's fields. The static helpers each open and close
 * the store themselves, so the list instance holds no open store handle between calls.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AddressBook implements CommandListener
{
	/**
	 * Name of the record store that every method here opens; openRecordStore is always called with
	 * create set to true, so a missing store is created empty.
	 */
	private static String STORE_NAME = "address_store"; 
	public static char SEPARATOR = 0;
	private static AddressBook instance = null;
	private MainMIDlet midlet;
	private Displayable parentScreen;
	/**
	 * MessageRecords from the last reload, in the same order as the list rows; commandAction uses
	 * a list index directly as an index into this vector.
	 */
	private Vector items = null;
	private List list;
	private Vector recipients;
	/**
	 * List indexes already shown as checked, as Integers; it exists only when the parent is a
	 * ComposeForm.
	 */
	private Vector marked;
	private Command backCommand;
	private Command newCommand;
	private Command editCommand;
	private Command addToCommand;
	private Command addCcCommand;
	private Command deleteCommand;

	private AddressBook(String reqTitle, MainMIDlet midlet, Displayable parentScreen,
		Vector recipients)
	{
		String title;
		// A null or empty requested title falls back to the default address book title.
		if (reqTitle == null || reqTitle.length() < 1)
			title = Strings.addressBookTitle;
		else
			title = reqTitle;
			
		this.midlet = midlet;
		this.parentScreen = parentScreen;
		this.recipients = recipients;
		
		this.backCommand = new Command(Strings.exitLabel, Command.EXIT, 10);
		this.newCommand = new Command(Strings.newLabel, Command.OK, 3);
		this.editCommand = new Command(Strings.editLabel, Command.OK, 4);
		this.deleteCommand = new Command(Strings.deleteLabel, Command.OK, 5);
		
		this.list = new List(title, List.IMPLICIT);
		this.list.addCommand(this.backCommand);

		// The To and Cc commands and the marked vector are created only for a ComposeForm parent,
		// so the add-to handling in commandAction can only be reached from that screen.
		if (this.parentScreen instanceof ComposeForm)
		{
			// need a list for the "marked". for send options, e.g, "To", "cc", etc.
			if (this.recipients == null)
				this.recipients = new Vector();
			this.marked = new Vector();
			this.addToCommand = new Command(Strings.addToLabel, Command.OK, 1);
			this.addCcCommand = new Command(Strings.addCcLabel, Command.OK, 2);
			this.list.addCommand(this.addToCommand);
			this.list.addCommand(this.addCcCommand);
		}
		this.list.addCommand(this.newCommand);
		this.list.addCommand(this.editCommand);
		this.list.addCommand(this.deleteCommand);
		this.list.setCommandListener(this);
		// Filling the list must come after the commands and listener are set up, because reload
		// marks rows using recipients and marked, which are prepared above.
		this.reload();
	}
	
	
	public final void commandAction(final Command command, final Displayable displayable)
	{
		// The label lets a rejected selection leave the whole add-to branch with a break, so
		// neither the form fields nor the "added" alert are touched.
		sendto_handler: if (displayable == this.list && (command == addToCommand || command == addCcCommand))
		{
			MainMIDlet.collectGarbage();
			int item = list.getSelectedIndex();
			if (item < 0) 
				return;
			// limit the number of marked contacts
			boolean stop = false;
			// The limit is checked before the new mark is added, so twelve existing marks still
			// accept a thirteenth (size 12, and 12 > 12 is false), while a fourteenth press sees
			// size 13 and is refused.
			if (marked.size() > 12)
			{
				stop = true;
				MainMIDlet.alertScreen.showAlert(Strings.alertTitle, 
					Strings.tooManyMessage, 
					AlertType.INFO, 
					this.midlet, 
					this.list);
			}
			else
			{
				// all unique
				for (int i=0; i < this.marked.size(); i++)
				{
					if (((Integer) this.marked.elementAt(i)).intValue() == item)
					{
						stop = true;
						MainMIDlet.alertScreen.showAlert(Strings.alertTitle, 
						Strings.alreadyAddedMessage, 
						AlertType.INFO, 
						this.midlet, 
						this.list);
						break;
					}
				}
			}
			
			if (! stop)
			{
				this.marked.addElement(new Integer(item));
				// a reload marks again from the recipients, so the new one joins them
				this.recipients.addElement(((MessageRecord) this.items.elementAt(item)).sender);
				// mark at the list 
                final String s = list.getString(item);
			              
                // set image icon to the one checked.
                this.list.set(item, s, Strings.checkedIcon);
			}
			else
			{
				break sendto_handler;
			}
			
			MessageRecord p =
				(MessageRecord) this.items.elementAt(item);
			
			if (command == addToCommand)
			{
				if (this.parentScreen instanceof ComposeForm)
				{
					ComposeForm ss = ((ComposeForm) this.parentScreen);
					String s = p.sender;

					// Existing text longer than one character is kept and the sender is joined
					// after a semicolon, so "a@x" becomes "a@x;" followed by the sender.
					if (ss.toField.getString() != null && ss.toField.getString().length() > 1)
						s = ss.toField.getString() + ";" + s;
					
					ss.toField.setString(s);
				}
			}
			if (command == addCcCommand)
			{
				// No instanceof check is made here, because addCcCommand is created only when the
				// parent is a ComposeForm.
				ComposeForm ss = ((ComposeForm) this.parentScreen);
				String s = p.sender;
				if (ss.ccField.getString() != null && ss.ccField.getString().length() > 1)
					s = ss.ccField.getString() + ";" + s;
					
				ss.ccField.setString(s);
			}

            MainMIDlet.alertScreen.showAlert(Strings.infoTitle, 
				Strings.addedMessage, 
				AlertType.INFO, 
				this.midlet, 
				this.list);
			
			
		}
		else if (command == backCommand && displayable == list)
		{
			Display.getDisplay(this.midlet).setCurrent(this.parentScreen);
		}
		else if (displayable == list)
		{
			if (command == editCommand || command == this.deleteCommand)
			{
				try
				{
					// With no row selected the index is -1, so elementAt throws and the outer
					// catch shows the "Err:" alert.
					int i = list.getSelectedIndex();
					MessageRecord p = (MessageRecord) this.items.elementAt(i);
					if (command == editCommand)
					{
						// update
						p.flags = 1;
						AccountEditForm.show(Strings.editLabel, p, this.midlet, this.list, this);
					}
					else
					{
						// delete immediately
						p.flags = 2;
						try
						{
							// The record is removed by its stored id. Store errors are only
							// printed, and reload still runs afterwards so the list shows what the
							// store now holds.
							int rid = p.id;
							RecordStore rs = null;
							try
							{  
								rs = RecordStore.openRecordStore(AddressBook.STORE_NAME, true);
                                rs.deleteRecord(rid);
							}
							catch (RecordStoreException rse)
							{
								rse.printStackTrace();
							}
                            catch (Exception ex)
							{
								ex.printStackTrace();
							}
							finally
							{
								try
								{
									if (rs != null)
										rs.closeRecordStore();
								}
								catch (Exception ex1)
								{
								}
							}
							
							this.reload();
	                    }
						catch (Exception ex)
						{
							MainMIDlet.alertScreen.showAlert(Strings.alertTitle, 
							"Delete Err:" + ex.toString(), 
							AlertType.INFO, 
							this.midlet, 
							this.list);
						}
					}
				}
				catch (Exception ex)
				{
					MainMIDlet.alertScreen.showAlert(Strings.alertTitle, 
					"Err:" + ex.toString(), 
					AlertType.INFO, 
					this.midlet, 
					this.list);
				}
			}
			if (command == this.newCommand)
			{
				MessageRecord p =
					new MessageRecord( (byte) 3, MainMIDlet.screens.session);
				AccountEditForm.show(Strings.newAddressTitle, p, this.midlet, this.list, this);
			}
		}
	}

	/**
	 * Finds the record whose email and name equal the arguments, ignoring case, and deletes it. It
	 * returns false when the store is empty, when nothing matches, or when an exception occurs,
	 * and true once the record has been deleted.
	 */
	final static public boolean deleteAddress(String email, String name)
	{
		RecordStore rs = null;
        boolean bError = true;
		try  
		{
			rs = RecordStore.openRecordStore(AddressBook.STORE_NAME, true);
			int rc = rs.getNumRecords();
            
			if (rc <= 0){
				bError = false;
				return false;
			}
            
			MessageRecord p = new MessageRecord();
			
			p.subject = email;
			p.sender = name;
			int index = AddressBook.findRecordIndex(rs, p);
            
			if (index < 0)
			{
				bError = false;
				return false;
			}
            rs.deleteRecord(index);
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
			bError = false;
		}
        catch (Exception ex2)
		{
			ex2.printStackTrace();
			bError = false;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex1)
			{
			}
		}
        return bError;
    }
    
	/**
	 * Stores email, name and date as one UTF-8 string with a NUL after each field; for example
	 * "a@b", "Al" and a null date become "a@b\0Al\0\0", and the null date is also replaced by ""
	 * on p itself. Store errors are thrown again as a plain Exception that carries only the
	 * message text.
	 */
	final static public void saveAddress(final MessageRecord p) throws Exception
	{
		RecordStore rs = null; // email addresses.
		
		StringBuffer strbuff = new StringBuffer(); 
		strbuff.append(p.subject); // email
		strbuff.append('\0');
		strbuff.append(p.sender); // email name 
		strbuff.append('\0');
		if (p.date == null)
			p.date = "";
		strbuff.append(p.date);
		strbuff.append('\0');
		final byte bytes[] = strbuff.toString().getBytes("UTF-8");
		try
		{
			rs = RecordStore.openRecordStore(AddressBook.STORE_NAME, true);
			if (p.flags == 1)
				rs.setRecord(p.id, bytes, 0, bytes.length);
			else
			{
				// Without flags 1, a record with the same email and name, ignoring case, is
				// overwritten in place, so saving twice does not create a duplicate.
				final int index = findRecordIndex(rs, p);
				if (index >= 0)
					rs.setRecord(index, bytes, 0, bytes.length);
				else
					rs.addRecord(bytes, 0, bytes.length);
			}
		}
		catch (RecordStoreException rse)
		{
			throw new Exception(rse.toString());
		}
		catch (Exception ex2)
		{
			throw new Exception(ex2.toString());
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex1)
			{
			}
		}
	}
	
	
	/**
	 * Collects every record whose subject equals the given string, ignoring case. It returns null
	 * when the store has no records. Otherwise it returns a vector, which may be empty, and after
	 * an exception it returns whatever had been collected before the exception.
	 */
	final static private Vector findAddresses(String email)
	{
		RecordStore rs = null;
		Vector ret = new Vector();

		try  
		{
			rs = RecordStore.openRecordStore(AddressBook.STORE_NAME, true);
			int rc = rs.getNumRecords();
			if (rc <= 0)
			{
				return null;
			}
			email = email.toLowerCase();
			RecordEnumeration re = rs.enumerateRecords(null, null, false); 
			while (re.hasNextElement())
			{
				int ir = re.nextRecordId();
                final byte[] b = rs.getRecord(ir);
                final MessageRecord p = MessageRecord.parse(ir, b);
				
				// Records that fail to parse are skipped.
				if (p == null)
				{
				}
				else if (email.equals(p.subject.toLowerCase()))
						ret.addElement(p);
			}  
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
		}
        catch (Exception ex2)
		{
			ex2.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex1)
			{
			}
		}
        return ret;
	}

	// return the record id of the matching entry, or -999 if there is none.
	final static private int findRecordIndex(RecordStore rs, MessageRecord r)
	{
		try
		{
			int rc = rs.getNumRecords();
			
			if (rc <= 0)
			{
				// -999 is also returned after an exception, so callers cannot tell a failure apart
				// from a missing entry.
				return -999;
			}
			
			String email = r.subject.toLowerCase();
			String name = r.sender.toLowerCase();
			
			RecordEnumeration re = rs.enumerateRecords(null, null, false); 
			while (re.hasNextElement())
			{
				int id = re.nextRecordId();
				byte[] b = rs.getRecord(id);
                final MessageRecord p = MessageRecord.parse(id, b);
				if (p != null && 
					email.equals(p.subject.toLowerCase()) &&
					name.equals(p.sender.toLowerCase()))
				{
						return id;
				}
				
			}  
		}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
		}
        catch (Exception ex2)
		{
			ex2.printStackTrace();
		}
		return -999;
	}
	
	/**
	 * Earlier marks are dropped. Entries whose extracted address matches a recipient, ignoring
	 * case, are shown checked and their index is added to marked.
	 */
	public final void reload()
	{
		if (this.items != null)
		{
			this.items.removeAllElements();
			this.items = null;
		}
		// Rows are deleted from the front until none remain, so the list indexes rebuilt below
		// start again at 0.
		while (this.list.size() > 0)
			this.list.delete(0);
		if (this.marked != null)
			this.marked.removeAllElements();
		this.items = findAddresses(MainMIDlet.screens.session);
		if (this.items != null && this.items.size() >= 1)
		{
			for (int i = 0; i < this.items.size(); i++)
			{
				String title = ((MessageRecord) this.items.elementAt(i)).sender;
				String gmt = null;
				// A non-empty date is shown in parentheses after the name, for example "Al" with
				// date "d" is shown as "Al(d)".
				if ((gmt = ((MessageRecord) this.items.elementAt(i)).date) != null &&
					gmt.length() > 0)
					title += "(" + gmt + ")";
				
				String addr = ((MessageRecord) this.items.elementAt(i)).sender;
				String email = null;
				if (this.recipients != null && this.recipients.size() >= 1)
				{
					// is this one of the current recipients.
					boolean use = false;
					
					// Both sides go through extractAddress and are lowercased, so a recipient
					// written in another form or case still marks the same contact.
					email = AddressUtil.extractAddress(addr).toLowerCase();
					for (int a = 0; a < this.recipients.size(); a++)
					{
						addr = (String) this.recipients.elementAt(a);
						String emailaddr = AddressUtil.extractAddress(addr).toLowerCase();
						if (emailaddr.equals(email))
						{
							use = true;
							break;
						}
					}
					
					if (use)
					{
						this.marked.addElement(new Integer(i));
						this.list.append(title, Strings.checkedIcon);
					}
					else
					{
						this.list.append(title, Strings.uncheckedIcon);
					}
				}
				else
				{
					this.list.append(title, Strings.uncheckedIcon);
				}
				
				
			}
			MainMIDlet.collectGarbage();
		}
	}
	
	public static void show(String title, MainMIDlet midlet,
		Displayable parentScreen, Vector recipients)
	{
		// Dropping the old instance before building the new one lets the garbage collector reclaim
		// its list and vectors first.
		if (AddressBook.instance != null)
		{
			AddressBook.instance = null;
			MainMIDlet.collectGarbage();
		}
		AddressBook.instance = new AddressBook(title, midlet, parentScreen, recipients);
		Display.getDisplay(midlet).setCurrent(AddressBook.instance.list);
	}
}
