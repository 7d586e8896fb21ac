/*
 * Reads a clipboard object from a stream by Java deserialization and casts it to ClipboardObject;
 * the ObjectInputStream is not closed here, so the caller keeps control of the stream.
 */
package de.dorrevia.mtext.editor.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializationClipboardObjectReader extends ClipboardObjectReader {
	@Override
	@SuppressFBWarnings("SECOBDES")
	public ClipboardObject readObjectFromStream(InputStream in) throws IOException {
		final ClipboardObject result;
		try {
			ObjectInputStream is = new ObjectInputStream(in);	
			result = (ClipboardObject)is.readObject();
		} catch (ClassNotFoundException ex) {
			// Wrapping the exception with its cause lets callers handle a single exception type;
			// an object of another class fails the cast with ClassCastException instead.
			throw new IOException(ex.toString(), ex);
		}
	
		return result;
	}	
}
