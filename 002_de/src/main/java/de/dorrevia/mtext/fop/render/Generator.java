/*
 * Writes strings to an output stream as encoded bytes, with a single LF byte as the line end; the
 * stream can be replaced at any time and is not closed by this class.
 */
package de.dorrevia.mtext.fop.render;

import java.io.IOException;
import java.io.OutputStream;

public class Generator {

	public static final String DEFAULT_ENCODING = "UTF8";

	public static final char LF = '\n';

	private OutputStream out;

	public Generator(OutputStream output) {
		super();
		this.out = output;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void setOutputStream(OutputStream output) {
		this.out = output;
	}

	public final void newLine() throws IOException {
		out.write('\n');
	}

	public void flush() throws IOException {
		out.flush();
	}

	public final void writeln(String str, String encoding) throws IOException {
		write(str, encoding);
		newLine();
	}

	public final void writeln(String str) throws IOException {
		write(str, null);
		newLine();
	}

	/**
	 * A null encoding means UTF8; an unknown encoding name makes getBytes throw
	 * UnsupportedEncodingException, which is an IOException.
	 */
	public void write(String str, String encoding) throws IOException {
		if (encoding == null) encoding = DEFAULT_ENCODING;
		out.write(str.getBytes(encoding));
	}
}
