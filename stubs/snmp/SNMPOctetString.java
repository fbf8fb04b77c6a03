// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.nio.charset.StandardCharsets;

/** SNMP OCTET STRING holding the UTF-8 bytes of a string. */
public class SNMPOctetString extends SNMPObject {
	private final byte[] data;

	public SNMPOctetString(String s) {
		data = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected byte[] getBEREncoding() {
		return encode(0x04, data);
	}
}
