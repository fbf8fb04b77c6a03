// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** SNMP IpAddress: four bytes from a dotted IPv4 address. */
public class SNMPIPAddress extends SNMPObject {
	private final byte[] address = new byte[4];

	public SNMPIPAddress(String dottedAddress) throws SNMPBadValueException {
		String[] parts = dottedAddress == null ? new String[0] : dottedAddress.trim().split("\\.");
		if (parts.length != 4)
			throw new SNMPBadValueException("Bad IP address: " + dottedAddress);
		try {
			for (int i = 0; i < 4; i++) {
				int b = Integer.parseInt(parts[i]);
				if (b < 0 || b > 255) throw new NumberFormatException();
				address[i] = (byte) b;
			}
		} catch (NumberFormatException e) {
			throw new SNMPBadValueException("Bad IP address: " + dottedAddress);
		}
	}

	@Override
	protected byte[] getBEREncoding() {
		return encode(0x40, address);
	}
}
