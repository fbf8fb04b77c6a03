/*
 * Routes file opening through optional handler classes that are created by name on first use. A
 * reader comes from the custom file handler when that handler claims the file, and from GMS
 * otherwise. For .ini, .rtv and .properties files that the crypto handler claims, the whole
 * content is read, decrypted and returned as an in-memory reader. Writers for the same claimed
 * files are GmsPrintWriter instances that hold the crypto handler.
 */
package com.sl.gmsjrt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class GmsAppManager {
	// Custom File Input Handlers
	public String customFileHandlerClassName = "MyFileHandler";
	protected GmsCustomFileHandler customFileHandler;
	private boolean handlerLookupDone = false;

	// Custom Crypto Handler
	public static String customFileCryptoClassName = "MyFileCryptoHandler";
	private GmsCustomFileCryptoHandler cryptoHandler;
	private boolean cryptoLookupDone = false;

	public BufferedReader openBufferedReader(String fileName) {
		BufferedReader reader = null;

		// Try the custom handler first
		getCustomFileHandler();
		// The custom handler supplies the reader only for files it reports as handled; every other
		// file goes through GMS.
		if (customFileHandler != null && customFileHandler.isFileHandled(fileName)) {
			// Let the custom handler supply the reader
			reader = customFileHandler.getReader(fileName);

		} else {
			reader = GMS.openBufferedReader(fileName);
		}
		// Only these three extensions can be decrypted, so other files return their reader
		// unchanged, even when it is null.
		if (!(fileName.endsWith(".ini") || fileName.endsWith(".rtv") || fileName.endsWith(".properties"))) {
			return reader;
		}

		// Before returning the reader, see if it's an encrypted file.
		loadCryptoHandler();
		if (cryptoHandler != null && cryptoHandler.isFileHandled(fileName)) {
			if (reader == null) {
				return reader;
			}
			StringBuilder builder = new StringBuilder();
			// An IOException is treated as end of input, so whatever was read before it is still
			// decrypted.
			while (true) {
				String line = null;
				try {
					line = reader.readLine();
				} catch (IOException e) {
					line = null;
				}
				if (line == null) {
					break;
				}
				// Newlines go only between lines, so lines "a" and "b" join as "a\nb" with no
				// trailing newline.
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(line);
			}

			// Decrypt!
			String decrypted = cryptoHandler.decryptString(fileName, builder.toString());
			// The decrypted text replaces the file reader, so callers read plaintext.
			reader = new BufferedReader(new StringReader(decrypted));
		}
		return reader;
	}

   /**
    *  Opens a buffered print file for writing
    */
	public PrintWriter openPrintWriter(String fileName) {
		PrintWriter writer = null;

		// Uses the same extension rule as openBufferedReader, so files that are decrypted on read
		// are the ones written through the crypto path.
		if (fileName.endsWith(".ini") || fileName.endsWith(".rtv") || fileName.endsWith(".properties")) {
			// Check for Crypto encryption handler
			loadCryptoHandler();
			if (cryptoHandler != null && cryptoHandler.isFileHandled(fileName)) {
				writer = openEncryptedWriter(fileName);
			} else {
				writer = GMS.openBufferedPrintFileWriter(fileName);
			}
		} else {
			writer = GMS.openBufferedPrintFileWriter(fileName);
		}
		return writer;
	}

	private PrintWriter openEncryptedWriter(String fileName) {
		PrintWriter writer = null;
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			OutputStreamWriter osw = null;
			// Falls back to the platform default charset when GMS names no encoding or names one
			// Java does not support.
			if (GMS.getCharEncoding() != null) {
				try {
					osw = new OutputStreamWriter(fos, GMS.getCharEncoding());
				} catch (UnsupportedEncodingException e) {
					osw = null;
				}
			}
			if (osw == null) {
				osw = new OutputStreamWriter(fos);
			}
			BufferedWriter bw = new BufferedWriter(osw);
			writer = new GmsPrintWriter(bw, fileName, cryptoHandler);

		} catch (IOException e) {
			// On failure this logs the error and returns null, so callers must check for null.
			System.err.println("FileWriter(filename);" + e);
			writer = null;
		}
		return writer;
	}

	public GmsCustomFileHandler getCustomFileHandler() {
		// The flag is set before instantiation, so a missing class is looked up only once per
		// instance.
		if (!handlerLookupDone && customFileHandler == null) {
			handlerLookupDone = true;
			try {
				// Try to Instantiate our Custom Handler class
				customFileHandler = (GmsCustomFileHandler) GMS.newObjectByClassName(customFileHandlerClassName);
				// Gives the new handler a reference back to this manager.
				customFileHandler.appMgr = this;
			} catch (ClassNotFoundException e) {
				// No custom handler for client - use default
			}
		}
		return customFileHandler;
	}

	private GmsCustomFileCryptoHandler loadCryptoHandler() {
		if (!cryptoLookupDone && cryptoHandler == null) {
			cryptoLookupDone = true;
			try {
				// Allow overriding the crypto class name with a system property
				String customCryptoClassName = System.getProperty("com.sl.rtview.customCryptoClassName");
				if (customCryptoClassName != null && customCryptoClassName.trim().length() > 0) {
					// Overwrites the static class name, so the system property's value becomes the
					// name for all instances.
					customFileCryptoClassName = customCryptoClassName;
				}

				// Now load the Crypto handler
				cryptoHandler = (GmsCustomFileCryptoHandler) GMS.newObjectByClassName(customFileCryptoClassName);
			} catch (ClassNotFoundException e) {
				// No custom handler for client - use default
				if (!"MyFileCryptoHandler".equals(customFileCryptoClassName)) {
					System.out.println("ERROR: Custom File Crypto Handler not found in classpath");
				}
			}
		}
		return cryptoHandler;
	}
}
