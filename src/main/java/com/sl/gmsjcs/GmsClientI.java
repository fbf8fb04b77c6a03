/*
 * Declares a client contract: readiness, disconnect, get and put calls keyed by a method name,
 * data-listener registration, and message prefix setting.
 */
package com.sl.gmsjcs;

import java.io.Serializable;

public interface GmsClientI {

	boolean ready();

	void disconnect();
	
	Object get(String method, Serializable param);
	
	void put(String method, Serializable param);

	void addDataListener(GmsClientDataListener dataListener);

	void removeDataListener(GmsClientDataListener dataListener);

	void removeAllListeners();
	
	String getConnectionString();
	
	void setMessagePrefix(String prefix);	
}
