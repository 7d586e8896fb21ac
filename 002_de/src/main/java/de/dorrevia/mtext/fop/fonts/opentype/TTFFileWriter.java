/*
 * Writes font data as big-endian values under the font-format type names, mirroring the reader.
 * The unsigned variants pass their value to the same signed writes, since the bytes on disk are
 * identical.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.ByteOrderDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class TTFFileWriter extends ByteOrderDataOutputStream {

	public <OutputStreamType extends OutputStream> TTFFileWriter(OutputStreamType out) {
		super(out);
		setByteOrder(ByteOrder.BIG_ENDIAN);
	}

	public void writeTTFByte(int v) throws IOException { writeByte(v); }
	public void writeTTFUByte(int v) throws IOException { writeByte(v); }
	public void writeTTFShort(int v) throws IOException { writeShort(v); }
	public void writeTTFUShort(int v) throws IOException { writeShort(v); }
	public void writeTTFLong(int v) throws IOException { writeInt(v); }
	public void writeTTFULong(long v) throws IOException { writeInt(v); }
	public void writeTTFLongDateTime(long v) throws IOException { writeLong(v); }
}
