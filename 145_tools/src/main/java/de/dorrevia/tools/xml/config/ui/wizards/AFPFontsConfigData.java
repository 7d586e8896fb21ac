package de.dorrevia.tools.xml.config.ui.wizards;

import java.util.Set;
import java.util.SortedMap;

import org.apache.fop.afp.fonts.tools.AFPFont;
import org.apache.fop.afp.fonts.tools.FontPatterns;

/**
 * Class holding parameter values to configure AFP fonts for FOP.
 * <ul>
 *   <li>The FOP Configuration file is called <code>afpfonts.xml</code>.
 *   <li> Element <code>configuration</code> contains many <code>font-set</code> elements.
 *   <li> Each <code>font-set</code> element contains many <code>font</code> elements.
 *   <li> Each <code>font</code> element contains zero or one <code>font-base</code>  element (optional).
 *   <li> Each <code>font</code> element contains many <code>afp-font</code> elements.
 *   <li> Each <code>afp-font</code> element contains one or more <code>afp-raster-font</code> elements if font
 *        type is "raster".
 *   <li> Each <code>afp-font</code> element contains one <code>afp-outline-font</code> element if font
 *        type is "outline".
 *   <li> Each <code>afp-raster-font</code> element contains at least one <code>font-name-alias</code> element.
 * </ul>
 *
 */
public class AFPFontsConfigData {

  /**
   * Definition of the type of the font.
   *
   */
  public static enum FontType {
    /** Raster font. */
    RASTER,

    /** Outline font. */
    OUTLINE
  };

  /**
   * Definition of the style of the font.
   *
   */
  public static enum FontStyle {
    /**
     * Each constant carries its display name, its combined style value (0 to 3, the values
     * switched on in AFPFontsConfigHelper.getFontStyle and getFontWeight) and the number used for
     * AFP font file names. The referenced constants are declared further down the outer class; as
     * compile-time constants they can be used here.
     */
    REGULAR(REGULAR_STYLE_NAME, REGULAR_STYLE, 2),
    BOLD(BOLD_STYLE_NAME, BOLD_STYLE, 3),
    ITALIC(ITALIC_STYLE_NAME, ITALIC_STYLE, 4),
    BOLD_ITALIC(BOLD_ITALIC_STYLE_NAME, BOLD_ITALIC_STYLE, 5);

    private String mName;
    private int mValue;
    private int mAfpFontFileNameValue;

    private FontStyle(String name, int value, int afpFontFileNameValue) {
      this.mName = name;
      this.mValue = value;
      this.mAfpFontFileNameValue = afpFontFileNameValue;
    }

    public String styleName() {
      return mName;
    }

    public int value() {
      return mValue;
    }

    public int afpFontFileValue() {
      return mAfpFontFileNameValue;
    }

    /**
     * Returns a new array in declaration order ("Regular", "Bold", "Italic", "Bold italic"), so
     * index i matches values()[i].
     */
    public static String[] allFontStyleNames() {
      FontStyle[] values = values();
      String[] all = new String[values.length];
      for (int i = 0; i < values.length; i++)
        all[i] = values[i].styleName();
      return all;
    }

    /**
     * Any value outside 0 to 3 falls back to REGULAR, so the result is never null; e.g. 7 gives
     * REGULAR.
     */
    public static FontStyle getInstance(int value) {
      switch (value) {
        case REGULAR_STYLE:
          return REGULAR;
        case BOLD_STYLE:
          return BOLD;
        case ITALIC_STYLE:
          return ITALIC;
        case BOLD_ITALIC_STYLE:
          return BOLD_ITALIC;

        default:
          return REGULAR;
      }
    }

    /**
     * Matching is exact and case-sensitive: "bold italic" does not match "Bold italic" and yields
     * REGULAR. A null name throws NullPointerException.
     */
    public static FontStyle getInstance(String name) {
      if (name.equals(REGULAR_STYLE_NAME))
        return REGULAR;

      if (name.equals(BOLD_STYLE_NAME))
        return BOLD;

      if (name.equals(ITALIC_STYLE_NAME))
        return ITALIC;

      if (name.equals(BOLD_ITALIC_STYLE_NAME))
        return BOLD_ITALIC;

      return REGULAR;
    }
  }

  private static final String SLASH = "/";
  private static final String MTX_PREFIX = "mtx:/";

  /**
   * Every field stays null (false for mCodePageCustomized) until its setter runs; the constructor
   * sets nothing.
   */
  private FontType mFontType;
  private String mFontSet;
  private String mDestination;
  private FontPatterns.ResolutionUnit mResolution;
  private AFPFont.MetricsUnitType mMetrics;
  private String[] mFontFamilies;
  private Set<Double> mFontSizes;
  private FontStyle[] mFontStyles;
  private Set<String> mImportedFontFamilies;
  private String mCharsetName;
  private boolean mCodePageCustomized;
  /**
   * Sorted by its Integer keys, so iteration runs in ascending key order.
   */
  private SortedMap<Integer, String> mCodePage;

  /**
   * These values are the cases 0 to 3 switched on in AFPFontsConfigHelper.getFontStyle and
   * getFontWeight; changing one here changes which weight and style a FontStyle is written with.
   */
  private static final int REGULAR_STYLE = 0;
  private static final int BOLD_STYLE = 1;
  private static final int ITALIC_STYLE = 2;
  private static final int BOLD_ITALIC_STYLE = 3;
  private static final String REGULAR_STYLE_NAME = "Regular";
  private static final String BOLD_STYLE_NAME = "Bold";
  private static final String ITALIC_STYLE_NAME = "Italic";
  private static final String BOLD_ITALIC_STYLE_NAME = "Bold italic";

  public AFPFontsConfigData() {
  }

  /**
   * Set type of the font.
   *
   * @param fontType  font type
   */
  public void setFontType(FontType fontType) {
    mFontType = fontType;
  }

  /**
   * Get type of the font.
   *
   * @return  font type
   */
  public FontType getFontType() {
    return mFontType;
  }

  /**
   * Get Resolution parameter.
   *
   * @return  Resolution parameter
   */
  public FontPatterns.ResolutionUnit getResolution() {
    return mResolution;
  }

  /**
   * Set Resolution parameter.
   *
   * @param resolution  Resolution parameter
   */
  public void setResolution(FontPatterns.ResolutionUnit resolution) {
    mResolution = resolution;
  }

  /**
   * Get Metrics parameter.
   *
   * @return  Metrics parameter
   */
  public AFPFont.MetricsUnitType getMetrics() {
    return mMetrics;
  }

  /**
   * Set Metrics parameter.
   *
   * @param metrics  Metrics parameter
   */
  public void setMetrics(AFPFont.MetricsUnitType metrics) {
    mMetrics = metrics;
  }

  public Set<String> getImportedFontFamilies() {
    return mImportedFontFamilies;
  }

  public void setImportedFontFamilies(Set<String> importedFontFamilies) {
    mImportedFontFamilies = importedFontFamilies;
  }

  /**
   * Get Font Families parameter.
   *
   * @return Font Families as array of font family names
   */
  public String[] getFontFamilies() {
    // Arrays and sets are stored and returned as the same reference, so later changes made by a
    // caller are visible through this object.
    return mFontFamilies;
  }

  /**
   * Set Font Families parameter.
   *
   * @param fontFamilies  Font Families as array as font family names
   */
  public void setFontFamilies(String[] fontFamilies) {
    this.mFontFamilies = fontFamilies;
  }

  /**
   * Get Font Sizes parameter.
   *
   * @return  Font Sizes
   */
  public Set<Double> getFontSizes() {
    return mFontSizes;
  }

  /**
   * Set Font Sizes parameter.
   *
   * @param fontSizes  Font Sizes
   */
  public void setFontSizes(Set<Double> fontSizes) {
    mFontSizes = fontSizes;
  }

  /**
   * Get Characterset Filename parameter.
   *
   * @return  Characterset Filename
   */
  public String getCharsetName() {
    return mCharsetName;
  }

  /**
   * Set Characterset Filename parameter.
   *
   * @param charsetName  Characterset Filename
   */
  public void setCharsetName(String charsetName) {
    mCharsetName = charsetName;
  }

  /**
   * Get Codepage Customized parameter.
   *
   * @return  Codepage Customized parameter
   */
  public boolean isCodePageCustomized() {
    return mCodePageCustomized;
  }

  public void setCodePageCustomized(boolean codePageCustomized) {
    mCodePageCustomized = codePageCustomized;
  }

  /**
   * Get Codepage Name to Unicode-values map parameter.
   *
   * @return  Codepage Name to Unicode-values map parameter.
   */
  public SortedMap<Integer, String> getCodePage() {
    return mCodePage;
  }

  /**
   * Set Codepage Name to Unicode-values map parameter.
   *
   * @param codePage  Codepage Name to Unicode-values map parameter
   */
  public void setCodePage(SortedMap<Integer, String> codePage) {
    mCodePage = codePage;
  }

  public String getFontSet() {
    return mFontSet;
  }

  public void setFontSet(String fontSet) {
    mFontSet = fontSet;
  }

  /**
   * Set afpfonts.xml file output destination.
   *
   * @param destination  destination
   */
  public void setDestination(String destination) {
    mDestination = destination;
  }

  /**
   * Get afpfonts.xml file output destination.
   *
   * @return  destination
   */
  public String getDestination() {
    return mDestination;
  }

  /**
   * Get afpfonts.xml file output destination prefixed with <code>mtx:/</code>.
   *
   * @return destination
   */
  public String getMTXDestination() {
    if (mDestination != null) {
      String dest;
      if (mDestination.startsWith(SLASH))
        dest = MTX_PREFIX.concat(mDestination);
      else
        dest = MTX_PREFIX.concat(SLASH).concat(mDestination);

      return dest;
    }

    return null;
  }

  /**
   * Set Font Styles parameter.
   *
   * @param fontStylesTest  font styles to set
   */
  public void setFontStyles(FontStyle[] fontStylesTest) {
    mFontStyles = fontStylesTest;
  }

  /**
   * Get Font Styles parameter.
   *
   * @return  array of font styles
   */
  public FontStyle[] getFontStyles() {
    return mFontStyles;
  }
}
