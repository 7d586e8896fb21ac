/*
 * Holds a fixed font size correction and treats a correction of zero as empty.
 */
package de.dorrevia.mtext.editor.device;

public class DialogConfiguration
  {
  private final int mFontSizeCorrection;

  public DialogConfiguration(final int fontSizeCorrection)
      {
      super();
      mFontSizeCorrection=fontSizeCorrection;
      }

  /**
   * @return the fontSizeCorrection
   */
  public int getFontSizeCorrection()
    {
    return mFontSizeCorrection;
    }

  /**
   * Only zero is empty; negative and positive corrections both return false.
   */
  public boolean isEmpty()
      {
      if (mFontSizeCorrection==0)
        return true;
      else
        return false;
      }
  }
