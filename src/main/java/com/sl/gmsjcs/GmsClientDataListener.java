package com.sl.gmsjcs;

public interface GmsClientDataListener
{

/**
 * Called by GmsClient when data pushed by the server, or a local
 * connection message, is delivered.
 *
 * @param	 type	The type of update: the method name of the pushed
 *							message, or a GmsClient connection message type.
 * @param	 data	The actual data, in object form; null for connection
 * 							messages.
 */
public void dataUpdate( String type, Object data );

}
