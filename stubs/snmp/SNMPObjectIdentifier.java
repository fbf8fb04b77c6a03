// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/** SNMP OBJECT IDENTIFIER given in dotted form, e.g. ".1.3.6.1.4.1.34605" (blanks and a leading dot are ignored). */
public class SNMPObjectIdentifier extends SNMPObject {
	private final long[] digits;

	public SNMPObjectIdentifier(String digitString) throws SNMPBadValueException {
		StringTokenizer st = new StringTokenizer(digitString == null ? "" : digitString, " .");
		digits = new long[st.countTokens()];
		try {
			for (int i = 0; i < digits.length; i++) {
				digits[i] = Long.parseLong(st.nextToken());
				if (digits[i] < 0) throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SNMPBadValueException("Bad object identifier: " + digitString);
		}
		if (digits.length < 2 || digits[0] > 2 || digits[1] >= 40)
			throw new SNMPBadValueException("Bad object identifier: " + digitString);
	}

	@Override
	protected byte[] getBEREncoding() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeSubId(out, digits[0] * 40 + digits[1]);
		for (int i = 2; i < digits.length; i++) writeSubId(out, digits[i]);
		return encode(0x06, out.toByteArray());
	}

	// base 128, high bit set on all but the last byte
	private static void writeSubId(ByteArrayOutputStream out, long v) {
		int n = 1;
		while ((v >>> (7 * n)) != 0) n++;
		for (int i = n - 1; i > 0; i--) out.write((int) (0x80 | ((v >>> (7 * i)) & 0x7F)));
		out.write((int) (v & 0x7F));
	}
}
