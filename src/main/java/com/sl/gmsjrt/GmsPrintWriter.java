package com.sl.gmsjrt;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * This class is a replacement for PrintWriter but has the GmsCustomFileCryptoHandler executed.
 * <p>
 * All output is buffered and only written, encrypted, when the writer is closed.
 */
public class GmsPrintWriter extends PrintWriter {

	private StringBuilder buffer = null;
	GmsCustomFileCryptoHandler cryptoHandler = null;
	String fileName = null;

	public GmsPrintWriter(Writer out, String fileName, GmsCustomFileCryptoHandler cryptoHandler) {
		super(out);

		buffer = new StringBuilder();
		this.cryptoHandler = cryptoHandler;
		this.fileName = fileName;
	}

	@Override
	public void println() {
		buffer.append("\n");
	}

	@Override
	public void write(String input) {
		buffer.append(input);
	}

	@Override
	public void write(int c) {
		buffer.append((char) c);
	}

	@Override
	public void write(char[] buf, int off, int len) {
		buffer.append(buf, off, len);
	}

	/**
	 * Custom encryption is applied here when the file is closed; falls back to the plain text
	 * if the handler returns null
	 */
	@Override
	public void close() {
		String encrypted = this.cryptoHandler.encryptString(this.fileName, this.buffer.toString());
		if (encrypted == null) {
			encrypted = this.buffer.toString();
		}
		super.write(encrypted);
		super.flush();
		super.close();
	}
}
