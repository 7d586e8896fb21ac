package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Holds the editor's colour settings. Each two-element array keeps the colour for unselected text
 * at index 0 and for selected text at index 1.
 */
public class ViewFactoryColors implements Cloneable {

  private Color mVariableColor;

  private Color[] mProtectedTextColor = new Color[2];
  private Color[] mWindowColor = new Color[2];
  private Color[] mTextColor = new Color[2];
  private Color[] mInversedTextColor = new Color[2];
  private Color[] mInversedProtectedTextColor = new Color[2];
  private Color mBlacklistErrorColor;
  private Color[] mHighlightBgColor = new Color[2];
  private Color mSpellcheckColor;
  private Color mBookmarkColor;
  private Color mCursorColor;
  private Color mEditorBackgroundColor;

  public ViewFactoryColors() {
    mVariableColor = Color.GREEN;
    mBlacklistErrorColor = Color.BLACK;
    mSpellcheckColor = Color.RED;
    mBookmarkColor = Color.BLUE;
    mEditorBackgroundColor = Color.DARK_GRAY;
    mCursorColor = Color.BLACK;

    mTextColor[0] = Color.WINDOW_TEXT;
    mTextColor[1] = Color.TEXT_HIGHLIGHT;

    mInversedTextColor[0] = Color.TEXT_BACKGROUND;
    mInversedTextColor[1] = Color.WINDOW_TEXT;

    mProtectedTextColor[0] = Color.GRAY;
    mProtectedTextColor[1] = Color.LIGHT_GRAY;

    mInversedProtectedTextColor[0] = Color.TEXT_BACKGROUND;
    mInversedProtectedTextColor[1] = Color.LIGHT_GRAY;

    mWindowColor[0] = Color.TEXT_BACKGROUND;
    mWindowColor[1] = Color.TEXT_BACKGROUND_HIGHLIGHTED;

    mHighlightBgColor[0] = Color.TOOLTIP_BACKGROUND;
    mHighlightBgColor[1] = Color.TEXT_BACKGROUND_HIGHLIGHTED;
  }

  /**
   * Copies every colour of the given settings into this object's own arrays, slot by slot, so the
   * two objects never share an array afterwards. The inverted text and inverted protected text
   * colours are not copied.
   */
  public void setColors(ViewFactoryColors colors) {
    mVariableColor = colors.mVariableColor;
    mProtectedTextColor[0] = colors.mProtectedTextColor[0];
    mProtectedTextColor[1] = colors.mProtectedTextColor[1];
    mWindowColor[0] = colors.mWindowColor[0];
    mWindowColor[1] = colors.mWindowColor[1];
    mTextColor[0] = colors.mTextColor[0];
    mTextColor[1] = colors.mTextColor[1];

    mHighlightBgColor[0] = colors.mHighlightBgColor[0];
    mHighlightBgColor[1] = colors.mHighlightBgColor[1];
    mBlacklistErrorColor = colors.mBlacklistErrorColor;
    mSpellcheckColor = colors.mSpellcheckColor;
    mBookmarkColor = colors.mBookmarkColor;
    mEditorBackgroundColor = colors.mEditorBackgroundColor;
    mCursorColor = colors.mCursorColor;
  }

  /**
   * super.clone copies field references only, so the copy and the original share the same colour
   * arrays, and a per-slot setter on one changes the other.
   */
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      // Unreachable while the class implements Cloneable.
      return null;
    }
  }

  /**
   * @return the array with protected text colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getProtectedTextColor() {
    // Returns the internal array itself, so writing into it changes these settings directly.
    return mProtectedTextColor;
  }

  /**
   * @return the array with inverted protected text colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getInversedProtectedTextColors() {
    return mInversedProtectedTextColor;
  }

  /**
   * @param selected
   * @return the inverted protected text color for selected text, if <code>selected</code> is true or
   * the inverted for unselected text otherwise
   */
  public Color getInversedProtectedTextColor(boolean selected) {
    return mInversedProtectedTextColor[selected ? 1 : 0];
  }

  /**
   * Setting the selected colour also sets the selected inverted protected colour so the two stay
   * equal. The unselected inverted slot is left unchanged.
   */
  public void setProtectedTextColor(Color protectedTextColor, boolean selected) {
    mProtectedTextColor[selected ? 1 : 0] = protectedTextColor;
    if (selected) {
      mInversedProtectedTextColor[1] = protectedTextColor;
    }
  }

  /**
   * Needs at least two elements; a shorter array throws ArrayIndexOutOfBoundsException and extra
   * elements are ignored. Slot 1 is also written to the inverted protected colours.
   */
  public void setProtectedTextColor(Color[] protectedTextColor) {
    mProtectedTextColor[0] = protectedTextColor[0];
    mProtectedTextColor[1] = protectedTextColor[1];
    mInversedProtectedTextColor[1] = protectedTextColor[1];
  }

  public Color getVariableColor() {
    return mVariableColor;
  }

  public void setVariableColor(Color variableColor) {
    mVariableColor = variableColor;
  }

  /**
   * @return the array with text colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getTextColors() {
    return mTextColor;
  }

  /**
   * @param selected
   * @return the text color for selected text, if <code>selected</code> is true or the text color for unselected text
   * otherwise
   */
  public Color getTextColor(boolean selected) {
    return mTextColor[selected ? 1 : 0];
  }

  public void setTextColor(Color textColor, boolean selected) {
    mTextColor[selected ? 1 : 0] = textColor;
  }

  /**
   * Copies the first two elements, so later changes to the caller's array do not reach this
   * object.
   */
  public void setTextColors(Color[] textColors) {
    mTextColor[0] = textColors[0];
    mTextColor[1] = textColors[1];
  }

  /**
   * @return the array with inversed text colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getInversedTextColors() {
    return mInversedTextColor;
  }

  /**
   * @param selected
   * @return the inversed text color for selected text, if <code>selected</code> is true or the inversed text color
   * for unselected text otherwise
   */
  public Color getInversedTextColor(boolean selected) {
    return mInversedTextColor[selected ? 1 : 0];
  }

  public void setInversedTextColor(Color textColor, boolean selected) {
    mInversedTextColor[selected ? 1 : 0] = textColor;
  }

  public void setInversedTextColors(Color[] textColors) {
    mInversedTextColor[0] = textColors[0];
    mInversedTextColor[1] = textColors[1];
  }

  /**
   * @return the array with window colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getWindowColors() {
    return mWindowColor;
  }

  /**
   * @param selected
   * @return the window color for selected text, if <code>selected</code> is true or the window color
   * for unselected text otherwise
   */
  public Color getWindowColor(boolean selected) {
    return mWindowColor[selected ? 1 : 0];
  }

  public void setWindowColor(Color windowColor, boolean selected) {
    mWindowColor[selected ? 1 : 0] = windowColor;
  }

  public void setWindowColors(Color[] windowColors) {
    mWindowColor[0] = windowColors[0];
    mWindowColor[1] = windowColors[1];
  }

  /**
   * @return the array with highlight background colors for selected text (index 1) and unselected text (index 0)
   */
  public Color[] getHighlightBgColors() {
    return mHighlightBgColor;
  }

  /**
   * @param selected
   * @return the highlight background color for selected text, if <code>selected</code> is true or the highlight
   * background color for unselected text otherwise
   */
  public Color getHighlightBgColor(boolean selected) {
    return mHighlightBgColor[selected ? 1 : 0];
  }

  public void setHighlightBgColor(Color highlightTextColor, boolean selected) {
    mHighlightBgColor[selected ? 1 : 0] = highlightTextColor;
  }

  public void setHighlightBgColors(Color[] highlightTextColors) {
    mHighlightBgColor[0] = highlightTextColors[0];
    mHighlightBgColor[1] = highlightTextColors[1];
  }

  public Color getBlacklistErrorColor() {
    return mBlacklistErrorColor;
  }

  public void setBlacklistErrorColor(Color blacklistErrorColor) {
    mBlacklistErrorColor = blacklistErrorColor;
  }

  public Color getSpellcheckColor() {
    return mSpellcheckColor;
  }

  public void setSpellcheckColor(Color spellcheckColor) {
    mSpellcheckColor = spellcheckColor;
  }

  public Color getBookmarkColor() {
    return mBookmarkColor;
  }

  public void setBookmarkColor(Color bookmarkColor) {
    mBookmarkColor = bookmarkColor;
  }

  public Color getEditorBackgroundColor() {
    return mEditorBackgroundColor;
  }

  public void setEditorBackgroundColor(Color editorBackgroundColor) {
    mEditorBackgroundColor = editorBackgroundColor;
  }

  public void setCursorColor(Color cursorColor) {
    mCursorColor = cursorColor;
  }

  public Color getCursorColor() {
    return mCursorColor;
  }
}
