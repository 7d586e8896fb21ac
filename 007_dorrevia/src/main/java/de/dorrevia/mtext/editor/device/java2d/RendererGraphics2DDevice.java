/*
 * Draws into a Graphics2D target that reports itself as a printer, with a fixed scale and
 * translation between twips and device units; zoom, document width, left shift and visible size
 * have no effect. Both twips-to-device conversions add the twips translation and then scale, and
 * the reverse conversions divide and then subtract. setFont looks the requested family, style and
 * weight up in FOP font info, first in the regular set and then in the bitmap set. If neither
 * gives a font, it falls back to the superclass's font choice. It then sets the text color and
 * installs the font wrapped together with its FOP triplet.
 */
package de.dorrevia.mtext.editor.device.java2d;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.format.font.FOPFontData;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.AWTFontWithTriplet;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.java2d.FontMetricsMapper;
import org.apache.fop.render.java2d.SystemFontMetricsMapper;

public class RendererGraphics2DDevice extends Graphics2DDevice {
  private static final long serialVersionUID = -967273837586017568L;
  final private double mScaleX;
  final private double mScaleY;
  final private int mTranslateX;
  final private int mTranslateY;
  /**
   * Shared by every instance and handed to the superclass constructor, so all renderer devices
   * resolve fonts through one manager.
   */
  final private static Java2DFontManager mJava2DFontManager = new Java2DFontManager();

  public RendererGraphics2DDevice(double pScaleX, double pScaleY) {
    // Delegates with zero translation, so twips and device coordinates differ only by scale.
    this(pScaleX, pScaleY, 0, 0);
  }

  public RendererGraphics2DDevice(double pScaleX, double pScaleY, int pTranslateX, int pTranslateY) {
    super(mJava2DFontManager);
    mScaleX = pScaleX;
    mScaleY = pScaleY;
    mTranslateX = pTranslateX;
    mTranslateY = pTranslateY;
  }

  public void setGraphics(Graphics graphics) {
    super.setGraphics(graphics);
  }

  @Override
  public int deviceToTwipsX(double pDeviceX) {
    // Inverse of twipsToDeviceX: scale back first, then remove the translation. With scale 0.5 and
    // translation 100, device 150.0 gives 150 / 0.5 = 300, minus 100, which is 200 twips.
    return deviceToTwipsXDif(pDeviceX) - mTranslateX;
  }

  @Override
  public int deviceToTwipsXDif(double pDeviceMeasureX) {
    // The cast truncates toward zero, so a fractional twip result is cut off rather than rounded.
    return (int) (pDeviceMeasureX / mScaleX);
  }

  @Override
  public int deviceToTwipsY(double pDeviceY) {
    return deviceToTwipsYDif(pDeviceY) - mTranslateY;
  }

  @Override
  public int deviceToTwipsYDif(double pDeviceMeasureY) {
    return (int) (pDeviceMeasureY / mScaleY);
  }

  @Override
  protected Color getDeviceFontColor(Color pColor, FontData pFont) {
    // The requested color is ignored, and text takes the font's own color.
    return pFont.getColor();
  }

  @Override
  protected double getDeviceFontSizeScale() {
    // Text is sized by the larger axis scale. Scales 0.05 and 0.04 give 0.05 × 1000 = 50.
    return Math.max(mScaleX, mScaleY) * 1000;
  }

  @Override
  public int getVisibleHeight() {
    return 0;
  }

  @Override
  public int getVisibleWidth() {
    return 0;
  }

  @Override
  public boolean isPrinter() {
    return true;
  }

  @Override
  public double twipsToDeviceX(int pTwipsX) {
    // The translation is in twips and is added before scaling, so it is scaled along with the
    // coordinate.
    return twipsToDeviceXDif(pTwipsX + mTranslateX);
  }

  @Override
  public double twipsToDeviceXDif(int pTwipsMeasureX) {
    return pTwipsMeasureX * mScaleX;
  }

  @Override
  public double twipsToDeviceY(int pTwipsY) {
    return twipsToDeviceYDif(pTwipsY + mTranslateY);
  }

  @Override
  public double twipsToDeviceYDif(int pTwipsMeasureY) {
    return pTwipsMeasureY * mScaleY;
  }

  @Override
  public void setZoom(double pZoom) {
  }

  @Override
  public void setDocumentWidth(int pDocumentWidth) {
  }

  @Override
  public int getLeftShiftTwips() {
    return 0;
  }

  @Override
  void setFont(Color pColor, FontData pFontData, TransformAttribute pTransform, boolean pForce) {
    FontTriplet triplet = new FontTriplet(pFontData.getFontFamily(), FOPFontData.getFontStyle(pFontData), FOPFontData.getFontWeight(pFontData));
    Graphics2D g2d = getGraphics2D();
    FontInfoContainer fontInfos = getFontInfoContainer();
    Font awtFont = null;
    try {
      // The regular font set is tried first. The bitmap set, where system-font mappers are
      // excluded, is tried only when the regular set yields no font.
      awtFont = getAwtFont(fontInfos.getFontInfo(), triplet, pFontData, pTransform, pForce, false);
      if (awtFont == null) {
        awtFont = getAwtFont(fontInfos.getBitmapFontInfo(), triplet, pFontData, pTransform, pForce, true);
      }
    }
    catch (FontRuntimeException except) {
      // A font lookup failure is treated like no match, so the superclass fallback below still
      // runs.
      awtFont = null;
    }

    if (awtFont == null) {
      // The superclass picks a font and installs it on the graphics. It is read back so the
      // triplet wrapper below can be applied to it.
      super.setFont(pColor, pFontData, pTransform, pForce);
      awtFont = g2d.getFont();
    }

    java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(getDeviceFontColor(pColor, pFontData));
    if (!awtColor.equals(g2d.getColor())) {
      g2d.setColor(awtColor);
    }

    // Every path ends here, so the installed font carries the triplet that was looked up,
    // whichever source supplied it.
    g2d.setFont(new AWTFontWithTriplet(awtFont, triplet));
  }

  private Font getAwtFont(FontInfo fontInfo, FontTriplet triplet, FontData pFontData, TransformAttribute pTransform, boolean pForce, boolean pBitmapFontset) {
    if (fontInfo != null) {
      String name = fontInfo.getInternalFontKeyOrDefault(triplet);

      FontMetrics fontMetrics = fontInfo.getMetricsFor(name);
      // Only mapper-backed metrics can give an AWT font here, and in the bitmap pass system-font
      // mappers are rejected too. Either rejection returns null, so the caller moves on to the
      // next source.
      if (fontMetrics instanceof FontMetricsMapper && (!(fontMetrics instanceof SystemFontMetricsMapper) || !pBitmapFontset)) {
        FontMetricsMapper mapper = (FontMetricsMapper) fontMetrics;

        Font prevFont = getGraphics2D().getFont();
        boolean updateName = pForce || mapper.getFontName() == null || !mapper.getFontName().equals(prevFont.getFontName());
        // The size is 1000 × points × device font scale. For example, 12 pt at scale 0.05 (factor
        // 50) gives 600000.
        int size = (int) Math.round(1000.0 * pFontData.getPointSize() * getDeviceFontSizeScale());
        // Compares against the current font's size put through the same factor. pForce or any
        // difference makes a new font.
        boolean updateSize = pForce || size != 1000 * prevFont.getSize() * getDeviceFontSizeScale();

        if (updateName || updateSize) {
          Font awtFont = mapper.getFont(size);
          AffineTransform transform = pTransform.getTransform();
          // Only a non-identity transform derives a new font, so an identity or absent transform
          // keeps the mapper's font unchanged.
          if (transform != null && !transform.isIdentity()) {
            awtFont = awtFont.deriveFont(transform);
          }
          return awtFont;
        }
        else {
          // When the name and size both match, the font already installed is reused as is.
          return prevFont;
        }
      }
    }

    return null;
  }
}
