/*
 * Validates a licence key string against a device serial number and a requested option word, and
 * reports which model bits the key enables. getOptions first screens the key's characters, then
 * picks a parser by key length (32, 20 or 16 characters). Each parser reverses division by 7 and
 * bit swaps, then checks a nibble checksum; permuteBits and extractKeyFields then yield expiry,
 * location and licence-type fields. Successful checks leave bits in the static activeFlags,
 * secondaryFlags and keyCodeMask fields, which later calls to setModelFocus read through
 * getFlagSets. All state is static and unsynchronised, and the start time is captured once on the
 * first getOptions call.
 */
package com.sl.gmsjrt;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.CRC32;

public class GmsModelOptions {
    /**
     * Created together with scratchCalendar on the first getOptions call and never reset, so every
     * later expiry check compares against that first moment.
     */
    private static GregorianCalendar startCalendar;
    private static long startTime;
    /**
     * Reused for every expiry computation; set(year, month, day) leaves the hour, minute, second
     * and millisecond it was created with.
     */
    private static GregorianCalendar scratchCalendar;
    private static long keyExpiryTime;
	/**
	 * Entry ii corresponds to bit ii of a model-area word; zero entries can never match, and
	 * entries 5 and 10 hold several bits and are masked out afterwards with ~0x420.
	 */
	private static int optionBitValues[] = { 0, 256, 2048, 0, 8192,
		34945, 2, 0, 1, 0,
		40169, 4, 32, 128, 512,
		1024, 4096, 32768, 65536, 0,
		0, 0, 131072, 262144, 524288,
		1048576, 2097152, 4194304, 8388608, 16777216,
		33554432, 67108864
	};
	/**
	 * Every entry is a single bit, so bit ii of an index word maps one-to-one to
	 * newProductCodes[ii], both here and in getFlagSets.
	 */
	public static final int newProductCodes[] = {
		1073741824, 8388608, 8192, 262144, 4194304,
		512, 2097152, 131072, 2, 65536,
		268435456, 4, 16777216, 4096, 32768,
		33554432, 134217728, 67108864, 2048, 536870912,
		1, 1048576, 1024, 524288, 128,
		256, 32
	};
	/**
	 * Only ever OR-ed into in this class, so bits set by one successful check persist through all
	 * later calls.
	 */
	private static int activeFlags = 0;
	private static int secondaryFlags = 0;
	/**
	 * Reset and rebuilt only by parseKey32; 20- and 16-character keys see whatever an earlier
	 * 32-character key left here.
	 */
	private static int keyCodeMask = 0;
	/**
	 * Bits 3, 4, 6 and 14; a request must carry all four, and they are then stripped before option
	 * bits are mapped.
	 */
	private static int fixedOptionMask = 0x4058;

    /**
     * Returns a one-element error code on any rejection; on success it returns days, model bits
     * and optionally 1 for a general key; on an option mismatch it returns the negated model bits,
     * plus 1 for a general key.
     */
    public static final int[] getOptions(long serialNumber, long options, String key) {
        {
            // Lazy setup runs only once, so startTime is fixed at the time of the first call.
            if (startCalendar == null) {
                startCalendar = new GregorianCalendar();
                scratchCalendar = new GregorianCalendar();
                startCalendar.setTime(new Date());
                startTime = startCalendar.getTime().getTime();
            }
            // Character.getNumericValue gives 15 for 'f' and 16 for 'g' through 35 for 'z'; the
            // loop stops at the first character above 15, while characters with no numeric value
            // (-1) pass.
            int maxDigitCode = Character.getNumericValue('f');
            char[] keySeq = key.toCharArray();
            int ii = 0;
            for (; ii < keySeq.length; ++ii) {
                int keyValue = Character.getNumericValue(Character.toLowerCase(keySeq[ii]));
                if (keyValue > maxDigitCode) break;
            }
            // the key contains a character that is not a hexadecimal digit
            if (ii < keySeq.length) {
                // All four of these values contain every bit of fixedOptionMask (for example 16474
                // is 0x405A).
                if ((options == 16474L) || (options == 16476L) || (options == 16504L) ||
                    (options == 16600L)) {
                    return new int[] {0};
                }
                return new int[] {64842};
            }
        }
        long locationWord = -1;
        long[] components = null;
        boolean hasLocationCode = false;
        boolean generalLicenseKey = false;
        // Key length alone selects the decoder; any other length, including null, yields the same
        // code as a checksum failure.
        if ((key != null) && (key.length() == 32)) {
            components = parseKey32(key);
            // parseKey20 always returns two elements or null, so any 32-character key that parses
            // sets this.
            if ((components != null) && (components.length == 2)) {
                hasLocationCode = true;
            }
        } else if ((key != null) && (key.length() == 20)) {
            components = parseKey20(key);
        } else if ((key != null) && (key.length() == 16)) {
            components = decodeKey16(key);
        } else {
            return new int[] {45437};
        }
        if (components == null) {
            return new int[] {45437};
        }
        long rawKey = components[0];
        rawKey  &= 0xffffffffL;
        // Only the low 32 bits of the first word go through permuteBits, which must happen before
        // extractKeyFields checks its nibble checksum.
        long[] expandedKey = extractKeyFields(permuteBits(rawKey));
        if (expandedKey == null) {
            return new int[] {45437};
        }
        int month = (int)expandedKey[1];
        int year = (int)expandedKey[2];
        rawKey = components[1];
        // Bits 6 and up of the second word become the model bits; bits 4-5 form an index that
        // extends the key's year in steps of 16.
        long secondaryLocation = rawKey / 64;
        long scrambledSecondaryLocation = (rawKey & 0xffffffffL) / 16;
        int scrambledOffsetIndex = (int)(scrambledSecondaryLocation & 3);
        // extractKeyFields adds 89 to the year nibble, so this test always passes; for example
        // nibble 5 gives 94, and an index of 2 makes it 126, meaning 1900 + 126.
        if ((expandedKey[1] != 0) || (expandedKey[2] != 0)) {
            if (scrambledOffsetIndex != 0) {
                year += 16 * scrambledOffsetIndex;
            }
            // Calendar months are zero-based; a month field of 0 gives -1, which the lenient
            // calendar rolls back to December of the previous year.
            scratchCalendar.set(1900 + year, month - 1, (int)expandedKey[0]);
            keyExpiryTime = scratchCalendar.getTime().getTime();
        } else {
            keyExpiryTime = 0;
        }
        int licenseType = (int)expandedKey[4];
        boolean validKey = true;
        // keys of license type 3 expire
        if (licenseType == 3) {
            // An expiry equal to startTime still counts as valid; other licence types skip the
            // date check entirely.
            validKey = (keyExpiryTime == 0) || (keyExpiryTime >= startTime);
        }
        if (!validKey) {
            return new int[] {34270};
        }
        // Uses the low 16 bits of the serial, falling back to bits 16-31 when the low half is
        // zero.
        locationWord = serialNumber & 0xffff;
        if (locationWord == 0) {
            locationWord = (serialNumber >> 16) & 0xffff;
        }
        // A zero location field matches any serial, but only for licence types 1-3; other types
        // must match locationWord exactly.
        if ((expandedKey[3] == 0) && ((licenseType == 1) || (licenseType == 2) || (licenseType == 3))) {
            generalLicenseKey = true;
        } else if (locationWord != expandedKey[3]) {
            return new int[] {53247};
        }
        long chosenOptions = options;
        // For example 0x4158 keeps 0x100 after the mask is cleared, while 0x100 alone becomes 0
        // because it lacks the fixed bits.
        if ((chosenOptions & fixedOptionMask) != fixedOptionMask) {
            chosenOptions = 0;
        }
        chosenOptions &= ~fixedOptionMask;
        // options above bit 30 select product codes
        if ((chosenOptions & ~0x7fffffffL) != 0) {
            return buildOptionsForCodes(chosenOptions, licenseType, generalLicenseKey, secondaryLocation);
        }
        int option = 1;
        int modelArea = 0;
        // Sets bit ii of modelArea when the request overlaps optionBitValues[ii], so a request of
        // 256 sets bit 1.
        for (int ii = 0; ii < optionBitValues.length; ++ii) {
            if ((chosenOptions & optionBitValues[ii]) != 0) {
                modelArea |= option;
            }
            option *= 2;
        }
        // Clears bits 5 and 10, the two multi-bit table entries.
        int keyOptions = ~0x420;
        modelArea &= keyOptions;
        int modelCount = (int)secondaryLocation;
        // Bit 1 is only implied for this subset test; on success modelCount is reset to the raw
        // value before it is returned.
        if (((modelCount & 4) != 0) || ((modelCount & 0x10) != 0)) {
            modelCount |= 2;
        }
        if (modelArea != 0) {
            // Succeeds only when every requested area bit is among the key's model bits.
            if ((modelCount & modelArea) == modelArea) {
                modelCount = (int)secondaryLocation;
                activeFlags |= keyCodeMask;
                if ((licenseType == 2) || (licenseType == 3)) {
                    modelCount |= 1;
                    secondaryFlags |= keyCodeMask;
                }
                // Whole days from the epoch to startTime, minus 2619, taken as an absolute value.
                long delta = startTime / 86400000L;
                delta -= 2619L;
                int daysLeft = (int)delta;
                if (daysLeft < 0) {
                    daysLeft = -daysLeft;
                }
                if (generalLicenseKey) {
                    return new int[] { daysLeft, modelCount, 1 };
                } else {
                    return new int[] { daysLeft, modelCount };
                }
            }
        }
        // Failure path: bit 1 may still be set from the implied bit, and licence types 2 and 3
        // also set bit 0.
        if ((licenseType == 2) || (licenseType == 3)) {
            modelCount |= 1;
        }
        if (hasLocationCode) {
            activeFlags |= keyCodeMask;
        }
        // A modelCount of 0 negates to 0, so that result carries no sign.
        if (generalLicenseKey == false) {
            return new int[] {-modelCount};
        } else {
            return new int[] {-modelCount, 1};
        }
    }

    /**
     * Same success and failure shapes as getOptions, but checks the request against keyCodeMask
     * instead of the key's model bits, and its failure result negates keyCodeMask.
     */
    private static int[] buildOptionsForCodes(long chosenOptions, int licenseType, boolean scrambledFlag, long kd)
    {
        // Drops bit 31 and above, which only selected this path.
        chosenOptions &= 0x7fffffffL;
        int option = 1;
        int modelArea = 0;
        // Bit ii of modelArea is set when the request contains newProductCodes[ii], so a request
        // of 1073741824 sets bit 0.
        for (int ii = 0; ii < newProductCodes.length; ++ii) {
            long flag = newProductCodes[ii];
            if ((chosenOptions & flag) != 0) {
                modelArea |= option;
            }
            option *= 2;
        }
        int cg = keyCodeMask;
        // Every mapped bit must also be present in keyCodeMask; an empty mapping always fails.
        if ((modelArea != 0) && ((cg & modelArea) == modelArea)) {
            int modelCount = (int)kd;
            activeFlags |= keyCodeMask;
            if ((licenseType == 2) || (licenseType == 3)) {
                modelCount |= 1;
                secondaryFlags |= keyCodeMask;
            }

            int xx = (int)(startTime / 86400000L - 2619L);
            if (xx < 0) {
                xx = -xx;
            }
            if (scrambledFlag) {
                return new int[] { xx, modelCount, 1 };
            } else {
                return new int[] { xx, modelCount };
            }
        }
        if ((licenseType == 2) || (licenseType == 3)) {
            cg |= 1;
        }
        if (scrambledFlag == false) {
            return new int[] {-cg};
        } else {
            return new int[] {-cg, 1};
        }
    }

    /**
     * Returns -1 when the requested areas are not all in the area word, 1 when they are also in
     * the model word, and 0 otherwise; a request that maps to nothing returns 1.
     */
    public static int getModelArea(long chosenOptions) {
        int cg = 0;
        int option = 1;

        // Same bits as fixedOptionMask, but the request does not need to contain them here.
        long keyOptions = ~0x4058L;
        chosenOptions &= keyOptions;
        for (int ii = 0; ii < optionBitValues.length; ++ii) {
            if ((chosenOptions & optionBitValues[ii]) != 0) {
                cg |= option;
            }
            option *= 2;
        }
        cg &= ~0x420;

        long modelArea = GmsModel.getModelArea();
        // Area bits come from bits 0-27 of GmsModel.getModelArea() without bit 0; model bits come
        // from bit 29 upwards without bits 0 and 26-28.
        int areaCg = (int)(modelArea & 0xfffffffL) & 0xeffffffe;
        int modelCg = (int)(modelArea >> 29) & 0xe3fffffe;
        // Any value above 16 also sets bits 0-4, so for example 32 becomes 63 and covers those
        // five areas.
        if (areaCg > 16) {
            areaCg |= 0x1f;
        }
        if (modelCg > 16) {
            modelCg |= 0x1f;
        }

        int result = -1;
        if ((areaCg & cg) == cg) {
            if ((modelCg & cg) == cg) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Bit 31 of focus selects the product-code flag sets; otherwise the current model-area flags
     * are used, and the fixed bits are ignored in both.
     */
    public static int setModelFocus(int focus) {
        int type = 0;
        int[] bitmasks = null;
        if ((focus & 0x80000000) != 0) {
            focus &= ~0x80000000;
            focus &= ~fixedOptionMask;
            bitmasks = getFlagSets();
        } else {
            focus &= ~fixedOptionMask;
            bitmasks = getModelAreaFlags();
        }
        if ((focus & bitmasks[0]) != 0) {
            type |= 1;
        }
        if ((focus & bitmasks[1]) != 0) {
            type |= 2;
        }
        // 1 needs overlap with both sets, 0 overlap with the first only, and -1 covers no overlap
        // or overlap with the second only.
        int result = 0;
        switch (type) {
            case 0:
                 result = -1;
                 break;
            case 1:
                 result = 0;
                 break;
            case 2:
                 result = -1;
                 break;
            case 3:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Turns index bits of activeFlags and secondaryFlags back into product-code bits; only the
     * first 27 index bits are read.
     */
    private static int[] getFlagSets() {

        int f1 = 0;
        int f2 = 0;
        for (int ii = 0; ii < newProductCodes.length; ++ii) {
            int bit = (activeFlags >> ii) & 0x01;
            if (bit != 0) {
                f1 |= newProductCodes[ii];
            }
            bit = (secondaryFlags >> ii) & 0x01;
            if (bit != 0) {
                f2 |= newProductCodes[ii];
            }
        }
        return new int[] { f1, f2 };
    }

    /**
     * Inverse of the optionBitValues mapping: bit ii of each word contributes optionBitValues[ii],
     * so set bits 5 and 10 would add their multi-bit entries.
     */
    private static int[] getModelAreaFlags() {
        
        long modelArea = GmsModel.getModelArea();
        // 0xeffffbde clears bits 0, 5, 10 and 28; 0xe3fffbde additionally clears bits 26 and 27.
        int f1 = (int)(modelArea & 0xfffffffL) & 0xeffffbde;
        int f2 = (int)(modelArea >> 29) & 0xe3fffbde;

        int area = 0;
        for (int ii = 0; ii < optionBitValues.length; ++ii) {
            int v = (f1 >> ii) & 0x01;
            if (v != 0) {
                area |= optionBitValues[ii];
            }
        }
        int models = 0;
        for (int ii = 0; ii < optionBitValues.length; ++ii) {
            int v = (f2 >> ii) & 0x01;
            if (v != 0) {
                models |= optionBitValues[ii];
            }
        }
        return new int[] { area, models };
    }

    /**
     * Returns both words cut to 32 bits, or null on a wrong length, unparsable hex or checksum
     * mismatch.
     */
    private static long[] decodeKey16(String rawKey) {
        if ((rawKey == null) || (rawKey.length() != 16)) {
            return null;
        }

        String firstSegment = rawKey.substring(0, 8);
        String secondSegment = rawKey.substring(8);
        long intValue = 0;
        long unscrambledSecondaryLocation = 0;
        try {
            intValue = Long.valueOf(firstSegment, 16);
            unscrambledSecondaryLocation = Long.valueOf(secondSegment, 16);
        } catch (NumberFormatException nfex) {
            return null;
        }
        // Integer division truncates, so any remainder from 7 is discarded.
        intValue /= 7;
        unscrambledSecondaryLocation /= 7;

        long mx[] = {intValue, unscrambledSecondaryLocation};
        // Each call exchanges one bit of the first word with one bit of the second; the sequence
        // is identical to the one in parseKey20.
        bitSwap(mx, 1, 0);
        bitSwap(mx, 5, 1);
        bitSwap(mx, 9, 2);
        bitSwap(mx, 11, 4);
        bitSwap(mx, 13, 6);
        bitSwap(mx, 15, 8);
        bitSwap(mx, 17, 10);
        bitSwap(mx, 19, 12);
        bitSwap(mx, 21, 14);
        bitSwap(mx, 23, 16);
        bitSwap(mx, 25, 18);
        bitSwap(mx, 27, 19);
        bitSwap(mx, 28, 24);
        bitSwap(mx, 29, 25);
        bitSwap(mx, 30, 26);
        bitSwap(mx, 31, 27);
        intValue = mx[0];
        unscrambledSecondaryLocation = mx[1];

        // Nibbles 1-7 of the second word are summed modulo 16 and must equal nibble 0.
        long cp = 0;
        cp = unscrambledSecondaryLocation >>> 28;
        cp &= 0x0f;
        cp += (unscrambledSecondaryLocation >>> 24) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 20) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 16) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 12) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 8) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 4) & 0x0f;
        cp &= 0x0f;
        long checksum = unscrambledSecondaryLocation & 0x0f;
        if (cp != checksum) {
            return null;
        }

        long retValues[] =  new long[2];
        retValues[0] = intValue & 0xffffffffL;
        retValues[1] = unscrambledSecondaryLocation & 0xffffffffL;
        return retValues;
    }
    
    /**
     * Left-pads with zeros; a longer string is returned unchanged, and a negative number yields 16
     * digits.
     */
    private static String toHexPadded(long num, int padLength) {
        String str = Long.toHexString(num);
        if (str.length() != padLength) {
            StringBuilder sb = new StringBuilder(padLength);
            int zeroCount = padLength - str.length();
            for (int ii = 0; ii < zeroCount; ++ii) {
                sb.append('0');
            }
            sb.append(str);
            str = sb.toString();
        }
        return str;
    }

    /**
     * Divides all three by 7, exchanges bits of value3 with value2, then of the result with
     * value1, and returns a 20-character pair text (when each fits in 10 digits) and an
     * 8-character word.
     */
    private static String[] encodeKey(long value1, long value2, long value3) {
        value1 /= 7;
        value2 /= 7;
        value3 /= 7;

        long mx[] = {value3, value2};
        bitSwap(mx, 16, 2);
        bitSwap(mx, 17, 4);
        bitSwap(mx, 18, 6);
        bitSwap(mx, 19, 8);
        bitSwap(mx, 20, 10);
        bitSwap(mx, 21, 12);
        bitSwap(mx, 22, 14);
        bitSwap(mx, 23, 16);
        bitSwap(mx, 24, 18);
        bitSwap(mx, 25, 20);
        bitSwap(mx, 26, 22);
        bitSwap(mx, 27, 24);
        bitSwap(mx, 28, 26);
        bitSwap(mx, 29, 28);
        bitSwap(mx, 30, 30);
        // The second pass works on value3 as already changed by the first pass.
        long mx2[] = {mx[0], value1};
        bitSwap(mx2, 2, 29);
        bitSwap(mx2, 3, 27);
        bitSwap(mx2, 4, 25);
        bitSwap(mx2, 5, 23);
        bitSwap(mx2, 6, 21);
        bitSwap(mx2, 7, 19);
        bitSwap(mx2, 8, 15);
        bitSwap(mx2, 9, 13);
        bitSwap(mx2, 10, 11);
        bitSwap(mx2, 11, 9);
        bitSwap(mx2, 12, 7);
        bitSwap(mx2, 13, 5);
        bitSwap(mx2, 14, 3);
        bitSwap(mx2, 15, 1);

        value1 = mx2[1];
        value2 = mx[1];
        value3 = mx2[0];

        // A value above ten hex digits makes the first string longer than 20, which parseKey20
        // then rejects.
        String f = toHexPadded(value1, 10);
        String s = toHexPadded(value2, 10);
        String t = toHexPadded(value3, 8);

        String s1 = f + s;
        String retValues[] = {s1, t};
        return retValues;
    }

    /**
     * Splits 11, 11 and 9 hex digits plus the remainder; for a 32-character key the remainder is
     * one checksum digit.
     */
    private static final String[] parseCompositeKey(String rawKey) {
        String firstSegment = rawKey.substring(0, 11);
        String secondSegment = rawKey.substring(11, 11 + 11);
        String thirdSegment = rawKey.substring(11 + 11, 11 + 11 + 9);
        String checksumSegment = rawKey.substring(11 + 11 + 9);
        long intValue1 = 0;
        long intValue2 = 0;
        long intValue3 = 0;
        long checksum = 0;
        try {
            intValue1 = Long.parseLong(firstSegment, 16);
            intValue2 = Long.parseLong(secondSegment, 16);
            intValue3 = Long.parseLong(thirdSegment, 16);
            checksum = Long.parseLong(checksumSegment, 16);
        } catch (Exception ex) {
            return null;
        }
        // The CRC runs over the unpadded lowercase hex of the third value, so leading zeros in the
        // key do not affect it.
        CRC32 crc = new CRC32();
        crc.update(Long.toHexString(intValue3).getBytes());
        int crcCheck = (int)(crc.getValue() & 0x0f);
        if (checksum != crcCheck) {
            return null;
        }
        String retValues[] = encodeKey(intValue1, intValue2, intValue3);
        return retValues;
    }
    
    /**
     * Clears keyCodeMask first, so a failed parse leaves it empty rather than stale.
     */
    private static long[] parseKey32(String serialKey) {
        keyCodeMask = 0;

        String parts[] = parseCompositeKey(serialKey);
        if (parts == null) {
            return null;
        }

        serialKey = parts[0];
        String licenseKey = parts[1];
        // The decoded 20-character text goes through the same checks as a direct 20-character key.
        long retVals[] = parseKey20(serialKey);
        if ((retVals != null) && (licenseKey != null)) {
            long codes = 0;
            try {
                // A parse failure is swallowed and keyCodeMask stays 0; only the low 32 bits of
                // codes are compared.
                codes = Long.parseLong(licenseKey, 16);
                for (int ii = 0; ii < newProductCodes.length; ++ii) {
                    int mask = (int)codes & newProductCodes[ii];
                    if (mask != 0) {
                        keyCodeMask |= newProductCodes[ii];
                    }
                }
            } catch (Exception nfex) {
            }
        }
        return retVals;
    }

    /**
     * Splits 8 and 12 hex digits; the second word is returned without a 32-bit mask, so it can
     * keep bits above 31.
     */
    private static long[] parseKey20(String serialKey) {
        if ((serialKey == null) || (serialKey.length() != 20)) {
            return null;
        }

        String firstSegment = serialKey.substring(0, 8);
        String secondSegment = serialKey.substring(8);
        long intValue = 0;
        long unscrambledSecondaryLocation = 0;
        try {
            intValue = Long.valueOf(firstSegment, 16);
            unscrambledSecondaryLocation = Long.valueOf(secondSegment, 16);
        } catch (NumberFormatException nfex) {
            return null;
        }

        intValue /= 7;
        unscrambledSecondaryLocation /= 7;
        // Bits from 28 upward are transformed separately and put back above the untouched low 28
        // bits.
        long high = unscrambledSecondaryLocation >>> 28;
        high ^= 0xa5a5;
        high = high / 0xca;
        unscrambledSecondaryLocation &= 0xfffffff;
        unscrambledSecondaryLocation += (high << 28);

        long mx[] = {intValue, unscrambledSecondaryLocation};
        bitSwap(mx, 1, 0);
        bitSwap(mx, 5, 1);
        bitSwap(mx, 9, 2);
        bitSwap(mx, 11, 4);
        bitSwap(mx, 13, 6);
        bitSwap(mx, 15, 8);
        bitSwap(mx, 17, 10);
        bitSwap(mx, 19, 12);
        bitSwap(mx, 21, 14);
        bitSwap(mx, 23, 16);
        bitSwap(mx, 25, 18);
        bitSwap(mx, 27, 19);
        bitSwap(mx, 28, 24);
        bitSwap(mx, 29, 25);
        bitSwap(mx, 30, 26);
        bitSwap(mx, 31, 27);
        intValue = mx[0];
        unscrambledSecondaryLocation = mx[1];

        // Like decodeKey16, but sums nibbles 1-9, because this second word is longer.
        long cp = 0;
        cp = unscrambledSecondaryLocation >>> 36;
        cp &= 0x0f;
        cp += (unscrambledSecondaryLocation >>> 32) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 28) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 24) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 20) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 16) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 12) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 8) & 0x0f;
        cp += (unscrambledSecondaryLocation >>> 4) & 0x0f;
        cp &= 0x0f;
        long checksum = unscrambledSecondaryLocation & 0x0f;
        if (cp != checksum) {
            return null;
        }

        long retValues[] =  new long[2];
        retValues[0] = intValue & 0xffffffffL;
        retValues[1] = unscrambledSecondaryLocation;
        return retValues;
    }

    /**
     * For example an input of 0 becomes 0x24924924 after the inversion and 0x18618618 after the
     * pair swap.
     */
    private static long permuteBits(long value) {
        // swap bits 2-3 with bits 12-13
        long low = value & 0xcL;
        long high = value & 0x3000L;
        long temp1 = (value & ~0x300cL) | (low << 10) | (high >>> 10);
        // swap bits 0-1 with bits 26-27
        low = temp1 & 3L;
        high = temp1 & 0xc000000L;
        long temp2 = (temp1 & ~0xc000003L) | (low << 26) | (high >>> 26);
        // invert every third bit, then swap each pair of neighbouring bits
        temp2 ^= 0x24924924L;
        long shiftedDown = (temp2 & ~0x55555555L) >>> 1;
        long shiftedUp = (temp2 & 0x55555555L) << 1;
        long result = (shiftedDown & 0x7fffffffL) | (shiftedUp & ~1L);
        return result & 0xffffffffL;
    }

    /**
     * Checks that nibbles 1-7 sum to nibble 0 modulo 16; for example 0x53012342 passes
     * (5+3+0+1+2+3+4 = 18, and 18 mod 16 is 2).
     */
    private static long[] extractKeyFields(long rawKey) {
        long cp = rawKey;
        cp = rawKey >>> 28;
        cp &= 0x0f;
        cp += (rawKey >>> 24) & 0x0f;
        cp += (rawKey >>> 20) & 0x0f;
        cp += (rawKey >>> 16) & 0x0f;
        cp += (rawKey >>> 12) & 0x0f;
        cp += (rawKey >>> 8) & 0x0f;
        cp += (rawKey >>> 4) & 0x0f;
        cp &= 0x0f;
        long checksum = rawKey & 0x0f;
        if (cp != checksum) {
            return null;
        }

        // For 0x53012342: year 94, month 3, location 0x0123, licence type 4; the day is always 1.
        long year = ((rawKey >>> 28) & 0x0f) + 89;
        long month = ((rawKey >>> 24) & 0x0f);
        long day = 1;
        long location = ((rawKey >>> 8) & 0xffff);
        long licenseType = (rawKey >>> 4) & 0x0f;
        return new long[] {day, month, year, location, licenseType};
    }

    /**
     * Exchanges bit iPos1 of values[0] with bit iPos2 of values[1] in place; the first word is
     * then cut to 32 bits.
     */
    private static void bitSwap(long[] values, int iPos1, int iPos2) {
        long temp1 = values[0], temp2 = values[1];
        // The shift is an int shift, so position 31 gives a mask sign-extended over bits 31-63,
        // and positions above 31 wrap modulo 32.
        long mask1 = 1 << iPos1, mask2 = 1 << iPos2;
        long t1 = temp1 & mask1, t2 = temp2 & mask2;
        temp1 &= ~mask1;
        temp2 &= ~mask2;
        if (t2 != 0) {
            temp1 |= mask1;
        }
        if (t1 != 0) {
            temp2 |= mask2;
        }
        values[0] = temp1 & 0xffffffffL;
        values[1] = temp2;
    }
}
