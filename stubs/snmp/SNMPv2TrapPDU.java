// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/**
 * SNMP v2 Trap-PDU (tag 0xA7): request id 0, error status and index 0, and the variable bindings,
 * led by sysUpTime.0 and snmpTrapOID.0 as RFC 3416 asks.
 */
public class SNMPv2TrapPDU extends SNMPSequence {
	public SNMPv2TrapPDU(SNMPTimeTicks sysUptime, SNMPObjectIdentifier snmpTrapOID, SNMPSequence varList) throws SNMPBadValueException {
		tag = 0xA7;
		addSNMPObject(new SNMPInteger(0));
		addSNMPObject(new SNMPInteger(0));
		addSNMPObject(new SNMPInteger(0));
		SNMPVarBindList bindings = new SNMPVarBindList();
		bindings.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier("1.3.6.1.2.1.1.3.0"), sysUptime));
		bindings.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier("1.3.6.1.6.3.1.1.4.1.0"), snmpTrapOID));
		if (varList != null) bindings.sequence.addAll(varList.sequence);
		addSNMPObject(bindings);
	}
}
