package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class CompressedBitmapUtil {

    private CompressedBitmapUtil() {
    }

    /**
     * Each row starts with a repeat-count byte, followed by run lengths that alternate white,
     * black, starting with white. A repeat count of N copies the row into the next N rows.
     */
    public static BitMatrix decode(int width, int height, byte[] compressedData) {
        BitMatrix bitMatrix = new BitMatrix(width, height);
        // TODO Not the best error handling, but written this way to
        //      satisfy the compiler. This is not an IOException since we read from an byte array
        //      input stream -> the exception can not be thrown here, but the compiler is not aware
        //      of that and would give us an error without the try block...
        try (ByteArrayInputStream in = new ByteArrayInputStream(compressedData)) {
            return readData(bitMatrix, in);
        } catch (IOException e) {
            throw new IllegalStateException("IOException unexpected here.", e);
        }
    }

    private static BitMatrix readData(BitMatrix bitMatrix, ByteArrayInputStream in) throws IOException {
        int lineRepeatCount = 0;
        for (int y = 0; y < bitMatrix.mHeight; ++y) {
            if (lineRepeatCount > 0) {
                // For example, count 2 after row y fills rows y+1 and y+2 with copies.
                copyLine(bitMatrix, y - 1, y);
                --lineRepeatCount;
            } else {
                lineRepeatCount = in.read();
                // Truncated data leaves the remaining rows white instead of failing.
                if (lineRepeatCount < 0) {
                    // End of data
                    return bitMatrix;
                }
                readLine(bitMatrix, y, in);
            }
        }
        return bitMatrix;
    }

    private static void copyLine(BitMatrix bitMatrix, int srcY, int dstY) {
        // This must match BitMatrix's padded row stride.
        int lineSize = (bitMatrix.mWidth + 7) / 8;
        System.arraycopy(bitMatrix.mData, srcY * lineSize, bitMatrix.mData, dstY * lineSize, lineSize);
    }

    private static void readLine(BitMatrix bitMatrix, int y, InputStream in) throws IOException {
        boolean isBlack = false;
        int x = 0;
        while (x < bitMatrix.mWidth) {
            int repeat = in.read();
            if (repeat < 0) {
                // End of data- Finish and return the rendered results
                return;
            }
            // Runs longer than the rest of the row are clipped and do not carry over into the next
            // row.
            repeat = Math.min(bitMatrix.mWidth - x, repeat);
            if (isBlack) {
                for (int i = 0; i < repeat; ++i) {
                    bitMatrix.set(x, y, true);
                    ++x;
                }
            } else {
                // White runs only advance x, since a new matrix starts all white.
                x += repeat;
            }
            isBlack = !isBlack;
        }
    }

}
