package org.apache.xmlgraphics.util.bitmap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Random;

/**
 * Program utility class for the standard Floyd-Steinberg (color) dithering algorithm.
 * Modified to include some noise to prevent worms pattern.
 * <p>
 * This method spreads the quantization error onto the four unprocessed neighboring pixels, watch for 16 in the code.
 * </p>
 *
 */
@SuppressFBWarnings("PREDICTABLE_RANDOM")
public class FloydSteinbergPixelDither implements IPixelDither {

    /** Define how much noise we add to our dithering greyscale */
    private static final int MAX_JITTER = 48;

    /** Remember the image width (number of columns). */
    private final int mWidth;

    /** Remember the errors for the next line */
    private int[] mErrorsNextLine;

    /** Remember the errors from the current line */
    private int[] mErrorsCurrentLine;

    /** Remember the last y we processed, initialise to 0 as this is the natural start. */
    private int mLastY = 0;

    /** Random generator. */
    private Random mRandom = new Random(0);

    /**
     * Create the dither.
     *
     * @param width The image width (number of image columns)
     */
    public FloydSteinbergPixelDither(int width) {
        this.mWidth = width;
        this.mErrorsCurrentLine = new int[width];
        this.mErrorsNextLine = new int[width];
    }

    /**
     * Pixels must arrive left to right within a row, and rows top to bottom; x must lie in [0,
     * width). The random source is seeded with 0, so the same input always dithers the same way.
     */
    @Override
    public boolean dither(int x, int y, int pixel) {
        // If we have advanced to the next line, need to reset the error buffers.
        if (mLastY != y) {
            // Swap the error buffers
            int[] swap = mErrorsCurrentLine;
            // The errors pushed down from the previous row become this row's input. The old
            // current buffer is zeroed and reused for the row below.
            mErrorsCurrentLine = mErrorsNextLine;
            mErrorsNextLine = swap;

            // Flush the next buffer
            Arrays.fill(mErrorsNextLine, 0);

            // Remember the last line we processed
            this.mLastY = y;
        }

        // Calculate the new level
        int srcLevel = pixel + this.mErrorsCurrentLine[x];

        // Add a temporary jitter to prevent worms pattern when a sweep gradient used.
        // The threshold of 128 is shifted by a random amount in the range [-48..47].
        int newLevel0 = 128 + (mRandom.nextInt(MAX_JITTER * 2) - MAX_JITTER);

        // Set pixel value to 255 or 0.
        int newLevel = srcLevel >= newLevel0 ? 255 : 0;

        // Work out the quantised error
        int qerror = srcLevel - newLevel;

        // Set flags for ensuring that the error distribution stays within the image
        boolean xleft = x > 0;
        boolean xright = x < this.mWidth - 1;

        // Distribute the pixel error to its 4 unprocessed neighbours
        if (xright) {
            // The weights 7, 3, 5 and 1 sum to 16. Integer division truncates, so a qerror of 100
            // spreads as 43+18+31+6 = 98.
            this.mErrorsCurrentLine[x + 1] += (( 7 * qerror) / 16);
        }

        if (xleft) {
            this.mErrorsNextLine[x - 1] += (( 3 * qerror) / 16);
        }

        this.mErrorsNextLine[x] += ((5 * qerror) / 16);

        if (xright) {
            this.mErrorsNextLine[x + 1] += ((qerror) / 16);
        }

        // True means the pixel was set to 255.
        return newLevel > 0;
    }

    @Override
    public boolean isPositionDependent() {
        return true;
    }

}
