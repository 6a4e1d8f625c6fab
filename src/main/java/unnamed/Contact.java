package unnamed;

/**
* This class represents a Contact.
*/
public class Contact {
	
	// contact record id
	public long         recordId        = 0;
	
	// data fields
	public String		displayName		= null;
	public String       emailAddress    = null;
	public String       emailNotes      = null;
	public String       notes           = null;
	
	// flags
	private byte        flags           = 0;
	
	public byte 		type 			= 0;
	
	/**
	 * Create a new contact with given email address.
	 * @param emailAddress email address
	 */
	public Contact(String emailAddress, byte type)
	{
		// type is set again from the parameter at the end, so 2 never survives. Bit 5, set below,
		// lasts only until the first setFlag call, which always clears it.
		this.type = 2;
		
        recordId = 0;
        displayName = "";
        this.emailAddress    = "";
        // new contacts start with bit 5 set
        this.flags = (byte) (1 << 5);
        // save data
        this.emailAddress = emailAddress;
        this.type = type;
	}
	/**
	 * Private method to access a boolean flag.
	 * @param   flag    flag to access
	 * @return  true if set, false otherwise
	 */
	private boolean isFlagSet(final byte flag)
	{
		// flag is a bit position, so flag 5 tests mask 0x20.
		if (((flags >> flag) & 0x01) == 0x01)
			return true;
		return false;
	}
    
    /**
     * Only type 1 counts as a group.
     */
    public boolean isGroup()
    {
        if (this.type == 1)
            return true;
        return false;
    }

	/**
	 * Set or clear an item state.
	 * @param   flag    state flag to change
	 * @param   bit     true to set, false to clear
	 */
    
	public void setFlag(final byte flag, final boolean bit)
	{
		// see if this changes the current state
		if (isFlagSet(flag) != bit)
		{
			// invert state flag bit
			flags ^= (byte) (1 << flag);
		}
		
		// if bit 5 is set, it is cleared again
		if (isFlagSet((byte) 5))
			flags ^= 0x20;
	}
}
