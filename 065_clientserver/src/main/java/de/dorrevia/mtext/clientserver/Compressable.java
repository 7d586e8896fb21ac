package de.dorrevia.mtext.clientserver;

import java.io.InputStream;
import java.io.OutputStream;

/**
  * Interface that provides methods to read and write its content from/to
  * a compressed byte stream.
  */
public interface Compressable {
	/**
	 * The flags object is passed through untyped; each implementation decides what it means and
	 * which types it accepts.
	 */
	public void writeContentToStream(OutputStream oStream, Object oCompressionFlags) throws StreamParserException;
	public void readContentFromStream(InputStream iStream, Object oCompressionFlags) throws StreamParserException;
}
