// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** SNMP v1 Trap-PDU (tag 0xA4): enterprise, agent address, generic trap, specific trap, time stamp, variable bindings. */
public class SNMPv1TrapPDU extends SNMPSequence {
	public SNMPv1TrapPDU(SNMPObjectIdentifier enterpriseOID, SNMPIPAddress agentAddress, int genericTrap,
			int specificTrap, SNMPTimeTicks timestamp, SNMPSequence varList) throws SNMPBadValueException {
		tag = 0xA4;
		addSNMPObject(enterpriseOID);
		addSNMPObject(agentAddress);
		addSNMPObject(new SNMPInteger(genericTrap));
		addSNMPObject(new SNMPInteger(specificTrap));
		addSNMPObject(timestamp);
		addSNMPObject(varList);
	}
}
