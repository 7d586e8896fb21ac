/*
 * Turns a ByteMatrix in place into an edge mask: 0xFF on and beside boundaries between differing
 * values, 0 elsewhere. The first pass marks with 1 each pixel that differs from its top or left
 * neighbour. The second promotes marks to 0xFF and fills unmarked pixels with at least two marked
 * pixels among right, bottom-right and bottom.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

public final class Contour {

  private Contour() {
  }

  public static void calculate(ByteMatrix image) {

    final int width = image.mWidth;
    final int height = image.mHeight;

    // Scanning from the bottom right keeps the top and left neighbours unmodified when they are
    // compared; in the top row or left column the clamped index compares the pixel with itself,
    // which never marks.
    for (int y = height - 1; y >= 0; y--) {
      for (int x = width - 1; x >= 0; x--) {
        int thisValue = image.get(x, y);
        boolean isContour
          = thisValue != image.get(x, Math.max(0, y - 1)) // Top
          || thisValue != image.get(Math.max(0, x - 1), y); // Left
        image.set(x, y, isContour ? 0x01 : 0x00);
      }
    }

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (image.get(x, y) > 0)
          image.set(x, y, 0xFF);
        else if (x < width - 1 && y < height - 1) {
          int count = image.get(x + 1, y + 1) + image.get(x + 1, y); // Right and bottom right
          if (count >= 2)
            image.set(x, y, 0xFF);
          else {
            count += image.get(x, y + 1); // Bottom
            // E.g. right and bottom marked but not bottom-right: the count is 1 after the first
            // check and 2 after adding bottom, so the pixel is filled.
            if (count >= 2)
              image.set(x, y, 0xFF);
            else
              image.set(x, y, 0);
          }
        }
      }
    }
  }
}
