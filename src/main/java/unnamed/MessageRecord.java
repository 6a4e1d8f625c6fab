/*
 * Holds one stored message entry (id, flags, subject, sender, date) and rebuilds one from a UTF-8
 * encoded byte record.
 */
package unnamed;

public final class MessageRecord {
    
    public int id;

    public byte flags;
      
    public String subject;

    public String date;

    public String sender;
 
    public MessageRecord(int id, String subject, String sender, String date) {
        this.flags = 0;
        this.id = id;
        this.subject = subject;
        this.sender = sender;
        this.date = date;
    }
 
    public MessageRecord(byte flags, String subject) {
        this.subject = subject;
        this.flags = 3;
    }
 
    public MessageRecord() {
        this.flags = 0;
        this.id = -1;
        this.subject = null;
        this.sender = null;
        this.date = null;
    }

    /**
     * Returns null instead of throwing: any failure, including a record with fewer than three
     * fields, is swallowed by the catch.
     */
    public static MessageRecord parse(int id, byte[] buffer) {
        String record = null;

        try {
            record = new String(buffer, "UTF-8");

            String[] args = null;
            
            // Fields 0, 1 and 2 become subject, sender and date in that order.
            args = AddressUtil.split(record, 0);
            
            String subject = args[0];
            String sender = args[1];
            String date = args[2];
            date = new String(date.getBytes("UTF-8"), "UTF-8");
            return new MessageRecord(id, subject, sender, date);
        } catch (Exception e) {
        }
        return null;
    }
}
