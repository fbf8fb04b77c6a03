// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.io.ByteArrayOutputStream;

/** Base of the SNMP values: each one knows its BER encoding (tag, length, content). */
public abstract class SNMPObject {

	protected abstract byte[] getBEREncoding();

	static byte[] encode(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
		out.write(tag);
		int len = content.length;
		if (len < 128) {
			out.write(len);
		} else {
			int n = 0;
			for (int l = len; l > 0; l >>= 8) n++;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) out.write(len >> (8 * i));
		}
		out.write(content, 0, len);
		return out.toByteArray();
	}
}
