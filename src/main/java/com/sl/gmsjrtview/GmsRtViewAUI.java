/*
 * Checks license keys for the view runtime and, when a hard check fails outside an applet, prints
 * a decoded message and then blocks the calling thread forever. isViewInited passes a key to
 * validateKey, which splits it into value, date and term fields, checks a digit-sum byte, compares
 * the embedded id with a checksum of the host name or applet code base, and compares the date with
 * today. Outside an applet, a key without a separate tail also needs a key file, whose lines
 * checkKeyEntries validates against a number derived from the first key. The static fields
 * ownerApplet, expired and basePath carry state between these steps, so which halt message is
 * shown depends on the last date check.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Validates license keys for applets and applications.
 */
public class GmsRtViewAUI {

    /**
     * Character.getNumericValue('f') is 15, so loadKeyLines keeps only lines that contain a letter
     * from g to z.
     */
    private final static int hexDigitMax =
            Character.getNumericValue('f');
    
    private static Applet ownerApplet = null;
    /**
     * Set when the date check fails and reset at the start of checkKeyEntries; it selects which
     * message a halt method prints.
     */
    private static boolean expired = false;		
    /**
     * Filled lazily by validateKey from a system property and reused as the key file's directory
     * part.
     */
    private static String basePath = null;

    private static String stateLabel = "kms mkfisyll";
    private static String actionVerb = "igbeouh$ynp{)mzy}}}unu";
    private static String targetName = "ORUify";
    private static String contactLabel = "`mmtbew$XR";
    private static String contactValue = "@mqpptdxnuu";
    private static String locationText = "5./.66;2;>?9)y}";
    private static String supportPhoneText = " 555.010.0100 \nor ";
    private static String supportLabel = "pcmd!cq$jshqu";
    private static String supportEmailText = " to keys@vendor.example.";


    private GmsRtViewAUI() {}

    /**
     * Returns the first space-free token of each lowercased line that has at least one character
     * valued above hexDigitMax, or null when the reader can't be opened or no line qualifies. Pure
     * hex or digit lines are dropped.
     */
    private static final Object[] loadKeyLines(String filePath) {
        Vector keyLineList = new Vector();
        BufferedReader in = GMS.openBufferedReader(filePath);
        if (in == null) {
            return null;
        }
        try {
            String line = null;
            while ((line = in.readLine()) != null) {
                int sLocSpace = line.indexOf(' ');
                if (sLocSpace > -1)
                    line = line.substring(0, sLocSpace);
                line = line.toLowerCase();

                char[] c = line.toCharArray();

                for (int k = 0; k < c.length; ++k) {
                    int v = Character.getNumericValue(
                            Character.toLowerCase(c[k]));

                    if (v > hexDigitMax) {
                        keyLineList.addElement(line);
                        break;
                    }

                }

            }
        }
        catch (IOException e) {
            System.err.println("File read failed.");
        }
        GMS.closeBufferedReader(in);
        if (keyLineList.size() == 0)
            return null;
        // The array is a String[] typed as Object[], which is why checkKeyEntries tests each entry
        // with instanceof.
        Object[] keys = new String[keyLineList.size()];
        keyLineList.copyInto(keys);
        return keys;
    }

	/**
	 * Prints an applet notice, or otherwise prints the decoded message and never returns.
	 */
	private static final void haltOnTamper() {
        String stringToHalt;
		
        if (expired) {
            stringToHalt = "Bvoisgg$qojmw}p:";
        } else {
            stringToHalt = "Igbeouh$jxyw{8";
        }
        
        if (ownerApplet != null) {
			System.out.println("Applet called killProgram1");
        } else {
			System.out.println(decodeText(stringToHalt));
			haltForever();
        }
	}

	/**
	 * Validates entries in order and stops at the first that passes; only the last entry gets
	 * hardFail, so a halt happens only when every entry fails. A null or empty array halts at
	 * once.
	 */
	private static final void checkKeyEntries(Object[] keys, long target) {
		expired = false;
		if ( (keys != null) && (keys.length != 0) ) {
			for (int i = 0; i < keys.length; ++i) {
				boolean isLastOne = i == ( (keys.length) - 1 );
				if (keys[i] instanceof String) { // non-string entries are skipped
					if (validateKey( (String) keys[i], target, isLastOne) // hard fail only on the last entry
						) {
						return;
					}
				} else if ( isLastOne ) {
					haltOnTamper();
					return;
				}
			}

		} else {
            haltOnTamper();
        }
    }

	/**
	 * A target of -1 makes validateKey compare against machineIdChecksum, and hardFail false makes
	 * every failure return false instead of halting.
	 */
	public static boolean isViewInited(String key) {   // returns true if key is validated
		return validateKey(key, -1, false);
	}

	private static boolean validateKey( String key, long fixedTarget, boolean hardFail )
	{
		if ( basePath == null ) {
			basePath = System.getProperty( decodeText("cgke/uhtfxh|x|"));
		}
		if (GMS.isApplet()) {
			ownerApplet = GMS.getOwnerApplet();
		}

		// Each even position keeps non-k characters as the value field. At odd positions, the
		// first k switches collection from the date field to the tail field. Treating l, m and n
		// as k lets the separators vary.
		char[] keyArray = copyChars(key);
		int keyLength = keyArray.length;

		char[] evenChars = new char[keyLength];
		char[] oddChars = new char[keyLength];
		char[] tailChars = new char[keyLength];

		int evenLength = 0;
		int oddLength = 0;
		int tailLength = 0;

		boolean noTailFlag = true;

		for (int i = 0; i < keyLength; ++i) {
			char c = keyArray[i];
			if ( ( c == 'l') || ( c == 'm' ) || ( c == 'n' ) ) { // l, m and n count as k
				c = 'k';
			}
			if ( (i % 2) == 0) // even position
			{
				if (c == 'k')
					continue; // k is skipped at even positions
				evenChars[evenLength++] = c;
			} else if (c == 'k') // k at an odd position starts the tail
			{
				noTailFlag = false;
			} else if (!noTailFlag)
			{
				tailChars[tailLength++] = c;
			} else {
				oddChars[oddLength++] = c;
			}
		}
		// A k separator followed by nothing counts as having no tail.
		if (!noTailFlag)
			noTailFlag = (tailLength == 0);

		String havevalue = new String(evenChars, 0, evenLength);
		String trial = new String(oddChars, 0, oddLength);
		String tail = null;

		if (noTailFlag) {
			// without a separate tail, the tail follows the last 'z' of the odd characters
			int zLoc = trial.lastIndexOf("z");
			// The z must not be the last character; for example, odd characters "abzc" give date
			// "ab" and tail "c".
			if ( (zLoc >= 0) && (zLoc < (trial.length() - 1))) {
				tail = trial.substring(zLoc + 1);
				trial = trial.substring(0, zLoc);
			} else {
				if (hardFail) {
					haltOnExpiry();
				} else
					return false;
			}
		} else
			tail = new String(tailChars, 0, tailLength);

		// The low byte of this value is a checksum and the remaining bits are the id.
		long providedValue = decodeBase32(havevalue);

		long providedDate = decodeBase32(trial);

		int licenseTermDays = (int) decodeBase32(tail);


		if (noTailFlag) {
			// Keys without a separate tail must carry a term between 100000 and 100010 inclusive.
			if ( (licenseTermDays < 100000) || (licenseTermDays > 100010)) {
				if (hardFail) {
					haltOnExpiry();
				} else
					return false;
			}
		}

		long s = 0;
		// The low byte is masked off before summing, since it holds the checksum being verified.
		s = addDigitChecksum(s, providedValue & ~255);
		s = addDigitChecksum(s, providedDate);
		s = addDigitChecksum(s, licenseTermDays);

		if (s != (providedValue & 255)) {
			if (hardFail) {
				haltOnExpiry();
			}
			return false;
		}

		providedValue >>= 8;

		long expectedValue =
						providedValue;
		if (fixedTarget >= 0) {
			expectedValue = fixedTarget;
		} else {
			expectedValue = machineIdChecksum();
		}

		// The id mismatch is enforced only when the key has a separate tail; tailless keys rely on
		// the key file check below.
		if ( (providedValue != expectedValue) && !noTailFlag) {
			if (hardFail) {
				haltOnLicenseError();
			}
			return false;
		}

		GregorianCalendar cal = new GregorianCalendar();
		Date d = new Date();
		cal.setTime(d);


		// Whole days since the epoch in UTC; the key stays valid until 11429 days after its
		// encoded date.
		long checkDate = cal.getTime().getTime() / (86400000);
		// current day number is past the day limit encoded in the key
		if (checkDate > (providedDate + 11429)) {
			expired = true;
			if (hardFail) {
				haltOnTamper();
			}
			return false;
		}


		if ( !GMS.isApplet() && noTailFlag) {

			String rootDir = System.getProperty(decodeText("rqdr/jrqj"));
			String filename = decodeText("HCXS");
			String fileSpec = rootDir + basePath + filename;
			Object keys;
			keys = loadKeyLines(rootDir + basePath + decodeText("HCXS"));
			if (keys == null) {
				if (hardFail) {
					haltOnTamper();
				}
				return false;
			} else {
				long value = decodeBase32(key);
				value = Math.abs(value);
				// Keeps only the last eight decimal digits, e.g. 1234567890 becomes 34567890,
				// which becomes the fixed target for every key file entry.
				if (value > 99999999L)
				{
					String toStr = String.valueOf(value);
					toStr = toStr.substring(toStr.length() - 8);
					value = new Long(toStr).longValue();
				}
				checkKeyEntries( (Object[]) keys, value);
			}
		}

        return true;
	}

	private static final void haltForever() {
		String str = ".06.10326" + (3 + 11429 * 2) + "Igbeouh$jxyw{8";
		try {
			while (true) {
				Thread.sleep(11429);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The first character is least significant: "a1" gives 1*32 + 10 = 42. Digits map to 0 to 9, a
	 * to 10, z to 31; characters below '0' come out negative and are skipped.
	 */
	private static long decodeBase32(String input)
	{
		long decodedValue = 0;
		for (int i = input.length() - 1; i >= 0; --i) {
			int charPos = input.charAt(i);
			// what char is actually coded by the base32 char
			if (charPos >= 107)
				charPos -= 4;
			if (charPos >= 58)
				charPos -= 39;
			charPos -= 48;
			// shift left by 5 bits and add in new bits
			if (charPos >= 0)
			{
				decodedValue *= 32;
				decodedValue += charPos;
			}
		}
		return decodedValue;
	}
	private static final void haltOnExpiry() {
      String stringToHalt;

      if (expired) {
         stringToHalt = "Bvoisgg$qojmw}p:";
      } else {
         stringToHalt = "Igbeouh$jxyw{8";
      }

      if (ownerApplet != null) {
			System.out.println("Applet called killProgram2");
      } else {
			System.out.println(decodeText(stringToHalt));
			haltForever();
      }
	}

	/**
	 * For each decimal digit the high nibble is zero, so this adds the digit sum modulo 256; e.g.
	 * s = 0 and value 1234 give 10.
	 */
	private static long addDigitChecksum(long s, long value)
	{
		long sum = s;
		char[] digits = copyChars(Long.toString(value, 10));
		for (int i = 0; i < digits.length; ++i) {
			int dig = (int) (digits[i]) - '0';
			sum += (dig & 15) + ( (dig >> 4) & 15);
		}
		return sum & 255;
	}

	private static char[] copyChars(String input)
	{
		char[] chars = new char[input.length()];
		for (int j = 0; j < input.length(); ++j) {
			chars[j] = input.charAt(j);
		}
		return chars;
	}

	private static final void haltOnLicenseError() {
      String stringToHalt;

      if (expired) {
         stringToHalt = "Bvoisgg$qojmw}p:";
      } else {
         stringToHalt = "Igbeouh$jxyw{8";
      }

      if (ownerApplet != null) {
			System.out.println("Applet called killProgram3");
      } else {
			System.out.println(decodeText(stringToHalt));
			haltForever();
      }
   }

	/**
	 * Returns null after printing the exception when host lookup fails; machineIdChecksum then
	 * returns 0.
	 */
	private static final InetAddress[] localAddresses() {
		try {
			return InetAddress.getAllByName(InetAddress.getLocalHost().
																			getHostName());
		} catch (Exception ex) {
			System.out.println(ex);
		}

		return null;
	}

	private static long machineIdChecksum()
	{
		String nameToUse = null;
		if (ownerApplet != null) {
			nameToUse = ownerApplet.getCodeBase().
							toString();
			int a = nameToUse.indexOf('/');
			a = nameToUse.indexOf('/', a + 1);
			nameToUse = nameToUse.substring(a + 1);
		} else {
			InetAddress[] addrs = localAddresses();
			if (addrs == null)
				return 0;
			nameToUse = addrs[0].getHostName();

			// Later non-null names replace the first one unless they equal the decoded excluded
			// name, so the last acceptable address wins.
			for (int i = 1; i < addrs.length; ++i) {
				String localname = addrs[i].getHostName();
				if ( (localname != null) &&
						 !localname.equals( decodeText("imbamjrwy"))) {
					nameToUse = localname;
				}
			}
		}

		byte[] input = nameToUse.getBytes();

		byte[] doubledinput = new byte[input.length * 2];
		// Each byte is followed by its nibble-swapped copy, e.g. 0x41 becomes 0x41, 0x14, before
		// the Adler-32 checksum is taken.
		for (int k = 0; k < doubledinput.length; k += 2) {
			byte c1 = input[k / 2];
			doubledinput[k] = c1;
			c1 = (byte) ( (c1 >>> 4) | (c1 << 4));
			doubledinput[k + 1] = c1;
		}
		// Calculates the checksum using the Adler32 method
		Adler32 adlCksum = new Adler32();
		adlCksum.update(doubledinput);

		return adlCksum.getValue(); // returns the checksum
	}

	/**
	 * Java's remainder is negative for i below 3, so the first three characters are raised by 3, 2
	 * and 1. After that, characters are lowered by 0 to 16 in a cycle of 17.
	 */
	private static String decodeText(String s) {
		char[] c = copyChars(s);
		for (int i = 0; i < c.length; ++i)
		{
			c[i] -= ((i - 3) % 17);
		}
		return new String(c);
	}

	/**
	 * Offsets run 1, -1, 0 for the first three characters, then repeat 1, 2, 3.
	 */
	private static String decodeTextAlt(String s) {
		char[] c = copyChars( s );
		for (int i = 0; i < c.length; ++i)
		{
			c[i] -= ( ( (i - 3) % 3) + 1);
		}
		return new String(c);
	}

	/**
	 * A non-null customMessage replaces the built-in contact text and must be encoded for
	 * decodeTextAlt.
	 */
	public static String getState(String appName, String customMessage) {

      String ret;

      if (customMessage != null) {
			ret = appName + " is " + decodeText(stateLabel) + ".\n\n" +
				decodeTextAlt(customMessage);
      } else {
         ret = appName + " is " + decodeText(stateLabel) + ".\n\n" +
               "To " + decodeText(actionVerb) + " of " + decodeText(targetName) + ",\n" +

               decodeText(contactLabel)
               + " " + decodeText(contactValue)
               + "\nat " + decodeText(locationText)
               + supportPhoneText + decodeText(supportLabel)
               + supportEmailText;
      }

      return ret;
   }


}
