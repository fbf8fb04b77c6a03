package com.sl.gmsjxmldata;

import com.sl.gmsjcs.GmsServer;
import com.sl.gmsjcs.GmsServerDs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//------------------------------------------------------------------------------------------------------------------------

public abstract class GmsXMLOutServer extends GmsServerDs
{

private Thread serverThread;
private int traceLevel = 1;
private int port = 0;

// table of subscriptions to clients, key is name of xml file, value is array list of clientids subscribed to that xml file
private HashMap clientSubscriptions = new HashMap();

private boolean useSsl = false;

//------------------------------------------------------------------------------------------------------------------------
// port is port number
public GmsXMLOutServer(int port)
{
if(port < 1024)
	{
	System.err.println("ERROR: port number must be > 1024");
	return;
	}
this.port = port;
}


//------------------------------------------------------------------------------------------------------------------------
public void setTraceLevel(int level)
{
traceLevel = level;
if(server != null) server.traceLevel = level;
}

//------------------------------------------------------------------------------------------------------------------------
public void useSSL(boolean flag)
{
useSsl = flag;
}


//------------------------------------------------------------------------------------------------------------------------
public void startServer()
{
if(server != null || serverThread != null) return;

server = new GmsServer(this, port);
server.traceLevel = traceLevel;
server.useSSL(useSsl);
serverThread = new Thread(server, "GmsXmlServer");
serverThread.start();
}

//------------------------------------------------------------------------------------------------------------------------
public void stopServer()
{
if(server != null)
	{
	server.shutdown();
	serverThread.interrupt();
	serverThread = null;
	}

server = null;
}


//------------------------------------------------------------------------------------------------------------------------
// filename is name of xml file whose client subscribers you want count of
public int getClientCount(String fileName)
{
// return total number of clients if filename is not given
if(server == null) return 0;
if(fileName == null) return getClientIDs().length;

// return only number of clients subscribed to the given file
int m = 0;
synchronized (clientSubscriptions) {
   ArrayList v = (ArrayList) clientSubscriptions.get(fileName);
   if(v == null) m = 0;
   else m = v.size();
   }
return m;
}


//------------------------------------------------------------------------------------------------------------------------
// fileName is name of xml file, clients subscribe to this file by requesting it with get_xml_file
// xmlData is xml corresponding to fileName, this is sent to all clients subscribed to this file
// Call this to update subscribed clients of new data corresponding to the given file.
// returns count of clients updated
public int updateClients(String fileName, String xmlData)
{
if(server == null) return 0;
if(xmlData == null) return 0;
synchronized (clientSubscriptions)
	{

	// get table of subscriptions for this xml file
	ArrayList v = (ArrayList) clientSubscriptions.get(fileName);
	if (v == null || v.size() == 0) return 0;

	xmlData = ensureDatasetWrapper(xmlData);  // make sure xml is ok to be exported!

	// send the xml to all clients subscribed to this file
	for (int i = 0; i < v.size(); i++)
		{
		int clientID = ((Integer) v.get(i)).intValue();
		pushToClient("xml_update:" +  fileName, xmlData, clientID);
		}

	return v.size();
	}
}

//------------------------------------------------------------------------------------------------------------------------
// wrap the given <data> or <table> records in a gms dataset wrapper
private static String ensureDatasetWrapper(String xml)
{
xml = xml.trim();
if(!xml.startsWith(GmsXMLOut.xmlDeclaration)) xml = GmsXMLOut.xmlDeclaration + GmsXMLOut.datasetOpenTag + xml;
if(!xml.endsWith(GmsXMLOut.datasetCloseTag)) xml = xml + GmsXMLOut.datasetCloseTag;
return xml;
}


//------------------------------------------------------------------------------------------------------------------------
// subclass must overide this, its called when a program requests an xml file
// fileName is name of file whose xml you want
// returns corresponding xml or null if error
// subclass should make sure that xml has correct and official gms format.
public abstract String getXMLData(String fileName);

//------------------------------------------------------------------------------------------------------------------------
@Override
public void clientRemoved(int clientID)
{
// a client has been removed.
// remove client from subscription table
int clientID0 = clientID;
GmsXMLOutServer this0 = this;
{
	synchronized (clientSubscriptions) {
	   Integer clientID1 = new Integer(clientID0);
	   Iterator iter1 = this0.clientSubscriptions.entrySet().iterator();
	   while(iter1.hasNext())
	   	{
	      Map.Entry entry = (Map.Entry) iter1.next();
	      ArrayList list = (ArrayList) entry.getValue();
	      int m2 = list.indexOf(clientID1);
	      if (m2 < 0) continue;
	      // client id is in this list, remove
	      list.remove(m2);
	      if (list.isEmpty()) iter1.remove();
	   	}
	}

}
}


//------------------------------------------------------------------------------------------------------------------------
// client has requested a command
// cmd is name of command
// data is any data specified along with the command
// clientID is id uniquely identifying client
// returns string result to give to the client
@Override
public Serializable get(String cmd, Object data, int clientID)
{
if(cmd.equals("get_xml_file"))
	{
	if(!(data instanceof String)) return null;
	String fileName = (String)data;  // if set, this is the name of the xml file to get
	String fileName0 = fileName;
	int clientID0 = clientID;
	GmsXMLOutServer this0 = this;
	{
		synchronized (this0.clientSubscriptions) {
		   Integer clientID1 = new Integer(clientID0);
		   ArrayList list = (ArrayList) this0.clientSubscriptions.get(fileName0);
		   // create a new list the first time
		   if(list == null)
			{
			list = new ArrayList();
			list.add(clientID1);
			this0.clientSubscriptions.put(fileName0, list);
			}
		   // append to list only if not already in list
		   else if(list.contains(clientID1) == false) list.add(clientID1);
		}
	}
	// get xml data
	String result = getXMLData(fileName);
	if(result == null) return null;
	result = ensureDatasetWrapper(result);
	return result;
	}
return null;
}


}
