/*
 * Reads the first six data bytes of a page position structured field into signed X and Y offsets
 * and prints them.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

// Page Position (Format 1) structured field: a signed 3-byte X and Y offset
public final class PagePositionFormat1 extends AbstractParsedStructuredField {
	public int mOffsetX;
	public int mOffsetY;

	public PagePositionFormat1(StructuredFieldAccessor input) throws IOException {
		super(0xD3ACAF, input);

		byte[] data = new byte[6];
		try (InputStream dataIn = input.getSegmentedDataAsStream()) {
			// readUntilDone fills the 6-byte buffer as far as the stream allows; fewer than six
			// bytes is rejected, and any bytes after the sixth are never read.
			int n = StreamUtil.readUntilDone(dataIn, data);
			if (n < 6) {
				throw new AFPDataException("Error reading Page Position Format 1: Too short.");
			}
		}

		// Bytes 0 to 2 hold X and bytes 3 to 5 hold Y, each read as a 24-bit signed value.
		mOffsetX = ByteArrayUtil.get3BytesSigned(data, 0);
		mOffsetY = ByteArrayUtil.get3BytesSigned(data, 3);
	}

	@Override
	public String toString() {
		return "PagePositionFormat1 [offsetX=" + mOffsetX + ", offsetY=" + mOffsetY + "]";
	}

}
