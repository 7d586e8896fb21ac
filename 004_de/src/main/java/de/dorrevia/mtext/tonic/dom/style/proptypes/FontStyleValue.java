package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Immutable bit mask of FontStyle flags; set and clear return new instances.
 */
public class FontStyleValue implements FontAttribute {
  private final int mStyle;

  @SuppressWarnings("unused")
  protected FontStyleValue() {
    mStyle = 0;
  }

  /**
   * construct a new font style from a numeric value.
   */
  public FontStyleValue(int style) {
    mStyle = style;
  }

  /**
   * construct a new font style from a numeric value.
   *
   * @param style the numeric representation or null.
   */
  @SuppressWarnings("UnusedDeclaration")
  public FontStyleValue(Integer style) {
    // A null Integer gives the empty style 0.
    mStyle = (style == null) ? 0 : style.intValue();
  }

  /**
   * construct a new font style from a list of individual font styles.
   */
  public FontStyleValue(FontStyle[] fontStyles) {
    mStyle = computeStyle(fontStyles);
  }

  /**
   * @return the numeric font style value.
   */
  public int getStyle() {
    return mStyle;
  }

  @Override
  public String toString() {
    // Gives the raw integer, which FontStyleConverter.deconvert accepts back as a numeric mask.
    return String.valueOf(getStyle());
  }

  /**
   * @return whether a given font style is set in the style mask.
   */
  public boolean hasStyle(FontStyle style) {
    // True if any bit of the style's mask is present.
    if ((mStyle & style.mask()) != 0)
      return true;
    else
      return false;
  }

  public FontStyleValue set(FontStyle value) {
    return new FontStyleValue(mStyle | value.mask());
  }

  public FontStyleValue clear(FontStyle value) {
    return new FontStyleValue(getRemoveStyleValue(value));
  }

  /**
   * Returns the new mask as an int and leaves this object unchanged. Applying SUPERSCRIPT first
   * drops SUBSCRIPT, and the reverse.
   */
  public int getFontStyleValueChange(FontStyle style, boolean apply) {
    int newStyle = mStyle;

    if (apply) {
      if (style == FontStyle.SUPERSCRIPT)
        newStyle = getRemoveStyleValue(FontStyle.SUBSCRIPT); // Remove SUBSCRIPT when SUPERSCRIPT is set
      else if (style == FontStyle.SUBSCRIPT)
        newStyle = getRemoveStyleValue(FontStyle.SUPERSCRIPT); // Remove SUPERSCRIPT when SUBSCRIPT is set

      // The OR comes after the removal, so the flag being applied is always set in the result.
      newStyle |= style.mask();
    } else {
      newStyle = getRemoveStyleValue(style);
    }
    return newStyle;
  }

  private int getRemoveStyleValue(FontStyle toRemove) {
    // Subtracts only when hasStyle reports the flag, so an absent flag is never subtracted.
    return hasStyle(toRemove) ? (mStyle - (toRemove.mask())) : mStyle;
  }

  /**
   * A null array gives 0; a repeated style has no extra effect because of the OR.
   */
  static int computeStyle(FontStyle[] styles) {
    int style = 0;
    if (styles != null) {
      for (int i = 0; i < styles.length; i++) {
        style |= styles[i].mask();
      }
    }
    return style;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so a subclass instance never equals a plain value with the same bits.
    if (getClass() != obj.getClass())
      return false;
    FontStyleValue other = (FontStyleValue) obj;
    if (mStyle == other.mStyle)
      return true;
    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + mStyle;
    return result;
  }
}
