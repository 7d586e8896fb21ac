/*
 * A text view for span content that can carry invisible characters recorded in a CharIndices, plus
 * word spacing, a span offset and two flags. getValue(true) and length(true) count those invisible
 * characters, and each entry marked for the caret appears as a zero-width space in the value.
 * viewOffsetToDomOffset and viewOffsetCorrection convert offsets with the same table. When
 * TextView.split cuts the view, finishSplit gives the entries before the cut to the new head,
 * rebases the rest and advances the span offset. setValue drops the cached expanded string so that
 * getValue rebuilds it.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

import java.util.Map;

public class SpanView extends TextView implements SpanOffsetView
{
  private UnitValue mWordSpacing;
  /**
   * Positions of invisible characters in this view's value, which finishSplit's search treats as
   * ascending; the object also caches the expanded string from getValue(true). Null means none.
   */
  private CharIndices mInvisibleChars;
  private int mSpanOffset;
  private boolean mCaseCorrectionCandidate = false;
  private boolean mForcedLineBreak = false;

  protected SpanView(LineView parent, LineFormatPosition position, boolean isFormatterBasedContent, CharSequence text, int spanItemId)
  {
    super(parent, spanItemId, position.getToken(), isFormatterBasedContent, text);
  }

  public SpanView(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent,
                  CharSequence text)
  {
    super(parent, spanItemId, token, isFormatterBasedContent, text);
  }

  @Override
  protected TextView newInstance(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent, CharSequence text)
  {
    return new SpanView(parent, spanItemId, token, isFormatterBasedContent, text);
  }

  public void setValue(String value)
  {
    super.setValue(value);
    // The cache holds the value with invisible characters inserted, so any change to the text must
    // clear it.
    if (mInvisibleChars != null)
    {
      mInvisibleChars.setCachedValueIncludingInvisible(null);
    }
  }

  public String getValue(boolean includeInvisibleChars)
  {
    String result = super.getValue(includeInvisibleChars);
    if (includeInvisibleChars && (mInvisibleChars != null))
    {
      String cached = mInvisibleChars.getCachedValueIncludingInvisible();
      if (cached != null)
      {
        return cached;
      }
      StringBuilder withInvisible = new StringBuilder(result);
      int size = mInvisibleChars.size();
      boolean rtl = isRtl();
      // Walks the entries from last to first so that an insertion never shifts a position still
      // waiting at a lower index. Example: "abc" with positions 1 and 3 first becomes "abc" plus a
      // zero-width space, then gets a second one after "a".
      for (int i = size - 1; i >= 0; i--)
      {
        if (mInvisibleChars.isIncludeInCaret(i))
        {
          int idx = mInvisibleChars.get(i);
          if (rtl)
          {
            // For right-to-left text the position counts back from the end of the string built so
            // far, which already holds the zero-width spaces inserted for later entries.
            idx = withInvisible.length() - idx;
          }
          withInvisible.insert(idx, '\u200b');
        }
      }
      result = withInvisible.toString();
      mInvisibleChars.setCachedValueIncludingInvisible(result);
    }
    return result;
  }

  public ViewVisitorResult startVisit(ViewVisitor handler, Map userData)
  {
    return handler.visitSpanStart(this, userData);
  }

  public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
  {
    return handler.visitSpanEnd(this, currentResult);
  }

  public boolean isFromData()
  {
    return false;
  }

  public boolean isForcedLineBreak()
  {
    return mForcedLineBreak;
  }

  public void setForcedLineBreak(boolean forcedLineBreak)
  {
    mForcedLineBreak = forcedLineBreak;
  }

  public void shareProperties(View view)
  {
    super.shareProperties(view);
  }

  public UnitValue getWordSpacing()
  {
    return mWordSpacing;
  }

  public void setWordSpacing(UnitValue wordSpacing)
  {
    mWordSpacing = wordSpacing;
  }

  public int getSpecialCharacterLeftCorrection(int width, char value)
  {
    if ((value == ' ') && (mWordSpacing != null))
    {
      // Centers the space glyph in a slot of word-spacing width: with word spacing 3000 mpt and a
      // glyph width of 1000, the glyph moves right by 1000. A glyph wider than the spacing gives a
      // negative shift, and integer division rounds toward zero.
      return (mWordSpacing.getMpt() - width) / 2;
    }
    return 0;
  }

  public String getInvisibleChars()
  {
    return (mInvisibleChars == null) ? null : mInvisibleChars.toString();
  }

  public void setInvisibleChars(CharIndices invisibleChars)
  {
    mInvisibleChars = invisibleChars;
  }

  public int getSpanOffset()
  {
    return mSpanOffset;
  }

  public void setSpanOffset(int value)
  {
    mSpanOffset = value;
  }

  public int length(boolean includeInvisibleChars)
  {
    // Takes the plain text length and, when asked, adds the count that size(true) reports for the
    // invisible characters; with no table both lengths are equal.
    int result = super.length(false);
    if (includeInvisibleChars)
    {
      if (mInvisibleChars != null)
      {
        result += mInvisibleChars.size(true);
      }
    }
    return result;
  }

  public boolean isCaseCorrectionCandidate()
  {
    return mCaseCorrectionCandidate;
  }

  public void setCaseCorrectionCandidate(boolean caseCorrectionCandidate)
  {
    mCaseCorrectionCandidate = caseCorrectionCandidate;
  }

  public int viewOffsetToDomOffset(int offset)
  {
    int result = super.viewOffsetToDomOffset(offset);
    int correction = viewOffsetCorrection(result, true);
    // When the span ends in a forced line break and the view offset lies at or past the end of the
    // expanded value, one unit less of correction is applied; a zero correction is never made
    // negative.
    if ((correction > 0) && isForcedLineBreak() && (offset >= getValue(true).length()))
    {
      correction--;
    }
    return result + correction;
  }

  public int viewOffsetCorrection(int offset, boolean fromView)
  {
    if (mInvisibleChars != null)
    {
      return mInvisibleChars.getViewOffsetCorrection(offset, fromView);
    }
    return 0;
  }

  /**
   * Runs after TextView.split has moved the first index characters into add and left the rest
   * here; add must be a SpanView. The head takes over the old span offset, and this view's offset
   * grows by the head's length including invisible characters.
   */
  protected int finishSplit(ContentView add, int index)
  {
    SpanView added = (SpanView) add;
    added.setSpanOffset(mSpanOffset);
    if (mInvisibleChars != null)
    {
      int split = -1;
      // Finds split, the last entry before the cut; the loop stops at the first entry at or after
      // index, so split stays -1 when no entry lies before it.
      for (int i = 0; i < mInvisibleChars.size(); i++)
      {
        if (mInvisibleChars.get(i) >= index)
        {
          break;
        }
        else
        {
          split = i;
        }
      }
      if (split > -1)
      {
        // If every entry lies before the cut, the whole table moves to the head and this view
        // keeps none.
        if (split == mInvisibleChars.size() - 1)
        {
          added.setInvisibleChars(mInvisibleChars);
          mInvisibleChars = null;
        }
        else
        {
          CharIndices invisible = new CharIndices();
          for (int i = 0; i < split + 1; i++)
          {
            // Each moveTo(0, ...) takes the current first entry, so split + 1 calls hand over
            // exactly the entries before the cut.
            mInvisibleChars.moveTo(0, invisible);
          }
          added.setInvisibleChars(invisible);
        }
      }
      if (mInvisibleChars != null)
      {
        // The remaining positions are rebased onto this view's shortened value; this also runs
        // when no entry lay before the cut.
        for (int i = 0; i < mInvisibleChars.size(); i++)
        {
          mInvisibleChars.replace(i, mInvisibleChars.get(i) - index);
        }
      }
      mSpanOffset += add.length(true);
      // The returned index counts the invisible characters moved to the head. Example: a cut at 4
      // with entries at 2 and 6 moves entry 2, rebases 6 to 2 and returns 5.
      return index + split + 1;
    }
    mSpanOffset += add.length(true);
    return index;
  }
}
