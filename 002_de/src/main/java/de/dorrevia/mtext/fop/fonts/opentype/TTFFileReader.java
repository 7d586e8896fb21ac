/*
 * Reads font data as big-endian values and gives the font-format type names to the inherited
 * stream reads. The constructor sets the byte order before any read, so every multi-byte value is
 * decoded high byte first.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.CachedDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class TTFFileReader extends CachedDataInputStream {

	public <InputStreamType extends InputStream> TTFFileReader(InputStreamType input) {
		super(input);
		setByteOrder(ByteOrder.BIG_ENDIAN);
	}

	public byte readTTFByte() throws IOException { return readByte(); }
	/**
	 * The value read is 0 to 255, so the cast to short leaves it unchanged.
	 */
	public int readTTFUByte() throws IOException { return (short)readUnsignedByte(); }
	public short readTTFShort() throws IOException { return readShort(); }
	public int readTTFUShort() throws IOException { return readUnsignedShort(); }
	public int readTTFLong() throws IOException { return readInt(); }
	public long readTTFULong() throws IOException { return readUnsignedInt(); }
	public long readTTFLongDateTime() throws IOException { return readLong(); }
}
