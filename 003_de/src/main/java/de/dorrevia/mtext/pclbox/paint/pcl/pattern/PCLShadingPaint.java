/*
 * Turns a PCL shading level into a single Java2D color. Pattern IDs 0 to 99 are read as a
 * percentage. A transparent shading returns the base color with that percentage as its alpha,
 * while an opaque shading mixes the base color with white in proportion to it. Any other ID
 * returns the base color unchanged. Every other result is a PCLShadingAWTPaint, which keeps a
 * reference back to the shading that produced it.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.util.Objects;

public final class PCLShadingPaint implements PCLBoxPainter.PCLBoxPaint {
  private static final float[] WHITE_RGB_VALUE = new float[] { 1.0f, 1.0f, 1.0f };

  public final Color mColor;
  public final int mPatternID;
  public final boolean mIsTransparent;

  public PCLShadingPaint(Color color, int patternID, boolean isTransparent) {
    mColor = color;
    mPatternID = patternID;
    mIsTransparent = isTransparent;
  }

  @Override
  public Color getAWTPaint(double userUnitInPixels, RenderingHints renderingHints) {
    // Example: ID 100 or -1 returns mColor itself, not a PCLShadingAWTPaint.
    if (mPatternID < 0 || mPatternID >= 100) {
      return mColor;
    }
    float alpha = mPatternID / 100f;
    if (mIsTransparent) {
      return makeTransparentColor(mColor, alpha);
    }
    return blendColorWithWhite(mColor, alpha);
  }

  private PCLShadingAWTPaint makeTransparentColor(Color color, float alpha) {
    int rgba = color.getRGB();
    // The original alpha is replaced, not combined. ID 25 gives alpha 0.25, and 0.25 * 255 = 63.75
    // rounds to 64.
    rgba = (rgba & 0xffffff) | ((Math.round(alpha * 255f)) << 24);
    return new PCLShadingAWTPaint(rgba, true);
  }

  private PCLShadingAWTPaint blendColorWithWhite(Color color, float alpha) {
    ColorSpace colorSpace = color.getColorSpace();
    // White is converted into the color's own color space so the components can be mixed index by
    // index. With ID 25, a component of 0 becomes 0.75 * white + 0.25 * 0.
    float[] whiteColorComponents = colorSpace.fromRGB(WHITE_RGB_VALUE);
    float oneMinusAlpha = 1.0f - alpha;
    float[] colorComponents = color.getColorComponents(null);
    for (int i = 0; i < colorComponents.length; i++) {
      colorComponents[i] = oneMinusAlpha * whiteColorComponents[i] + alpha * colorComponents[i];
    }
    // The blended color is fully opaque, so ID 0 yields plain white and lower IDs sit closer to
    // white.
    return new PCLShadingAWTPaint(colorSpace, colorComponents, 1f);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (mIsTransparent ? 1231 : 1237);
    return (prime * result + mPatternID);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PCLShadingPaint other = (PCLShadingPaint)obj;
    if (!Objects.equals(mColor, other.mColor) || mPatternID != other.mPatternID
        || mIsTransparent != other.mIsTransparent) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PCLShadingPaint [\n    color=");
    sb.append(mColor);
    sb.append(", \n    patternID=");
    sb.append(mPatternID);
    sb.append(", \n    isTransparent=");
    sb.append(mIsTransparent);
    sb.append("\n]");
    return sb.toString();
  }

  public final class PCLShadingAWTPaint extends Color {
    private PCLShadingAWTPaint(int rgba, boolean hasAlpha) {
      super(rgba, hasAlpha);
    }

    private PCLShadingAWTPaint(ColorSpace colorSpace, float[] components, float alpha) {
      super(colorSpace, components, alpha);
    }

    public PCLShadingPaint getPCLShadingPaint() {
      return PCLShadingPaint.this;
    }
  }
}
