/*
 * A Paint that fills areas with lines in one color on a white background, laid out as horizontal,
 * vertical, diagonal or crossed lines by BrushStyle.getDir(). One pattern cell is a user-space
 * rectangle, given by shift, width and height. The paint transform maps it to an integer
 * device-space anchor cell. Context.getRaster draws the lines in cell units over whatever device
 * region is requested, so the pattern repeats cell by cell. toTexture renders a single anchor cell
 * and turns it into a TexturePaint for the xmlgraphics texture conversion.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.BrushStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.apache.xmlgraphics.java2d.paint.ITextureConvertiblePaint;

public class HatchPatternPaint implements ITextureConvertiblePaint {
  private final BrushStyle mBrushStyle;
  /**
   * Line width is in cell units, because the stroke is applied after the graphics are scaled to
   * one unit per cell.
   */
  private final float mLineWidth;
  private final Color mColor;
  private final double mShiftX;
  private final double mShiftY;
  private final double mWidth;
  private final double mHeight;

  public HatchPatternPaint(BrushStyle pBrushStyle, float pLineWidth, Color pColor, double pShiftX, double pShiftY, double pWidth, double pHeight) {
    mBrushStyle = pBrushStyle;
    mLineWidth = pLineWidth;
    mColor = pColor;
    mShiftX = pShiftX;
    mShiftY = pShiftY;
    mWidth = pWidth;
    mHeight = pHeight;
  }

  public int getTransparency() {
    // Opaque because every raster is first filled with white.
    return OPAQUE;
  }

  public Context createContext(ColorModel pCM, Rectangle pDeviceBounds, Rectangle2D pUserBounds, AffineTransform pXform, RenderingHints pHints) {
    // Device bounds, user bounds and hints are ignored. Only the color model and transform shape
    // the output.
    return new Context(pCM, pXform);
  }

  public TexturePaint toTexture(ColorModel colorModel, AffineTransform at, int subSampling) {
    // Copied so that the scale below does not change the caller's transform.
    at = new AffineTransform(at);
    // Subsampling renders the tile at higher resolution: factor 2 gives twice the pixels each way.
    // The inverse mapping below still anchors the tile to the same user-space area.
    at.scale(subSampling, subSampling);
    Context c = createContext(colorModel, null, null, at, null);
    // Requests exactly one anchor cell, so the image holds a single repeating tile.
    WritableRaster raster = c.getRaster(c.getAnchorX(), c.getAnchorY(), c.getAnchorWidth(), c.getAnchorHeight());
    ColorModel resultColorModel = c.getColorModel();
    BufferedImage img = new BufferedImage(resultColorModel, raster, false, null);
    Rectangle2D anchor = new Rectangle2D.Double(c.getAnchorX(), c.getAnchorY(), c.getAnchorWidth(), c.getAnchorHeight());
    try {
      AffineTransform atInverse = at.createInverse();
      // TexturePaint takes its anchor in user space, so the device cell is mapped back through the
      // inverse transform.
      anchor = atInverse.createTransformedShape(anchor).getBounds2D();
    }
    catch (NoninvertibleTransformException e) {
      throw new IllegalArgumentException("Non-invertible transform passed to HatchPatternPaint.toTexture().", e);
    }
    return new TexturePaint(img, anchor);
  }

  private class Context implements PaintContext {
    private final ColorModel mColorModel;
    private final AffineTransform mAt;
    private final int mAnchorX;
    private final int mAnchorY;
    private final int mAnchorWidth;
    private final int mAnchorHeight;

    public Context(ColorModel pColorModel, AffineTransform pAt) {
      // Without a color model, a 1-bit, two-entry indexed model is used: index 0 is white (bytes
      // of -1, which is 255) and index 1 is the hatch color, the only two colors drawn.
      if (pColorModel == null) {
        byte[] r = new byte[] { -1, (byte) mColor.getRed() };
        byte[] g = new byte[] { -1, (byte) mColor.getGreen() };
        byte[] b = new byte[] { -1, (byte) mColor.getBlue() };
        pColorModel = new IndexColorModel(1, 2, r, g, b);
      }

      mColorModel = pColorModel;
      mAt = pAt;

      Rectangle2D anchor = new Rectangle2D.Double(mShiftX, mShiftY, mWidth, mHeight);
      // Taking bounds means a rotated or sheared cell becomes its axis-aligned bounding box.
      anchor = mAt.createTransformedShape(anchor).getBounds2D();
      mAnchorX = (int) Math.round(anchor.getMinX());
      mAnchorY = (int) Math.round(anchor.getMinY());
      mAnchorWidth = (int) Math.round(anchor.getWidth());
      // The height is the width plus the rounded difference, so a square cell always gets equal
      // sides. For example, width 10.5 and height 12.5 give 11 and 11 + 2 = 13.
      mAnchorHeight = mAnchorWidth + (int) Math.round(anchor.getHeight() - anchor.getWidth());
    }

    public int getAnchorX() {
      return mAnchorX;
    }

    public int getAnchorY() {
      return mAnchorY;
    }

    public int getAnchorWidth() {
      return mAnchorWidth;
    }

    public int getAnchorHeight() {
      return mAnchorHeight;
    }

    public void dispose() {
    }

    public ColorModel getColorModel() {
      return mColorModel;
    }

    public WritableRaster getRaster(int pX, int pY, int pW, int pH) {
      // Finds the range of cell indices covering the region, with one spare cell on each side so
      // lines crossing the edges are drawn. For example, anchor x 5, width 10, pX 25 and pW 30
      // give cells 1 to 6, which is device x 15 to 75.
      int minI = (pX - mAnchorX) / mAnchorWidth - 1;
      int minJ = (pY - mAnchorY) / mAnchorHeight - 1;
      int maxI = (pX + pW - mAnchorX) / mAnchorWidth + 1;
      int maxJ = (pY + pH - mAnchorY) / mAnchorHeight + 1;

      // The raster is exactly the requested size, and pixel (0,0) corresponds to device (pX, pY).
      WritableRaster raster = mColorModel.createCompatibleWritableRaster(pW, pH);
      BufferedImage image = new BufferedImage(mColorModel, raster, false, null);
      Graphics2D g2d = image.createGraphics();
      g2d.setColor(Color.WHITE);
      g2d.fillRect(0, 0, pW, pH);
      // The translate puts device (pX, pY) at the raster origin. The scale makes one unit equal
      // one cell, so lines can be placed by cell index.
      g2d.translate(mAnchorX - pX, mAnchorY - pY);
      g2d.scale(mAnchorWidth, mAnchorHeight);
      // The stroke is scaled with the cell. For example, width 0.1 in a 20-pixel cell draws about
      // 2 pixels.
      g2d.setStroke(new BasicStroke(mLineWidth));
      g2d.setColor(mColor);
      // Any other direction value draws nothing, leaving the region white.
      switch (mBrushStyle.getDir()) {
        case 0: // horizontal lines
          for (int j = minJ; j <= maxJ; j++) {
            // Each line runs through the vertical middle of a cell row.
            g2d.draw(new Line2D.Double(minI, j + 0.5, maxI, j + 0.5));
          }
          break;
        case 1: // diagonal lines
          for (int k = minI + minJ; k <= maxI + maxJ; k++) {
            // Every point of this line has x + y = k, giving one line per k. The k range spans all
            // index sums, so the strokes reach every cell in the range.
            g2d.draw(new Line2D.Double(k - minJ, minJ, k - maxJ, maxJ));
          }
          break;
        case 2: // vertical lines
          for (int i = minI; i <= maxI; i++) {
            g2d.draw(new Line2D.Double(i + 0.5, minJ, i + 0.5, maxJ));
          }
          break;
        case 3: // diagonal lines in the other direction
          for (int k = minI - maxJ; k <= maxI - minJ; k++) {
            // Every point of this line has x - y = k, the mirror of the other diagonal. k runs
            // from minI - maxJ to maxI - minJ to cover all index differences.
            g2d.draw(new Line2D.Double(k + minJ, minJ, k + maxJ, maxJ));
          }
          break;
        case 4: // horizontal and vertical cross
          for (int j = minJ; j <= maxJ; j++) {
            g2d.draw(new Line2D.Double(minI, j + 0.5, maxI, j + 0.5));
          }
          for (int i = minI; i <= maxI; i++) {
            g2d.draw(new Line2D.Double(i + 0.5, minJ, i + 0.5, maxJ));
          }
          break;
        case 5: // diagonal cross
          for (int k = minI + minJ; k <= maxI + maxJ; k++) {
            g2d.draw(new Line2D.Double(k - minJ, minJ, k - maxJ, maxJ));
          }
          for (int k = minI - maxJ; k <= maxI - minJ; k++) {
            g2d.draw(new Line2D.Double(k + minJ, minJ, k + maxJ, maxJ));
          }
          break;
      }

      g2d.dispose();
      // This is the same raster created above, now holding the drawn pattern.
      return image.getRaster();
    }
  }
}
