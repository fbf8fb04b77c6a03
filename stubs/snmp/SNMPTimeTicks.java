// Stand-in for the SNMP package of Jonathan Sevy (package "snmp"), which no registry serves:
// only the members GmsRtViewSNMPCommand calls. It encodes real SNMP v1 and v2c trap packets (BER)
// and sends them over UDP.
package snmp;

/** SNMP TimeTicks (hundredths of a second), an unsigned 32 bit counter that wraps around. */
public class SNMPTimeTicks extends SNMPInteger {
	public SNMPTimeTicks(long value) {
		super(value & 0xFFFFFFFFL);
		tag = 0x43;
	}
}
