package com.sl.gmsjrt;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * Contains utility functions to scramble text using an optional key. Scramble
 * does the following, it 1. encrypts the string using an optional key 2. encodes
 * the encrypted string as a short string 3. adds control information to the encrypted string
 *
 * Unscramble does the following, 1. parses the control information from the end of scrambled
 * string 2. decodes the output to get encrypted string 3. decrypts the
 * string using an optional key
 */
public class GmsTextUtil {

	private static final char[] defaultKey = {};

	public static String scramble(String in, char[] key) {
		if (in == null || in.length() == 0) return "";
		if (in.length() > Math.pow(24, 4.0)) {
			System.out.println("ERROR: string too long");
			return in;
		}
		char[] inChars = in.toCharArray();
		if (key == null) {
			key = GmsTextUtil.defaultKey;
		}
		char maxVal = 0;
		for (int i = 0; i < inChars.length; i++) {
			maxVal = (inChars[i] > maxVal) ? inChars[i] : maxVal;
		}
		int bytesPerChar = (maxVal > 0x00FF) ? 4 : 2;
		StringBuilder out = new StringBuilder();
		int maxLen = Math.max(inChars.length, key.length);
		int k = 0;
		int j = 0;
		for (int i = 0; i < maxLen; i++) {
			if (k >= inChars.length) k = 0;
			if (j >= key.length) j = 0;
			out.append(GmsTextUtil.padBase24(inChars[k++] ^ (key.length == 0 ? 0 : key[j++]), bytesPerChar));
		}
		if (inChars.length < 24 * 24) {
			out.append(GmsTextUtil.padBase24(inChars.length, 2));
		} else {
			out.append(GmsTextUtil.padBase24(inChars.length, 4));
			out.append("XX");
		}
		out.append(bytesPerChar);
		return out.toString();
	}

	public static String unscramble(String in, char[] key) {
		if (in == null) return "";
		if (in.length() < 4) return in;
		char[] inChars = in.toCharArray();
		if (key == null) {
			key = GmsTextUtil.defaultKey;
		}
		int k = inChars.length - 1;
		int charLen = inChars[k] - '0';
		if (charLen < 2 || charLen > 4) return in;
		k -= 2;
		char inLen;
		if (inChars[k] == 'X') {
			if (inChars[k + 1] == 'X') {
				k -= 4;
				inLen = GmsTextUtil.parseBase24Char(inChars, k, 4);
			} else {
				inLen = GmsTextUtil.parseBase24Char(inChars, k, 2);
			}
		} else {
			inLen = GmsTextUtil.parseBase24Char(inChars, k, 2);
		}
		if (inLen <= 0) return in;
		char[] outChars = new char[inLen];
		int j = 0;
		int i = 0;
		// last position where a full encoded character starts before the length field
		int lastCharIx = k - charLen;
		k = 0;
		while (k <= lastCharIx) {
			char inChar = GmsTextUtil.parseBase24Char(inChars, k, charLen);
			if (j >= key.length) j = 0;
			outChars[i++] = (char) (inChar ^ (key.length == 0 ? 0 : key[j++]));
			if (i == outChars.length) break;
			k += charLen;
		}
		return new String(outChars);
	}

	public static String[] unscrambleSignOnString(String signOnString, char[] key) {
		String unscrambled = GmsTextUtil.unscramble(signOnString, key);
		int i = unscrambled.indexOf(' ');
		String userId;
		String passWord;
		if (i < 0) {
			userId = unscrambled;
			passWord = "";
		} else {
			userId = unscrambled.substring(0, i);
			passWord = unscrambled.substring(i + 1);
		}
		return new String[] { userId, passWord };
	}

	private static String padBase24(int val, int len) {
		String padVal = Integer.toString(val, 24); // base 24 to avoid X in padded string
		int cnt = len - padVal.length();
		while (cnt-- > 0) {
			padVal = "0" + padVal;
		}
		return padVal;
	}

	private static char parseBase24Char(char[] inChars, int k, int charLen) {
		try {
			String val = new String(inChars, k, charLen);
			return (char) Integer.parseInt(val, 24);
		} catch (Exception x) {
			return '?';
		}
	}

	/**
	 * Code for scrambling passwords in the configuration screens. Characters are processed from the last to the first.
	 *
	 * RULES:
	 *   1. get the codepoint value for a character
	 *   2. convert it to a string
	 *   3. get the length of the code point string
	 *   4. multiply the length by a multiplier, starting at 1, and incrementing for each subsequent character
	 *   5. convert the multiplied value into a string
	 *   6. output the length of the multiplied string
	 *   7. output the multiplied value
	 *   8. output the code point value (as a string)
	 *
	 * @param unscrambledValue the unscrambled string value
	 * @return the scrambled string value
	 */
	public static String scrambleForConfigUI(String unscrambledValue) {
		// check for null or blank value
		if (unscrambledValue == null || unscrambledValue.trim().length() == 0) return unscrambledValue;

		// define the output
		String scrambledValue = "";

		// get the length of the input value
		int len = unscrambledValue.length();

		// setup a multiplier
		int mult = 1;

		// start at the end
		for (int i = len - 1; i >= 0; i--) {
			// get the codepoint value and convert to string
			String codePoint = String.valueOf(unscrambledValue.codePointAt(i));

			// get the length of the codepoint
			int codePointLen = codePoint.length();

			// calculate the multiplied value
			String multiplied = String.valueOf(codePointLen * mult++);

			// calculate the length of the multiplied code
			int multipliedLen = multiplied.length();

			// append to the scrambled value
			scrambledValue += multipliedLen + multiplied + codePoint;
		}

		// return the scrambled value
		return scrambledValue;
	}

	/**
	 * Encodes each character as its code shifted by 1234, formatted as five digits.
	 */
	public static String tpy9rcne(String vname) {

		if ((vname == null) || (vname.equals(""))) return null;

		DecimalFormat formatter = new DecimalFormat("00000");
		FieldPosition fpos = new FieldPosition(0);

		int sbl = vname.length() * 5;
		StringBuffer sb = new StringBuffer(sbl);
		int i;
		int k;

		for (i = 0; i < vname.length(); i++) {

			k = (int) vname.charAt(i);
			k = k + 1234;

			formatter.format(k, sb, fpos);
		}
		String moh = sb.toString();

		return moh;
	}

}
