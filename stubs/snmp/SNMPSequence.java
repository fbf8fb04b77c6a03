// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/** SNMP SEQUENCE of other SNMP values. */
public class SNMPSequence extends SNMPObject {
	protected Vector<SNMPObject> sequence = new Vector<>();
	protected int tag = 0x30;

	public void addSNMPObject(SNMPObject newObject) throws SNMPBadValueException {
		sequence.add(newObject);
	}

	@Override
	protected byte[] getBEREncoding() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SNMPObject o : sequence) out.writeBytes(o.getBEREncoding());
		return encode(tag, out.toByteArray());
	}
}
