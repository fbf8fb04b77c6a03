// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends SNMP v1 and v2c traps as UDP datagrams to a manager's trap port, 162. */
public class SNMPTrapSenderInterface {
	public static final int SNMP_TRAP_PORT = 162;

	public void sendTrap(InetAddress hostAddress, String community, SNMPv1TrapPDU pdu) throws IOException {
		send(hostAddress, 0, community, pdu);
	}

	public void sendTrap(InetAddress hostAddress, String community, SNMPv2TrapPDU pdu) throws IOException {
		send(hostAddress, 1, community, pdu);
	}

	// message: SEQUENCE { version (0 = v1, 1 = v2c), community, PDU }
	private void send(InetAddress hostAddress, int version, String community, SNMPObject pdu) throws IOException {
		SNMPSequence message = new SNMPSequence();
		try {
			message.addSNMPObject(new SNMPInteger(version));
			message.addSNMPObject(new SNMPOctetString(community));
			message.addSNMPObject(pdu);
		} catch (SNMPBadValueException e) {
			throw new IOException(e.getMessage());
		}
		byte[] data = message.getBEREncoding();
		// Opens a socket per trap; the library's interface holds one socket until closeConnection.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, hostAddress, SNMP_TRAP_PORT));
		}
	}
}
