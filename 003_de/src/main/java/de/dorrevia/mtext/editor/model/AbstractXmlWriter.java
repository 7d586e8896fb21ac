/*
 * Provides helpers for writers that emit the model as XML through one XmlWriter. An init overload
 * must run first. The stream overloads wrap the output in a UTF-8 writer and write a UTF-8 header.
 * The Writer overload uses the caller's writer and writes the header for the given encoding. Each
 * write helper forwards to the writer and wraps IOException in ModelVisitorException, so visitor
 * code handles one exception type. flush ends the session.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Abstract base class of XML-writer. Provides helper methods for writing
 * specific types of objects.
 */

abstract class AbstractXmlWriter {
	public static final String XML_ENCODING = "UTF-8";
	private XmlWriter mWriter;

	void init(OutputStream output) throws IOException {
		init(output, false);
	}

	void init(OutputStream output, boolean beautify) throws IOException {
		mWriter = new XmlWriter(CharsetHelper.newOutputStreamWriter(output, XML_ENCODING), beautify);
		mWriter.writeHeader(XML_ENCODING);
	}

	void init(Writer output, String encoding, boolean beautify) throws IOException {
		mWriter = new XmlWriter(output, beautify);
		mWriter.writeHeader(encoding);
	}

	void flush() throws IOException {
		mWriter.flush();
		// Dropping the writer means any helper called after flush, or before init, has no writer;
		// a new init is needed.
		mWriter = null;
	}

	void openTag(String name) throws ModelVisitorException {
		try {
			mWriter.openTag(name);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	void closeTag(String expectedTag) throws ModelVisitorException {
		try {
			mWriter.closeTag(expectedTag);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	void writeAttribute(String name, String value) throws ModelVisitorException {
		try {
			mWriter.writeAttribute(name, value);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	private static double twipsToPoint(int value) {
		// 20 twips per point: 240 twips gives 12.0, written as "12.0pt".
		return value / 20.0d;
	}

	void writePointSizeAttribute(String name, int twipsValue) throws ModelVisitorException {
		writeAttribute(name, twipsToPoint(twipsValue) + "pt");
	}

	void writeData(String data) throws ModelVisitorException {
		try {
			mWriter.writeData(data);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	void writeData(char c) throws ModelVisitorException {
		try {
			mWriter.writeData(c);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	void writeHexData(char c) throws ModelVisitorException {
		try {
			mWriter.writeHexData(c);
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}

	void writeNewLine() throws ModelVisitorException {
		try {
			// Uses the system line separator, not a fixed newline.
			mWriter.writeDirect(Constants.getSystemLineSeparator());
		} catch (IOException e) {
			throw new ModelVisitorException(e);
		}
	}
}
