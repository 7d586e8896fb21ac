/*
 * Tracks the font last sent to an IFPainter and makes setFont calls that carry only the parameters
 * that differ from it. For each of family, style, weight, size and color, a FontParamGetter pairs
 * a value extractor with an equality test. getChangedFontParameter asks a getter whether the new
 * font matches the current one and yields null when it does, so the painter receives null for
 * unchanged values. setFont skips the painter call when the whole font equals the current one, and
 * records the new font as current in either case.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.format.font.FOPFontData;

import java.awt.Color;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
* Handles font information.
*/
class FontHandler
{
  /**
   * The family is the MText name, and two fonts count as the same family when those names are
   * equal by String.equals.
   */
  private final FontParamGetter<String> FAMILY_GETTER = new FontParamGetter<String>()
  {
    public String getFontParam(FontData font)
    {
      return font.getMTextName();
    }

    public boolean equals(FontData a, FontData b)
    {
      return a.getMTextName().equals(b.getMTextName());
    }
  };

  private static final FontParamGetter<String> STYLE_GETTER = new FontParamGetter<String>()
  {
    public String getFontParam(FontData font)
    {
      return FOPFontData.getFontStyle(font);
    }

    // Identical getStyle values short-circuit; otherwise the derived FOP style strings decide, so
    // different style values that map to the same FOP style count as unchanged.
    public boolean equals(FontData a, FontData b)
    {
      if (a.getStyle() == b.getStyle())
        return true;
      return FOPFontData.getFontStyle(a).equals(FOPFontData.getFontStyle(b));
    }
  };

  /**
   * Shared boxed values for the two common weights, so repeated lookups of 400 or 700 return the
   * same Integer instance.
   */
  private static final Integer W400 = 400, W700 = 700;

  private static final FontParamGetter<Integer> WEIGHT_GETTER = new FontParamGetter<Integer>()
  {
    public Integer getFontParam(FontData font)
    {
      int weight = FOPFontData.getFontWeight(font);
      switch (weight)
      {
        case 400:
          return W400;
        case 700:
          return W700;
        default:
          return weight;
      }
    }

    // Weight counts as unchanged when the getStyle values are identical or the derived FOP weights
    // are equal.
    public boolean equals(FontData a, FontData b)
    {
      if (a.getStyle() == b.getStyle())
        return true;
      if (FOPFontData.getFontWeight(a) == FOPFontData.getFontWeight(b))
        return true;
      return false;
    }
  };

  private static final FontParamGetter<Integer> SIZE_GETTER = new FontParamGetter<Integer>()
  {
    // Holds the last Integer returned; valueOf reuses it when the value matches and replaces it
    // otherwise, synchronized because this static getter is shared by all handlers.
    private Integer mCached;

    private synchronized Integer valueOf(int value)
    {
      if (mCached == null || mCached != value)
        mCached = value;
      return mCached;
    }

    public Integer getFontParam(FontData font)
    {
      double pointFontSize = (!font.isSubscript() && !font.isSuperscript()) ?
          font.getPointSize() : font.getSuperscriptPointSize();
      // Thousandths of a point, truncated: 10.5 points becomes 10500; sub- and superscript text
      // uses the superscript point size instead.
      int result = (int) (pointFontSize * 1000);
      return valueOf(result);
    }

    // Compares the same point sizes as getFontParam, before scaling and truncation, with exact
    // double equality.
    public boolean equals(FontData a, FontData b)
    {
      double aSize = (!a.isSubscript() && !a.isSuperscript()) ? a.getPointSize() : a.getSuperscriptPointSize();
      double bSize = (!b.isSubscript() && !b.isSuperscript()) ? b.getPointSize() : b.getSuperscriptPointSize();
      if (aSize == bSize)
        return true;
      return false;
    }
  };

  private static final FontParamGetter<Color> COLOR_GETTER = new FontParamGetter<Color>()
  {
    public Color getFontParam(FontData font)
    {
      return SwingDeviceUtil.colorToAwtColor(font.getColor());
    }

    public boolean equals(FontData a, FontData b)
    {
      return a.getColor().equals(b.getColor());
    }
  };

  private final IFPainter mPainter;
  private FontData mCurrentFont = null;


  FontHandler(IFPainter painter)
  {
    mPainter = painter;
  }

  /**
   * A null font yields null, and with no current font every parameter is returned in full.
   */
  private <T> T getChangedFontParameter(FontData font, FontParamGetter<T> getter)
  {
    if (font == null)
      return null;
    if (mCurrentFont == null)
      return getter.getFontParam(font);
    if (getter.equals(mCurrentFont, font))
      return null;
    return getter.getFontParam(font);
  }

  public void setFont(FontData font) throws IFException
  {
    if (mCurrentFont == null || !mCurrentFont.equals(font))
    {
      String family = getChangedFontParameter(font, FAMILY_GETTER);
      String style = getChangedFontParameter(font, STYLE_GETTER);
      Integer weight = getChangedFontParameter(font, WEIGHT_GETTER);
      Integer size = getChangedFontParameter(font, SIZE_GETTER);
      Color color = getChangedFontParameter(font, COLOR_GETTER);
      mPainter.setFont(family, style, weight, null, size, color);
    }
    // Set only after the painter call returns, so if it throws, the previous font stays current.
    mCurrentFont = font;
  }

  public FontData getFont()
  {
    return mCurrentFont;
  }

  public interface FontParamGetter<T>
  {
    T getFontParam(FontData font);

    boolean equals(FontData a, FontData b);
  }
}
