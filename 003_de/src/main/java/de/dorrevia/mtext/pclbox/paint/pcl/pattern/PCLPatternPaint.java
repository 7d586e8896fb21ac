/*
 * Describes a PCL pattern fill (pattern, color, transparency and an extra affine transform) and
 * lazily supplies a Java2D texture paint for it. The nested PCLPatternAWTPaint builds its texture
 * image from the pattern and sizes one tile as the pattern's pixel size converted to 72 units per
 * inch using the pattern resolution. When Java2D asks for a paint context, the extra transform is
 * appended to the device transform, so the pattern can be shifted or scaled independently of the
 * shape being painted. derive produces a copy with another extra transform. Equality and hashing
 * cover the four descriptive fields but not the cached paint.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

public final class PCLPatternPaint implements PCLBoxPainter.PCLBoxPaint {
  /**
   * Passed to the texture paint in place of the caller's user bounds, so the bounds of each filled
   * shape never reach the superclass.
   */
  private static final Rectangle2D MOCK_RECTANGLE_2D = new Rectangle();

  public final PCLPattern mPattern;
  public final Color mColor;
  public final boolean mIsTransparent;

  private final AffineTransform mAdditionalTransform;

  /**
   * Created on the first getAWTPaint call and reused for every later call.
   */
  private PCLPatternAWTPaint mAWTPaint = null;

  public PCLPatternPaint(PCLPattern pattern, Color color, boolean isTransparent, AffineTransform additionalTransform) {
    mPattern = pattern;
    mColor = color;
    mIsTransparent = isTransparent;
    // Copied here and again in getAdditionalTransform, so later changes to the caller's transform
    // or to a returned one do not alter this paint.
    mAdditionalTransform = new AffineTransform(additionalTransform);
  }

  public PCLPatternPaint derive(AffineTransform newAdditionalTransform) {
    return new PCLPatternPaint(mPattern, mColor, mIsTransparent, newAdditionalTransform);
  }

  public AffineTransform getAdditionalTransform() {
    return new AffineTransform(mAdditionalTransform);
  }

  @Override
  public PCLPatternAWTPaint getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
    // The unit size and hints are not used; one texture paint is built per instance and then
    // cached.
    if (mAWTPaint == null) {
      mAWTPaint = new PCLPatternAWTPaint();
    }
    return mAWTPaint;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mPattern == null) ? 0 : mPattern.hashCode());
    result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
    result = prime * result + (mIsTransparent ? 1231 : 1237);
    return prime * result + ((mAdditionalTransform == null) ? 0 : mAdditionalTransform.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PCLPatternPaint other = (PCLPatternPaint)obj;
    if (!Objects.equals(mPattern, other.mPattern) || !Objects.equals(mColor, other.mColor)
        || mIsTransparent != other.mIsTransparent || !Objects.equals(mAdditionalTransform, other.mAdditionalTransform)) {
      return false;
    }
    return true;
  }


  @Override
  public String toString() {
    String propertiesToString = new StringBuilder()
        .append("\npattern=").append(mPattern)
        .append(",\ncolor=").append(mColor)
        .append(",\nisTransparent=").append(mIsTransparent)
        .append(",\nadditionalTransform=").append(mAdditionalTransform)
        .toString();
    StringBuilder sb = new StringBuilder();
    sb.append("PCLPatternPaint [");
    sb.append(propertiesToString.replace("\n", "\n    "));
    sb.append("\n]");
    return sb.toString();
  }

  public final class PCLPatternAWTPaint extends TexturePaintFiltered {
    private PCLPatternAWTPaint() {
      // Tile size example: a 16 x 16 pattern at 300 dpi gives 72 * 16 / 300 = 3.84 units per side,
      // anchored at the origin; the 72.0 literal keeps the division in floating point.
      super(mPattern.makeTexture(mColor, mIsTransparent),
            new Rectangle2D.Double(0,
                                   0,
                                   72.0 * mPattern.mWidth / mPattern.mResolutionX,
                                   72.0 * mPattern.mHeight / mPattern.mResolutionY));
    }

    public PCLPatternPaint getPCLPatternPaint() {
      return PCLPatternPaint.this;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
        AffineTransform xform, RenderingHints hints) {
      // The transform is copied so the one supplied by Java2D is left unchanged. Concatenating
      // means the extra transform acts on pattern coordinates before the device transform does.
      AffineTransform newTransform = new AffineTransform(xform);
      newTransform.concatenate(mAdditionalTransform);
      return super.createContext(cm, deviceBounds, MOCK_RECTANGLE_2D, newTransform, hints);
    }
  }
}
