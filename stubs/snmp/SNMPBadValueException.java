// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** Thrown when a value cannot be encoded as the SNMP type asked for. */
public class SNMPBadValueException extends Exception {
	public SNMPBadValueException(String message) {
		super(message);
	}
}
