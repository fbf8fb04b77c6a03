// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** The variable bindings of a PDU: a sequence of SNMPVariablePairs. */
public class SNMPVarBindList extends SNMPSequence {
	public SNMPVarBindList() {
	}
}
