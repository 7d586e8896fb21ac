/*
 * Reads a Page Position Format 1 structured field's leading six bytes as two signed 24-bit page
 * offsets, X then Y; this class has only a parsing constructor and toString.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Page Position Format 1 (PPF-1) Structured Field. Holds the x and y offset of a page.
 */
public final class PagePositionFormat1 extends AbstractParsedStructuredField {

  public int mOffsetX;

  public int mOffsetY;

  public PagePositionFormat1(final StructuredFieldAccessor pAccessor) throws IOException {
    super(13872303, pAccessor);

    // parse
    final byte[] header = new byte[6];
    // Fewer than six bytes is an error; any bytes after the first six are not read.
    try (final InputStream in = pAccessor.getSegmentedDataAsStream()) {
      if (StreamUtil.readUntilDone(in, header) < 6) {
        throw new AFPDataException("Error reading Page Position Format 1: Too short.");
      }
    }

    // Signed decoding means bytes FF FF FF give an offset of -1.
    mOffsetX = ByteArrayUtil.get3BytesSigned(header, 0);
    mOffsetY = ByteArrayUtil.get3BytesSigned(header, 3);
  }

  @Override
  public String toString() {
    return "PagePositionFormat1 [offsetX=" + mOffsetX +", offsetY=" + mOffsetY +"]";
  }
}
