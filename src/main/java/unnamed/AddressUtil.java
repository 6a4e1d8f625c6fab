/*
 * Gives static helpers for a memory-pressure reading and for loose mail address checks.
 * isValidAddressList cuts a list at ';' with split and hands each piece to isValidAddress.
 * isValidAddress strips an angle-bracket wrapper with extractAddress, then uses split to require
 * an '@' and a '.' after it.
 */
package unnamed;

import java.util.Vector;

public final class AddressUtil {

	private static final int LOW = 0;
	
	private static final int MED = 1;
	
	private static final int HIGH = 2;
	
	/**
	 * Collects garbage and waits 50 ms before sampling free bytes, so the reading reflects
	 * collected memory. Above 24080 gives LOW, above 7168 gives MED, and anything else gives HIGH,
	 * so a higher level means less free heap; 10000 free bytes gives MED.
	 */
	public static synchronized int freeMemoryLevel() {
		try {
			System.gc();
			Thread.sleep(50);
		} catch (InterruptedException ex) {
			// do nothing
		}
		final long now = Runtime.getRuntime().freeMemory();
		if (now > 24080L) {
			return LOW;
		}
		if (now > 7168L) {
			return MED;
		}
		return HIGH;
	}

	public static String extractAddress(final String fullAddress) {
		if (fullAddress == null) {
			return (null);
		} else if (fullAddress.indexOf(";") >= 0) {
			return (null);
		} else {
			int startIndex = 0;
			int endIndex = fullAddress.length();
			if (fullAddress.indexOf("<") >= 0) {
				startIndex = fullAddress.indexOf("<") + 1;
				if (fullAddress.indexOf(">") >= 0) {
					endIndex = fullAddress.indexOf(">");
				}
			}
			return (fullAddress.substring(startIndex, endIndex).trim());
		}
	}

	/**
	 * Keeps empty pieces between adjacent delimiters but drops a trailing one: "a;;b" gives [a, ,
	 * b] and "a;" gives [a]. With no delimiter, including an empty x, it returns a one-element
	 * copy of x; x must not be null.
	 */
	public static final String[] split(String x, final int delim) {
		int index;
		final Vector delims = new Vector();
		final Vector strings = new Vector();

		for (int i = 0; i < x.length();) {
			if ((index = x.indexOf(delim, i)) >= 0) {
				delims.addElement(new Integer(index));
				i = index + 1;
			} else {
				break;
			}
		}
		if (delims.isEmpty()) {
			final String[] s;
			s = new String[1];
			s[0] = new String(x);
			return (s);
		} else {
			int prevDelim = 0;
			int nextDelim;
			String tempString;

			for (int i = 0; i < delims.size(); i++) {
				nextDelim = ((Integer) delims.elementAt(i))
						.intValue();
				if ((nextDelim <= (x.length() - 1)) &&
						(nextDelim >= 0) &&
						(nextDelim >= prevDelim)) {
					tempString = x.substring(prevDelim, nextDelim);
					// add to vector, even it's empty
					if (tempString.length() >= 0) {
						strings.addElement(tempString);
					}
					prevDelim = nextDelim + 1;
					if (prevDelim <= (x.length() - 1)) {
						continue;
					}
				}
				break;
			}
			// add last string if existent
			if (prevDelim <= (x.length() - 1)) {
				tempString = x.substring(prevDelim, x.length());
				// add to vector, even it's empty
				if (tempString.length() >= 0) {
					strings.addElement(tempString);
				}
			}
			if (strings.isEmpty()) {
				final String[] s;
				s = new String[1];
				s[0] = new String(x);
				return (s);
			} else {
				final String arrayString[] =
					new String[strings.size()];
				for (int i = 0; i < strings.size(); i++) {
					arrayString[i] =
						(String) strings.elementAt(i);
				}
				return (arrayString);
			}
		}
	}

	public static boolean isValidAddress(String address) {
		address = extractAddress(address);
		if (address == null) {
			return (false);
		}
		final String[] addressParts =
			split(address, '@');
		// Only the part after the first '@' is checked, so "a@b." fails because split drops the
		// empty piece after the dot.
		if (addressParts.length < 2) {
			return (false);
		}
		final String subAddress2 = addressParts[1];
		final String[] addressParts2 =
			split(subAddress2, '.');
		if (addressParts2.length < 2) {
			return (false);
		} else {
			return (true);
		}
	}

	public static boolean isValidAddressList(final String addressList) {
		if ((addressList == null) ||
				addressList.length() < 1) {
			return (false);
		} else if (addressList.indexOf(",") >= 0) {
			return (false);
		} else {
			final String subString;
			subString = addressList.trim();
			if (subString.length() < 1) {
				return (false);
			} else {
				final String[] addresses =
					split(subString, ';');
				for (int i = 0; i < addresses.length; i++) {
					if (!isValidAddress(addresses[i])) {
						return (false);
					}
				}
				return (true);
			}
		}
	}

}
