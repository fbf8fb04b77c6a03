package com.sl.gmsjrtview;

import java.net.InetAddress;
import java.net.UnknownHostException;

import snmp.SNMPBadValueException;
import snmp.SNMPIPAddress;
import snmp.SNMPInteger;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPOctetString;
import snmp.SNMPTimeTicks;
import snmp.SNMPTrapSenderInterface;
import snmp.SNMPVarBindList;
import snmp.SNMPVariablePair;
import snmp.SNMPv1TrapPDU;
import snmp.SNMPv2TrapPDU;

/**
Contains the necessary methods for sending SNMP Traps (version 1 and 2).
  */
public class GmsRtViewSNMPCommand
{

  public static final int 
      SNMPv1 = 0,
      SNMPv2 = 1;

  public static final int
      SPECIFIC = 6;

  public static final int
      ALERT_TRAP = 1;

  public static final String ENTERPRISE = " .1.3.6.1.4.1.34605";

  public static final String 
      DEFAULTS = "0 127.0.0.1 162 public " + ENTERPRISE + " 0 -";

  // standard generic trap OIDs, used for SNMP v2c
  private String[] trapOids = 
  { 
      ".1.3.6.1.6.3.1.1.5.1",
      ".1.3.6.1.6.3.1.1.5.2",
      ".1.3.6.1.6.3.1.1.5.3",
      ".1.3.6.1.6.3.1.1.5.4",
      ".1.3.6.1.6.3.1.1.5.5",
      ".1.3.6.1.6.3.1.1.5.6"
  };


/**
This sends the specified trap to the requested SNMP device.
An unrecognized version sends nothing.
@param version           either SNMPv1 or SNMPv2
@param ip_address        the IP address to send the trap to
@param port              the port (not used)
@param community         must match what the SNMP device is configured to respond to
@param enterprise        used for SNMP v1
@param specific          the trap number
@param trap_kind         the kind of trap; ALERT_TRAP adds the alert bindings
@param alert             contains the actual ALERT information; may be null
@return GmsRtViewCommandStatus a status of 0 corresponds to a successful submission; assume failure otherwise
*/
   public GmsRtViewCommandStatus sendTrap(int version, 
			  String ip_address,
			  int port,
			  String community,
			  String enterprise,
			  int specific,
			  int trap_kind,
			  String alert) 
   {
      GmsRtViewCommandStatus status = new GmsRtViewCommandStatus();
      status.status = -1;  // assume failure until we succeed
      InetAddress addr = null;
      SNMPTrapSenderInterface sender = null;

      // create a trap sender at this IP address
      try
      {
	   sender = new SNMPTrapSenderInterface();
       addr = InetAddress.getByName(ip_address);
      }
      catch (Exception e)
      {
	  status.message = e.getMessage();
	  return status;
      }

	  // create the variable binding list for use in the trap
      SNMPVarBindList varBindings = new SNMPVarBindList();
      switch(trap_kind) 
      {
	    case ALERT_TRAP:
	      try
	      {
	        getVarBindingsForAlert(alert, varBindings);
	      }
	      catch (Exception e)
	      {
	        status.message = e.getMessage();
	        return status;
	      }
	    break;
      }

	  // based on the version of SNMP, send the trap
      if (version == SNMPv1)
      {
      	try
      	{
      		SNMPTimeTicks timeTicks = new SNMPTimeTicks(System.currentTimeMillis() / 10);
      		InetAddress inetAddr;
		    try
		    {
		        inetAddr = InetAddress.getLocalHost();
		    }
		    catch (UnknownHostException e)
		    {
		       inetAddr = InetAddress.getByName("127.0.0.1");
		    }
	        SNMPIPAddress ipAddr = new SNMPIPAddress(inetAddr.getHostAddress());
      		SNMPObjectIdentifier ent = new SNMPObjectIdentifier(enterprise);
      		SNMPv1TrapPDU trap = new SNMPv1TrapPDU(ent, ipAddr, specific, trap_kind, timeTicks, varBindings);
      		sender.sendTrap(addr, community, trap);
      	}
      	catch (Exception e)
      	{
	      status.message = e.getMessage();
	      return status;
      	}
	  }
      else if (version == SNMPv2)
      {
      	String trapOid = "";
      	if (specific < 6)  // Defined OID
      	{
	        trapOid = trapOids[specific];
      	}
      	else
      	{
	        trapOid = ENTERPRISE + ".1.1.2";
      	}

	    try
	    {
      		SNMPObjectIdentifier objId = new SNMPObjectIdentifier(trapOid);
      		SNMPTimeTicks timeTicks = new SNMPTimeTicks(System.currentTimeMillis() / 10);
      		SNMPv2TrapPDU trap = new SNMPv2TrapPDU(timeTicks, objId, varBindings);
      		sender.sendTrap(addr, community, trap);
	    }
      	catch (Exception e)
      	{
	      status.message = e.getMessage();
	      return status;
      	}
      }

      status.status = 0;
      return status;
   }
      
   /**
    * This builds the variable binding list for an ALERT trap
    */    
   private void getVarBindingsForAlert(String alert, SNMPVarBindList varBindings)
       throws SNMPBadValueException
   {
    GmsRtViewAlertNotification n = null;
    if ((n = GmsRtViewAlertNotification.newFromString(alert)) == null)
    	return;

    SNMPVariablePair var = null;
    int var_index = 1;
    StringBuilder sb = null;
    String msg = null;

    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    msg = n.name; 
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
    varBindings.addSNMPObject(var);
    
    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    msg = n.index;
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
    varBindings.addSNMPObject(var);
    
    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPTimeTicks(n.time / 10));
    varBindings.addSNMPObject(var);

    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPTimeTicks(n.lastUpdateTime / 10));
    varBindings.addSNMPObject(var);

    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPInteger(n.severity));
    varBindings.addSNMPObject(var);

    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    msg = n.text;
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
    varBindings.addSNMPObject(var);   
    
    sb = new StringBuilder(ENTERPRISE);
    sb.append(".1.1.1.").append(String.valueOf(var_index++));
    var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPInteger(n.id));
    varBindings.addSNMPObject(var);

    if (n.type == 1) // event notification: only the event type follows
    {
    	sb = new StringBuilder(ENTERPRISE);
        sb.append(".1.1.1.").append(String.valueOf(var_index++));
        msg = n.eventType;
        var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
        varBindings.addSNMPObject(var);
    }
    else
    {
    	sb = new StringBuilder(ENTERPRISE);
        sb.append(".1.1.1.").append(String.valueOf(var_index++));
        msg = n.label;
        var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
        varBindings.addSNMPObject(var);
    	
        sb = new StringBuilder(ENTERPRISE);
        sb.append(".1.1.1.").append(String.valueOf(var_index++));
        msg = n.commandText;
        var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
        varBindings.addSNMPObject(var);
   
        sb = new StringBuilder(ENTERPRISE);
        sb.append(".1.1.1.").append(String.valueOf(var_index++));
        msg = n.currentValue;
        var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
        varBindings.addSNMPObject(var);
     
        sb = new StringBuilder(ENTERPRISE);
        sb.append(".1.1.1.").append(String.valueOf(var_index++));
        msg = n.comparisonValue;
        var = new SNMPVariablePair(new SNMPObjectIdentifier(sb.toString()), new SNMPOctetString(msg));
        varBindings.addSNMPObject(var);
    }
    return;
   }

}
