package de.dorrevia.mtext.util.misc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * Liest einen InputStream und parst ein SeriemModel hinsichtlich der Vorschaudaten (derzeit, Beschreibung, Vorschau). Wird kontinuierlich gelesen,
 * sind daher auch diese Daten kontinuerlich erreichbar. 
 * 
 * Das Parsing ist encodingunabhängig, geparst werden als Trennung nur \r, \n oder \r\n, was aus den Lesebytes heraus die Zeile ergibt. 
 * Diese wird nach der Zeile mit UTF-8 dekodiert und an {@link ModelMetadataParser#parseLine(String)} deligiert.
 * 
 * Dabei wird davon ausgegangen, dass die steuernden Metadaten im Modell bis zur Zeile
 * .DSC TEXT END rein ASCII geschrieben werden.
 * 
 */
public class ModelMetadataParsingStream extends FilterInputStream {

	private final ModelMetadataParser mParser;
	
	/** der Zeilenpuffer; wird bei Bedarf vergrößert */
	private byte[] mLineBuffer = new byte[128];
	
	/** die aktuelle Puffer-Position */
	private int mBufPos = 0;
	
	
	/** War das letzte Zeichen ein \r? */
	private boolean mSkipLF = false;
	
	public ModelMetadataParsingStream(InputStream in) {
		this(in, ModelMetadataParser.ParsingOption.FULL);
	}
	
	public ModelMetadataParsingStream(InputStream in, ModelMetadataParser.ParsingOption option) {
		super(in);
		mParser = new ModelMetadataParser(option);
	}
	
	@Override
	public synchronized int read() throws IOException {
		// Parsing happens only for bytes the consumer actually reads through this stream.
		int result = super.read();
		if (result != -1) {
			processByte((byte)(result&0xff));
		} else if (mBufPos > 0) {
			/** auch nicht abgeschlossene Daten verarbeiten */
			this.flushLineBuffer();
		}
		return result;
	}
	
	@Override
	public synchronized int read(byte[] b, int off, int len)
			throws IOException {
		int result = super.read(b, off, len);
		if (result != -1) {
			// Only the bytes actually read, from off to off+result, are processed.
			for (int i = off; i < off + result; i++) {
				processByte(b[i]);
			}
		} else if (mBufPos > 0) {
			/** auch nicht abgeschlossene Daten verarbeiten */
			this.flushLineBuffer();
		}
		return result;
	}

	/**
	 * Verarbeitet ein einzelnes Byte. Eine komplette Zeile wird an den Parser übergeben.
	 * 
	 */
	private void processByte(byte b) {
		// A CR directly followed by LF counts as one line break instead of producing an empty
		// line.
		if (this.mSkipLF && b == '\n') {
			mSkipLF= false;
			return;
		}
		
		if (b == '\r' || b == '\n') {
			// Two CRs in a row produce an empty line.
			mSkipLF = b == '\r';
			flushLineBuffer();
		} else {
			appendByte(b);
		}
	}

	private void appendByte(byte b) {
		// The buffer doubles when full, 128 to 256 bytes and so on, so line length is unbounded.
		if (mBufPos >= mLineBuffer.length ) {
			byte[] oldbuf = mLineBuffer;
			mLineBuffer = new byte[mLineBuffer.length * 2];
			System.arraycopy(oldbuf, 0, mLineBuffer, 0, oldbuf.length);
		}
		mLineBuffer[mBufPos] = b;
		mBufPos++;
	}

	private void flushLineBuffer() {
		String line;
		try {
			// Decoding happens only once the line is complete, so multi-byte UTF-8 characters are
			// never split.
			line = new String(this.mLineBuffer, 0, mBufPos, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 wird immer unterstützt
			return;
		}
		mParser.parseLine(line);
		mBufPos = 0;
	}

	public ModelMetadataParser getParser() {
		return mParser;
	}

}
