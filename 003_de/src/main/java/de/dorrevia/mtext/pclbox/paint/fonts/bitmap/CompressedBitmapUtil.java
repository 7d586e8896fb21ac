package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A util class related to compressed bitmap data.
 */
class CompressedBitmapUtil {

  /**
   * Private standard constructor.
   */
  private CompressedBitmapUtil() {
    // nothing
  }

  /**
   * Decode the passed data. It is expected to be in PCL compressed bitmap (run length) format. As parameters width and height of the
   * decompressed bitmap are given.
   * 
   * @param width The width of the decompressed data.
   * @param height The height of the decompressed data.
   * @param compressedData The compressed data to be decoded.
   * @return The bit matrix with the decoded bits.
   */
  public static BitMatrix decode(int width, int height, byte[] compressedData) {
    // A ByteArrayInputStream does not fail on read or close, so the declared IOException is turned
    // into an unchecked exception.
    try {
      BitMatrix bitMatrix = new BitMatrix(width, height);
      try (ByteArrayInputStream in = new ByteArrayInputStream(compressedData)) {
        return readData(bitMatrix, in);
      }
    } catch (IOException e) {
      throw new IllegalStateException("IOException unexpected here.", e);
    }
  }

  /**
   * Read the given compressed data and fill the passed bitMatrix.
   * 
   * @param bitMatrix The bitmatrix where the resulting bits can be inserted.
   * @param in The data to be read.
   * @return The resulting bit matrix.
   * @throws IOException An I/O error occurred.
   */
  private static BitMatrix readData(BitMatrix bitMatrix, ByteArrayInputStream in) throws IOException {
    int lineRepeatCount = 0;
    for (int y = 0; y < bitMatrix.mHeight; y++) {
      // Each encoded line is preceded by a repeat byte. A value of 2 means the line appears three
      // times, and at most 255 copies follow one line.
      if (lineRepeatCount > 0) {
        copyLine(bitMatrix, y - 1, y);
        lineRepeatCount--;
      } else {
        int value = in.read();
        if (value >= 0) {
          lineRepeatCount = value;
        } else {
          // Once the data runs out, all remaining rows stay clear.
          break;
        }

        readLine(bitMatrix, y, in);
      }
    }

    return bitMatrix;
  }

  /**
   * Copy a line of data within the bit matrix.
   * 
   * @param bitMatrix The bit matrix.
   * @param srcY Source position.
   * @param dstY Target position.
   */
  private static void copyLine(BitMatrix bitMatrix, int srcY, int dstY) {
    // This stride must match BitMatrix's own row stride so that whole rows, padding included, are
    // copied.
    int scanlineStride = (bitMatrix.mWidth + 7) / 8;
    System.arraycopy(bitMatrix.mData, srcY * scanlineStride, bitMatrix.mData, dstY * scanlineStride, scanlineStride);
  }

  /**
   * Read the line of data within the bit matrix.
   * 
   * @param bitMatrix The bit matrix.
   * @param y Position in y.
   * @param in Access to the data.
   * @throws IOException An I/O error occurred.
   */
  private static void readLine(BitMatrix bitMatrix, int y, InputStream in) throws IOException {
    // Run lengths alternate white and black, starting with white, so a leading 0 run lets a line
    // begin with black.
    boolean isBlack = false;
    for (int x = 0; x < bitMatrix.mWidth;) {
      int repeat = in.read();
      if (repeat >= 0) {
        // Runs are clipped at the row end. For example, in a 6-wide row, runs of 4 white and 5
        // black set only bits 4 and 5, and the clipped remainder is dropped.
        repeat = Math.min(bitMatrix.mWidth - x, repeat);
        
        if (isBlack) {
          for (int i = 0; i < repeat; i++) {
            bitMatrix.set(x, y, true);
            x++;
          }
        } else {
          x += repeat;
        }
      } else {
        // If the data ends mid-line, the rest of that line stays clear.
        break;
      }

      isBlack = !isBlack;
    }
  }
}
