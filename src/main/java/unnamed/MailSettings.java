/*
 * Keeps the login account and its options in one record of an RMS settings store, and reads mail
 * entries from a second store. The constructor calls load, which applies defaults and then reads
 * record 1, creating it with a creation timestamp on first run. save writes serialize() output to
 * record 1 and then calls load, so the fields always mirror what was stored. Each record is text
 * with '\0' after every field, read back with AddressUtil.split(str, 0). Mail records use their
 * own layout: encodeMail writes nine fields, parseMailRecord reads the first seven, and
 * searchMails compares against the id field.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MailSettings{

    //current Login user id
    public String userName = null;
    public String password = null;
    /**
     * These initial values are overwritten by resetDefaults as soon as the constructor calls load.
     */
    public boolean secure = true;
    private boolean notifyOnNew = true;
    public boolean deleteAfterRead = false;
    public boolean autoSync = true;
    public String timestamp = null;

    public String sessionId = null;

    private static String settingsStoreName = "mail_settings_store";
    public static String mailStoreName = "mails_store";

    /**
     * Written after every field, the last included, so a record always ends in '\0'.
     */
    private char nullChar = '\0';

    /* <--------------------- RMS Store Functions ---------------------> */
    public MailSettings() {
        load();
    }

    /**
     * Returns the record id as a string followed by the seven stored fields, so the stored id sits
     * at element 1. A record with fewer fields throws inside the try, and the method returns null.
     */
    private final Vector parseMailRecord(int recId, byte[] record) {
        Vector v = null;
        try {
            String str = new String(record);
            v = null;
            String s[] = AddressUtil.split(str, 0);
            String id = s[0];
            String subject = s[1];
            String from = s[2];
            String fromemail = s[3];
            String host = s[4];
            String date = s[5];
            String size = s[6];

            v = new Vector();
            v.addElement(Integer.toString(recId));//recordId
            v.addElement(id);
            v.addElement(subject);
            v.addElement(from);
            v.addElement(fromemail);
            v.addElement(host);
            v.addElement(date);
            v.addElement(size);
        }
        catch (Exception e) {
            v = null;
        }
        return v;
    }

    /**
     * The field order here must match the s[0..7] reads in load(). A null user name or password
     * resets every setting to its default first. Booleans are written as "1" or "0". A null
     * sessionId or timestamp is written as the text "null" by string concatenation.
     */
    private final byte[] serialize() {
        if (userName == null || password == null) {
            resetDefaults();
	}
        // Field order is user name, password, secure, notifyOnNew, deleteAfterRead, autoSync,
        // sessionId, timestamp.
        String record = userName + nullChar;
        record += password + nullChar;
            String rl = "0";
            if (secure == true) {
                rl = "1";
            }
        String ci = "0";
            if (notifyOnNew == true) {
                ci = "1";
            }
	String da = "0";
            if (deleteAfterRead == true) {
                da = "1";
            }
	String as = "0";
            if (autoSync == true) {
                as = "1";
            }
        record += rl + nullChar;
        record += ci + nullChar;
        record += da + nullChar;
        record += as + nullChar;
        record += sessionId + nullChar;
        record += timestamp + nullChar;

        // getBytes and the new String(record) in load both use the platform default encoding, so
        // the text round-trips.
        return record.getBytes();
    }

    /**
     * Needs at least seven Strings in v, starting with the mail id and not a record id. uid and
     * extra are always written empty, so the record holds nine fields.
     */
    public final byte[] encodeMail(Vector v) throws Exception {
        if (v.size() < 7) {
            throw new Exception("Error Params");
        }

        String id = (String)v.elementAt(0);
        String subject = (String)v.elementAt(1);
        String from = (String)v.elementAt(2);
        String fromemail = (String)v.elementAt(3);
        String host = (String)v.elementAt(4);
        String date = (String)v.elementAt(5);
        String size = (String)v.elementAt(6);
        String uid = "";
        String extra = "";

        StringBuffer sb = new StringBuffer();
        sb.append(id); sb.append(nullChar);
        sb.append(subject); sb.append(nullChar);
        sb.append(from); sb.append(nullChar);
        sb.append(fromemail); sb.append(nullChar);
        sb.append(host); sb.append(nullChar);
        sb.append(date); sb.append(nullChar);
        sb.append(size); sb.append(nullChar);
        sb.append(uid); sb.append(nullChar);
        sb.append(extra); sb.append(nullChar);

        String s = sb.toString();
        return s.getBytes();

    }

    /**
     * Returns null when the store has no records, an empty Vector when nothing matches, and the
     * matches found so far if a store error interrupts the loop. Matching is a whole-value,
     * case-insensitive comparison with the id field.
     */
    public final Vector searchMails(String pattern) {
        RecordStore recordStore = null;
        Vector v = new Vector();
        try {
            //read in the store
            recordStore = RecordStore.openRecordStore(mailStoreName, true);
            int nrec = recordStore.getNumRecords();

            if (nrec <= 0) {
                return null;
            }

            // Lowercased once here, so each record only lowercases its own id.
            pattern = pattern.toLowerCase();

            //Enumerate the mails
            RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recId = e.nextRecordId();
                byte[] record = recordStore.getRecord(recId);
                Vector u = parseMailRecord(recId, record);
                if (pattern.equals(((String)u.elementAt(1)).toLowerCase())) {
                    v.addElement(u);
                }
            }
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (recordStore != null) {
                    // The finally block also runs on the early return for an empty store, so the
                    // store is closed on every path.
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) { }
        }

        return v;
    }

    /**
     * Also used as the fallback whenever loading fails, so every field gets a value here. The
     * server URL is built from Strings.serverHost.
     */
    private final void resetDefaults() {
        userName = "";
        password = "";
        secure = true;
        notifyOnNew = true;
        deleteAfterRead = false;
        autoSync = true;
        sessionId = "http://"+Strings.serverHost+"/j2me/qes";
        timestamp = null;
    }

    /**
     * Defaults are applied first, so the fields hold valid values even if opening the store fails.
     */
    public final void load() {
        resetDefaults();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(settingsStoreName, true);
            if (recordStore.getNumRecords() <= 0) {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                StringBuffer sb = new StringBuffer();
                    // Fields are not zero-padded and MONTH is zero-based, so March gives 3 and a
                    // minute value of 7 stays 7.
                    sb.append(Integer.toString(c.get(Calendar.YEAR)) + "-");
                    sb.append(Integer.toString(c.get(Calendar.MONTH)+1) + "-");
                    sb.append(Integer.toString(c.get(Calendar.DAY_OF_MONTH))+ " ");
                    sb.append(Integer.toString(c.get(Calendar.HOUR_OF_DAY))+ ":");
                    sb.append(Integer.toString(c.get(Calendar.MINUTE))+ ":");
                    sb.append(Integer.toString(c.get(Calendar.SECOND)));

                timestamp = sb.toString();

                // resetDefaults has already set userName and password to "", so serialize does not
                // reset again, and the new timestamp is saved.
                byte[] record = serialize();   // save the  defaults
                recordStore.addRecord(record, 0, record.length);
            }

            // The first record added to a new store gets id 1, so both load and save address that
            // record.
            byte[] record = recordStore.getRecord(1);
            try {
                String str = new String(record);
                String s[] = AddressUtil.split(str, 0);
                userName = s[0];
                password = s[1];
                // Any stored value other than "1", the text "true" included, reads as false.
                if (s[2].equals("1")) { secure = true; } else { secure = false; }
                if (s[3].equals("1")) { notifyOnNew = true; } else { notifyOnNew = false; }
		if (s[4].equals("1")) { deleteAfterRead = true; } else { deleteAfterRead = false; }
		if (s[5].equals("1")) { autoSync = true; } else { autoSync = false; }
                sessionId = s[6];
                timestamp = s[7];
            }
            catch (Exception e) {
                // stored settings could not be read, fall back to the defaults
                resetDefaults();
            }

        } catch (RecordStoreException rse) {  // problem with rms store
            // Any store problem leaves the defaults in place rather than failing the caller.
            rse.printStackTrace();
            resetDefaults();
        } catch (Exception e) {
            e.printStackTrace();
            resetDefaults();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) { }
        }
    }

    /**
     * Unlike load, store failures reach the caller, rewrapped as a plain Exception carrying the
     * original text.
     */
    public final void save() throws Exception {
        byte[] record = serialize();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(settingsStoreName, true);
            if (recordStore.getNumRecords() <= 0) {  // add
                recordStore.addRecord(record, 0, record.length);
            } else { // update
                // Overwrites record 1 in place, so the store keeps a single settings record.
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (RecordStoreException rse) {  // problem with rms store
            throw new Exception(rse.toString());
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();  //close rms
                }
            } catch (Exception ex) { }
        }

        // Runs after the finally block has closed the store; reloading normalizes fields, so a
        // null timestamp comes back as the text "null".
        load();
    }
}
