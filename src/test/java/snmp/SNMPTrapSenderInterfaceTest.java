package snmp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/** The stand-in's v1 and v2c traps arrive on a loopback UDP port and decode as SNMP (with snmp4j). */
public class SNMPTrapSenderInterfaceTest {

	@Test
	public void trapsArriveAsSnmpPackets() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (DatagramSocket receiver = new DatagramSocket(0, loopback)) {
			receiver.setSoTimeout(5000);
			SNMPTrapSenderInterface sender = new SNMPTrapSenderInterface(receiver.getLocalPort());
			SNMPVarBindList vars = new SNMPVarBindList();
			vars.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(" .1.3.6.1.4.1.34605.1.1.1.1"),
			                                        new SNMPOctetString("disk full")));

			sender.sendTrap(loopback, "public", new SNMPv1TrapPDU(new SNMPObjectIdentifier(" .1.3.6.1.4.1.34605"),
					new SNMPIPAddress("10.1.2.3"), 6, 1, new SNMPTimeTicks(System.currentTimeMillis() / 10), vars));
			BERInputStream in = receive(receiver, 0, "public");
			PDUv1 v1 = new PDUv1();
			v1.decodeBER(in);
			assertEquals(PDU.V1TRAP, v1.getType());
			assertEquals(new OID("1.3.6.1.4.1.34605"), v1.getEnterprise());
			assertEquals("10.1.2.3", v1.getAgentAddress().toString());
			assertEquals(6, v1.getGenericTrap());
			assertEquals(1, v1.getSpecificTrap());
			assertEquals("disk full", v1.get(0).getVariable().toString());

			sender.sendTrap(loopback, "private", new SNMPv2TrapPDU(new SNMPTimeTicks(4200),
					new SNMPObjectIdentifier(".1.3.6.1.6.3.1.1.5.3"), vars));
			in = receive(receiver, 1, "private");
			PDU v2 = new PDU();
			v2.decodeBER(in);
			assertEquals(PDU.TRAP, v2.getType());
			assertEquals(SnmpConstants.sysUpTime, v2.get(0).getOid());
			assertEquals(4200, v2.get(0).getVariable().toLong());
			assertEquals(SnmpConstants.snmpTrapOID, v2.get(1).getOid());
			assertEquals(new OID("1.3.6.1.6.3.1.1.5.3"), v2.get(1).getVariable());
			assertEquals("disk full", v2.get(2).getVariable().toString());
		}
	}

	// receives a message and checks its version and community; the stream is left at the PDU
	private static BERInputStream receive(DatagramSocket receiver, int version, String community) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
		receiver.receive(packet);
		BERInputStream in = new BERInputStream(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
		BER.decodeHeader(in, new BER.MutableByte());
		Integer32 v = new Integer32();
		v.decodeBER(in);
		assertEquals(version, v.getValue());
		OctetString c = new OctetString();
		c.decodeBER(in);
		assertEquals(community, c.toString());
		return in;
	}
}
