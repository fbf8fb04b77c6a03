// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** One variable binding: an object identifier and its value. */
public class SNMPVariablePair extends SNMPSequence {
	public SNMPVariablePair(SNMPObjectIdentifier objectID, SNMPObject value) throws SNMPBadValueException {
		addSNMPObject(objectID);
		addSNMPObject(value);
	}
}
