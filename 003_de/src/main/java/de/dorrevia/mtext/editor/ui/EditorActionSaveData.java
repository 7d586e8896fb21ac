/*
 * Holds the Writer that a save action writes to; the stream constructor wraps the OutputStream in
 * a writer for the given encoding and may throw UnsupportedEncodingException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.charset.CharsetHelper;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class EditorActionSaveData {
	private final Writer mOutput;
	
	public EditorActionSaveData(OutputStream output, String encoding) throws UnsupportedEncodingException {
		this(CharsetHelper.newOutputStreamWriter(output, encoding));
	}
	
	public EditorActionSaveData(Writer output) {
		mOutput = output;
	}
	
	Writer getWriter() {
		return mOutput;
	}
}
