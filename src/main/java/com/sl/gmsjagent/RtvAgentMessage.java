package com.sl.gmsjagent;

import com.sl.gmsjrt.GmsTabularData;

import java.io.Serializable;

/** Data to send to an agent management class: All data for an agent
  * is in the GmsTable, the rest is identification information
  */
public final class RtvAgentMessage implements Serializable
{
    /** serialization version id */
    public static final long serialVersionUID = 1l;

    /** which agent the data being sent to GMS is from */
    public String agentName;

    /** which agent class handlers to dispatch the message to */
    public String agentClass;

    /** which table in GMS to put the data to */
    public String tableName;

    /** the actual data */
    public GmsTabularData data;
}
