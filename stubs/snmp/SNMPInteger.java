// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.math.BigInteger;

/** SNMP INTEGER, encoded in the fewest two's complement bytes. */
public class SNMPInteger extends SNMPObject {
	protected long value;
	protected int tag = 0x02;

	public SNMPInteger(long value) {
		this.value = value;
	}

	@Override
	protected byte[] getBEREncoding() {
		return encode(tag, BigInteger.valueOf(value).toByteArray());
	}
}
