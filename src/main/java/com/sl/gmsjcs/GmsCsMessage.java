/*
 * Defines the message object carried in all client/server traffic, with a header that
 * checkMessageHeader verifies after deserialization, returning null when the object is not a
 * message or its magic or version differs. Before sending, wrapData replaces most payloads with a
 * gzip-compressed serialized copy held in WrappedData, and after reading, unwrapData restores it.
 * Null, String, String[] and primitive arrays are sent as they are. Unwrapping reads through the
 * same class filter that GmsClientHttp sets on its reply stream.
 */
package com.sl.gmsjcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** GmsMessage used for all client/server message traffic
 */
class GmsCsMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both magic and version must match the constants in checkMessageHeader, or the receiver drops
	 * the message.
	 */
	int magic=50123;
	int version=2;
	int opcode=-1;
	int sequence=0;
	/**
	 * The HTTP client sets this to its assigned id, or -1 before one is assigned, on every post.
	 */
	int httpClientID=-1;
	String connectionUID;
	String method="";
	Serializable data=null;

	/** classes a message may hold when it is read: those of the JVM-wide filter (jdk.serialFilter) where one is set,
	 *  else the JDK's and this product's, no other */
	static final ObjectInputFilter inputFilter=ObjectInputFilter.Config.getSerialFilter()!=null ? ObjectInputFilter.Config.getSerialFilter()
		: ObjectInputFilter.Config.createFilter("java.**;javax.**;com.sl.**;!*");

	GmsCsMessage( int op, String method, Serializable data, int sequence ) {
		opcode=op;
		this.sequence=sequence;
		this.method=method;
		this.data=data;
	}

	/**
	 * Sequence defaults to 0.
	 */
	GmsCsMessage( int op, String method, Serializable data ) {
		this( op, method, data, 0 );
	}

	// **************************************************************************************************************

	/** to verify valid gms messages and version match */
	static GmsCsMessage checkMessageHeader(Object obj) {
		if( !(obj instanceof GmsCsMessage) ) {
			System.err.println("missing message header");
			return(null);
		}
		
		GmsCsMessage msg = (GmsCsMessage) obj;
		if( msg.magic!=50123 ) {
			System.err.println("invalid message header");
			return(null);
		}
		if( msg.version!=2 ) {
			System.err.println("bad message header version ("+msg.version+")");
			return(null);
		}
		return(msg);
	}

	// **************************************************************************************************************

	/** wraps up data byte array if needed */
	void wrapData() {
		// An already wrapped payload returns first, so calling wrapData twice does not wrap twice.
		// For example, int[] stays as is, while Integer[] has a non-primitive component type and
		// gets wrapped.
		if( data instanceof WrappedData ) { return; }
		if( data==null ) { return; }
		if( data instanceof String ) { return; }
		if( data instanceof String[] ) { return; }
		if( data.getClass().isArray() ) {
			if( data.getClass().getComponentType().isPrimitive() ) { return; }
		}
		data = new WrappedData(data);
	}

	/** unwraps byte array data msg if needed */
	void unwrapData() {
		if( data instanceof WrappedData ) {
			data=((WrappedData)data).unwrap();
		}
	}

	// **************************************************************************************************************

	/** holds message data serialized and gzip compressed */
	private static class WrappedData implements Serializable {
		private static final long serialVersionUID = 1L;
		byte[] bytes;
		int byteCount;

		WrappedData( Serializable object ) {
			GmsBOS bos=new GmsBOS();
			try {
				ObjectOutputStream out=new ObjectOutputStream(new GZIPOutputStream(bos));
				out.writeObject(object);
				out.close();
			} 
			catch(IOException ioe) { ioe.printStackTrace(); }
			// The buffer may be longer than the data written; byteCount marks the valid length,
			// and unwrap reads only that many bytes.
			bytes=bos.getBuffer();
			byteCount=bos.getByteCount();
		}

		Serializable unwrap() {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes,0,byteCount);
			Serializable object=null;
			try {
				ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(bais));
				in.setObjectInputFilter(inputFilter);
				object=(Serializable)(in.readObject());
				in.close();
				return(object);
			}
			catch(IOException e) { e.printStackTrace(); }
			catch(ClassNotFoundException e) { e.printStackTrace(); }
			// Reached on a read or class error, including a class the filter rejects, so the
			// caller gets null data.
			return(null);
		}
	}

	// **************************************************************************************************************

	private static class GmsBOS extends ByteArrayOutputStream {
		/**
		 * Returns the internal buffer itself, avoiding the copy that toByteArray would make.
		 */
		private byte[] getBuffer() { return(buf); }
		private int getByteCount() { return(count); }		
	}		
}
