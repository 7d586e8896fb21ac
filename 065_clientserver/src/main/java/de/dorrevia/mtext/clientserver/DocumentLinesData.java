/*
 * Keeps a document's text as lines inside a ZIP-compressed Content, together with named byte
 * entries, an encoded password and a signature count. The inner content class holds two forms of
 * the text. One is the stored bytes; the other is a line list, parsed from those bytes on first
 * line access and written back as UTF-8 lines before bytes, streams or compressed data are handed
 * out. Lines that start with .PWD are turned into the password instead of being stored. A null
 * content means an empty document, so accessors return zero, empty or null. Stream transfer sends
 * the signature count, password and compressed bytes in that order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.content.Content.ContentCompressionException;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
  * List of document lines, stored in a compressed content together with
  * optional embedded entries.
  */
public class DocumentLinesData implements Serializable, StreamParseable {

	/**
	 * Used both to write and to read lines, so text round-trips through the bytes unchanged apart
	 * from line endings.
	 */
	public static final String BASE_ENCODING = "UTF-8";

	/**
	 * mLines null means the bytes have not been parsed yet; mModified true means the list is newer
	 * than the bytes and must be stored before the bytes are read.
	 */
	private static class MTextDocumentContent extends Content {
		private ArrayList<String> mLines;
		private boolean mModified;

		/**
		 * Set for content loaded with avoidDecompress, so isBinary reports binary without reading
		 * the bytes.
		 */
		private boolean mBinary;

		MTextDocumentContent() {
		}

		MTextDocumentContent(byte[] data) {
			super(data, Compression.ZIP);
		}

		/**
		 * Loading first keeps the existing lines from the bytes, so the new line is appended after
		 * them rather than starting a fresh list.
		 */
		public void addLine(String line) throws ContentCompressionException {
			checkLinesLoaded();
			mLines.add(line);
			mModified = true;
		}

		/**
		 * Each byte or stream getter flushes pending line edits first, so callers never see bytes
		 * older than the line list.
		 */
		public byte[] getCompressedDataBytes() throws ContentCompressionException {
			storeLineseToContent();
			return super.getCompressedDataBytes();
		}

		@Override
		public InputStream getMainContentStream() throws ContentCompressionException {
			storeLineseToContent();
			return super.getMainContentStream();
		}

		@Override
		public byte[] getMainContentBytes() throws ContentCompressionException {
			storeLineseToContent();
			return super.getMainContentBytes();
		}

		private void storeLineseToContent() throws ContentCompressionException {
			try {
				_storeLinesToContent();
			} catch (IOException e) {
				throw new ContentCompressionException(e);
			}
		}

		/**
		 * Example: lines "a" and "b" become the bytes "a\nb\n"; every line, the last included,
		 * ends with a newline, which readLine drops again when parsing.
		 */
		private void _storeLinesToContent() throws IOException, ContentCompressionException {
			if (mModified && mLines != null) {
				ByteArrayInputOutputStream ios = new ByteArrayInputOutputStream();
				try {
					for (int i = 0; i < mLines.size(); i++) {
						byte[] line = mLines.get(i).getBytes(BASE_ENCODING);
						int len = line.length;
						ios.write(line, 0, len);
						ios.write('\n');
					}
					// Storing resets mLines and mModified through the override below, so the next
					// line access reparses the bytes just written.
					setMainContentBytes(ios.toByteArray());
				} finally {
					ios.close();
				}
			}
		}

		/**
		 * Dropping the cached list keeps it from going stale against the new bytes; any lines that
		 * were added but not yet stored are lost.
		 */
		public void setMainContentBytes(byte[] bytes) throws ContentCompressionException {
			super.setMainContentBytes(bytes);
			mLines = null;
			mModified = false;
		}

		/**
		 * Scans until the first newline past index 0; any byte below 8 before it marks the text as
		 * binary. Example: "ab\n" stops at index 2 and gives false, while a first byte of 1 gives
		 * true. Getting the bytes also flushes pending lines.
		 */
		boolean isBinary() throws ContentCompressionException {
			if (mBinary)
				return true;
			if (hasMainContent()) {
				byte[] bytes = getMainContentBytes();

				for (int i = 0; i < bytes.length; i++) {
					int actChar = bytes[i] & 0xFF;
					if (actChar < 8)
						return true;
					if (actChar == '\n') {
						if (i > 0)
							return false;
					}
				}
			}
			return false;
		}

		void checkLinesLoaded() throws ContentCompressionException {
			if (mLines == null) {
				mLines = new ArrayList<String>();
				appendLinesFromContent();
			}
		}

		private void appendLinesFromContent() throws ContentCompressionException {
			try {
				_appendLinesFromContent();
			} catch (IOException e) {
				throw new ContentCompressionException(e);
			}
		}

		/**
		 * BufferedReader splits at \n, \r or \r\n, so CRLF text is stored back with \n only once
		 * its lines are modified.
		 */
		private void _appendLinesFromContent() throws IOException, ContentCompressionException {
			if (hasMainContent()) {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(getMainContentStream(), BASE_ENCODING));
				String line;
				while ((line = rdr.readLine()) != null)
					mLines.add(line);
			}
		}

		public int getLineCount() throws ContentCompressionException {
			checkLinesLoaded();
			return mLines.size();
		}

		public String getLine(int index) throws ContentCompressionException {
			checkLinesLoaded();
			return mLines.get(index);
		}

		public void removeLines() throws ContentCompressionException {
			checkLinesLoaded();
			mLines.clear();
			mModified = true;
		}

		public Iterator<String> linesIterator() throws ContentCompressionException {
			checkLinesLoaded();
			// The view keeps callers from removing lines through the iterator.
			return Collections.unmodifiableList(mLines).iterator();
		}

		public void addLinesToMainTextContent(int index, Iterator<String> listIterator)
				throws ContentCompressionException {
			checkLinesLoaded();
			mModified = true;
			// Example: inserting "x" and "y" at index 0 puts them at 0 and 1, ahead of the old
			// lines, keeping their order.
			for (int i = index; listIterator.hasNext(); i++) {
				mLines.add(i, listIterator.next());
			}
		}

		public void addLinesToMainTextContent(Iterator<String> listIterator) throws ContentCompressionException {
			checkLinesLoaded();
			addLinesToMainTextContent(mLines.size(), listIterator);
		}

		void setBinary(boolean value) {
			mBinary = value;
		}

	}

	/**
	 * Holds the PasswordEncryptor form of a password, except for null and empty strings, which are
	 * stored as given; setCryptedPassword and stream reading store their values unchanged.
	 */
	protected String mPassword = null;
	protected int mSgnCount;

	MTextDocumentContent mContent;

	private static final String PWD_COMMAND = ".PWD";

	/**
	  * Constructor
	  */
	public DocumentLinesData() {
		mPassword = null;
		mSgnCount = 0;
	}

	/**
	  * Internal helper method.
	  * Extracts the password out of an mtext line that begins with the
	  * pwd command.
	  */
	private String extractPassword(String line, int offset) {
		// extract rest of line
		int passwordStart = offset + PWD_COMMAND.length();
		// The caller passes the uppercased line, so ".pwd secret" yields "SECRET".
		String password = line.substring(passwordStart);

		// trim password
		return password.trim();
	}

	/**
	  * This method makes sure that password commands inside a line added
	  * with {@link #addMainTextContentLine} are not stored as content lines.
	  * @return true if a password command was found and handled, false else.
	  */
	private boolean checkPassword(String line, boolean commentary) {
		if (line.length() > 0 && line.charAt(0) == '.') {
			String committedLine = line.toUpperCase();
			if (committedLine.startsWith(PWD_COMMAND)) {
				// Matching is case-insensitive and by prefix. Outside commentary, only the first
				// .PWD line sets the password; later ones are still dropped from the content.
				if (commentary || (mPassword == null)) {
					String pwd = extractPassword(committedLine, 0);
					setPassword(pwd);
				}
				return true;
			}
		}
		return false;
	}

	/**
	  * Property set method.
	  * Sets the current source password.
	  */
	public void setPassword(String sNewPassword) {
		if (sNewPassword == null || sNewPassword.equals("")) {
			mPassword = sNewPassword;
		} else {
			mPassword = PasswordEncryptor.encode(sNewPassword);
		}
	}

	/**
	  * Property get method.
	  * @return the current source password or null if none.
	  */
	public String getPassword() {
		return mPassword;
	}

	public int getMainTextContentLineCount() throws ContentCompressionException {
		return mContent == null ? 0 : mContent.getLineCount();
	}

	public String getMainTextContentLine(int lineIndex) throws ContentCompressionException {
		// Without content, any index is out of range, matching what the list would throw.
		if (mContent == null)
			throw new IndexOutOfBoundsException("No content");
		return mContent.getLine(lineIndex);
	}

	private void ensureContent() throws ContentCompressionException {
		if (mContent == null)
			mContent = new MTextDocumentContent();
	}

	public void addMainTextContentLine(String line) throws ContentCompressionException {
		if (!checkPassword(line, false)) {
			ensureContent();
			mContent.addLine(line);
		}
	}

	/**
	 * Only lines are removed; entries in the content stay. The password and signature count are
	 * reset as well.
	 */
	public void clearMainTextContent() throws ContentCompressionException {
		if (mContent != null)
			mContent.removeLines();
		mSgnCount = 0;
		mPassword = null;
	}

	/**
	 * Raw bytes bypass the .PWD check and replace any unsaved line edits.
	 */
	public void setMainTextDocumentContent(byte[] content) throws ContentCompressionException {
		ensureContent();
		mContent.setMainContentBytes(content);
	}

	public void setMainTextDocumentContent(Reader reader) throws IOException, ContentCompressionException {
		ensureContent();
		// Clearing also resets the password, so the first .PWD line read from the reader sets it
		// anew.
		clearMainTextContent();
		BufferedReader rdr = new BufferedReader(reader);
		String line;
		while ((line = rdr.readLine()) != null)
			addMainTextContentLine(line);
	}

	public void setContent(SourceContent content) throws IOException, ContentCompressionException {
		setMainTextDocumentContent(content.getDocumentContent());
		setEmbeddedObjects(content.getEmbeddedObjects());
	}

	public void setEmbeddedObjects(EmbeddedObjects embeddedObjects) throws IOException, ContentCompressionException {
		ensureContent();
		embeddedObjects.saveToContent(mContent);
	}

	/**
	 * Unlike clearMainTextContent, this also drops all entries.
	 */
	public void clearAll() {
		mContent = null;
		mSgnCount = 0;
		mPassword = null;
	}

	/**
	 * Lines are appended without the .PWD check, and the source's password and signature count are
	 * not taken over.
	 */
	public void addAll(DocumentLinesData lines) throws ContentCompressionException {
		ensureContent();
		mContent.addLinesToMainTextContent(lines.listIterator());
		Iterator<String> entries = lines.getEntryNames();
		while (entries.hasNext()) {
			String entryName = entries.next();
			byte[] data = lines.getEntry(entryName);
			setEntry(entryName, data);
		}
	}

	/**
	 * Prepends lines only; the entries of the source are not copied.
	 */
	public void insertAll(DocumentLinesData lines) throws ContentCompressionException {
		ensureContent();
		mContent.addLinesToMainTextContent(0, lines.listIterator());
	}

	public Iterator<String> getEntryNames() throws ContentCompressionException {
		return mContent == null ? Collections.EMPTY_LIST.iterator() : mContent.getEntryNames();
	}

	public byte[] getEntry(String entryName) throws ContentCompressionException {
		return mContent == null ? null : mContent.getEntry(entryName);
	}

	public InputStream getEntryStream(String entryName) throws ContentCompressionException {
		return mContent == null ? null : mContent.getEntryStream(entryName);
	}

	public void setEntry(String entryName, byte[] data) throws ContentCompressionException {
		ensureContent();
		mContent.setEntry(entryName, data);
	}

	public Iterator<String> listIterator() throws ContentCompressionException {
		if (mContent == null)
			return Collections.EMPTY_LIST.iterator();
		else
			return mContent.linesIterator();
	}

	public byte[] getCompressedBytes() throws ContentCompressionException {
		return mContent == null ? null : mContent.getCompressedDataBytes();
	}

	public byte[] getMainTextContentBytes() throws ContentCompressionException {
		return mContent == null ? new byte[0] : mContent.getMainContentBytes();
	}

	public boolean hasMainTextContent() throws ContentCompressionException {
		return mContent != null && mContent.hasMainContent();
	}

	public Content getContent() {
		return mContent;
	}

	/**
	  * Load content from a compressed byte array. 
	  */
	public void setCompressedContent(byte[] val) {
		setCompressedContent(val, false);
	}

	/**
	 * Any earlier content, including unsaved lines, is replaced. Marking it binary lets toString
	 * and the debug trace skip parsing the lines.
	 */
	public void setCompressedContent(byte[] val, boolean avoidDecompress) {
		mContent = val == null ? null : new MTextDocumentContent(val);
		if (mContent != null && avoidDecompress) {
			mContent.setBinary(true);
		}
	}

	/**
	  * Helper method for debugging purposes. Outputs the whole DocumentLinesData
	  * into a string.
	  * @return info string about this DocumentLinesData object.
	  */
	public String toString() {
		return toString("");
	}

	String toString(String indent) {
		StringBuffer result = new StringBuffer();
		try {
			if (mContent != null && !mContent.isBinary()) {
				int count = getMainTextContentLineCount();
				result.append(indent + "  lineCount:" + Integer.toString(count));
				for (int k = 0; k < count; k++) {
					String mainTextContentLine = getMainTextContentLine(k);
					result.append(indent + "    line #" + k + "\t" + mainTextContentLine + "\n");
				}
			}
		} catch (ContentCompressionException e) {
			result.append(e.toString());
		}
		return result.toString();
	}

	/**
	  * Helper method for debugging purposes. Does nothing.
	  */
	public void printResults(String sPrefix, int iIndent) {
	}

	/**
	  * Helper method for debugging purposes. Outputs the whole DocumentLinesData
	  * into the debug trace stream.  
	  */
	public void writeDebugTraceInfo() {
		try {
			if (Debug.isTraceEnabled() && mContent != null && !mContent.isBinary()) {
				Debug.message("  lineCount:" + Integer.toString(getMainTextContentLineCount()), 5);
				int count = getMainTextContentLineCount();
				for (int k = 0; k < count; k++) {
					Debug.message("    line #" + k + "\t" + getMainTextContentLine(k), 5);
				}
			}
		} catch (ContentCompressionException e) {
			Debug.reportException(e.getMessage(), e);
		}
	}

	/**
	  * Deserialize this object from a stream 
	  */
	private void readObject(ObjectInputStream iStream) throws IOException, ClassNotFoundException {

		// read the object's serializable content
		iStream.defaultReadObject();
	}

	@Override
	public void writeToStreamParser(StreamParser streamParser) throws StreamParserException {
		// The order here must match readFromStreamParser. The password goes out in its stored,
		// encoded form, and the bytes go out as null when there is no content.
		streamParser.writeIntData(mSgnCount);
		streamParser.writeStringData(mPassword);
		try {
			streamParser.writeBytesData(mContent == null ? null : mContent.getCompressedDataBytes());
		} catch (ContentCompressionException e) {
			throw new StreamParserException(e.getMessage(), e);
		}
	}

	@Override
	public void readFromStreamParser(StreamParser streamParser) throws StreamParserException {
		mSgnCount = streamParser.readIntData();
		// Read back without encoding again, since it was written in its encoded form.
		mPassword = streamParser.readStringData();
		byte[] docLinesData = streamParser.readBytesData();
		// Null bytes leave mContent null, that is, an empty document.
		setCompressedContent(docLinesData);
	}

	@Override
	public int getStreamParseableId() {
		return 1000;
	}

	/**
	  * Property get method.
	  * Gets the signature count of this document.
	  */
	public int getSgnCount() {
		return mSgnCount;
	}

	/**
	  * Property set method.
	  * Sets the signature count of this document.
	  */
	public void setSgnCount(int iNewSgnCount) {
		mSgnCount = iNewSgnCount;
	}

	/**
	  * Property set method.
	  * Method contract same to public {@link #setPassword}, but sets a
	  * pre-encrypted password instead of the real source password.
	  */
	public void setCryptedPassword(String cryptedPassword) {
		if (cryptedPassword == null) {
			mPassword = null;
		} else {
			mPassword = cryptedPassword;
		}
	}

}
