/*
 * Base view for a run of text on a line; it holds the string value, and subclasses add their own
 * state. split cuts the run at a character index: the head goes into a new view made by the
 * subclass's newInstance, is measured with the font metrics, gets this view's properties and is
 * placed before this view in the line. finishSplit then lets a subclass adjust the index reported
 * to the listener. reverse and reverseOrderOfCombiningMarks rewrite the value in place through
 * setValue.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.bidi.BidiClass;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.border.BoundariesRegister;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Iterator;

public abstract class TextView extends ContentView
{
  private String mValue;

  protected TextView(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent,
                     CharSequence text)
  {
    super(parent, spanItemId, token, isFormatterBasedContent);
    // A null text becomes the empty string, so later calls can use mValue without a null check.
    mValue = (text == null) ? "" : text.toString();
  }

  /**
   * The base holds no invisible characters, so the flag makes no difference here.
   */
  public String getValue(boolean includeInvisibleChars)
  {
    return mValue;
  }

  public void setValue(String value)
  {
    mValue = value;
  }

  /**
   * Reverses the characters in [from, to) and keeps the rest; from greater than to, or to beyond
   * the length, throws StringIndexOutOfBoundsException. StringBuilder.reverse keeps surrogate
   * pairs together, and setValue lets subclasses clear their caches.
   */
  public void reverse(int from, int to, BoundariesRegister boundaries)
  {
    StringBuilder result = new StringBuilder();
    if (from > 0)
    {
      result.append(mValue.substring(0, from));
    }
    StringBuilder rev = new StringBuilder(mValue.substring(from, to));
    result.append(rev.reverse());
    if (to < mValue.length())
    {
      result.append(mValue.substring(to));
    }
    setValue(result.toString());
  }

  public void reverseOrderOfCombiningMarks()
  {
    StringBuilder result = null;
    for (int i = 0; i < mValue.length(); i++)
    {
      char c = mValue.charAt(i);
      // bidi class 14 marks a combining mark
      if (BidiClass.getBidiClass(c) == 14)
      {
        if (result == null)
        {
          result = new StringBuilder(mValue);
        }
        // Swaps the mark with the first following character that is not a mark, then goes on after
        // that character. Example: mark1 mark2 X becomes X mark2 mark1; a mark with no later
        // non-mark stays where it is.
        for (int insPos = i + 1; insPos < mValue.length(); insPos++)
        {
          char next = mValue.charAt(insPos);
          if (BidiClass.getBidiClass(next) != 14)
          {
            result.setCharAt(i, next);
            result.setCharAt(insPos, c);
            i = insPos;
            break;
          }
        }
      }
    }
    if (result != null)
    {
      setValue(result.toString());
    }
  }

  protected abstract TextView newInstance(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent, CharSequence text);

  /**
   * index must lie within 0 to the value length, and the parent must be a LineView.
   */
  public ContentView split(FormatterEventListener eventListener, FontMetricsManager fontManager, int index)
    throws MissingFontException
  {
    String split = mValue.substring(0, index);
    setValue(mValue.substring(index));
    LineView line = (LineView) getParent();
    TextView add = newInstance(line, getSpanItemId(), getToken(), isFormatterBasedContent(), split);
    add.setDirection(getDirection());
    add.setElementId(getElementId());
    Font font = ViewPropertiesHandler.getFont(this);
    if (font != null)
    {
      int width = 0;
      int fontSize = font.getSize();
      FontMetrics fontMetrics = fontManager.getFontMetrics(font);
      UnitValue wordSpacing = ViewPropertiesHandler.getWordSpacing(this);
      // The head's width is the sum of its character widths, with word spacing used for spaces
      // when set. Example: "ab cd" cut at 3, with a and b 500 wide and word spacing 300, gives a
      // head 1300 wide, and this view shrinks by 1300 and moves right by 1300.
      for (int i = 0; i < index; i++)
      {
        char c = split.charAt(i);
        if ((c == ' ') && (wordSpacing != null))
        {
          width += wordSpacing.getMpt();
        }
        else
        {
          width += fontMetrics.getCharWidth(c, fontSize);
        }
      }
      Point position = getPosition();
      Point size = getSize();
      add.setPosition(position);
      add.setSize(Point.valueOf(width, size.getY()));
      setSize(Point.valueOf(size.getX() - width, size.getY()));
      setPosition(Point.valueOf(position.getX() + width, position.getY()));
      // Properties are copied only when a font was found; without one, the head also gets no
      // position or size.
      Iterator<Property> it = getPropertyNames();
      while (it.hasNext())
      {
        Property next = it.next();
        add.setProperty(next, getProperty(next));
      }
    }
    // Inserting at this view's current index places the head before it.
    line.addChild(line.getChildIndex(this), add);
    // finishSplit runs after the insertion and may change the index given to the listener, as
    // SpanView does for invisible characters.
    index = finishSplit(add, index);
    if (eventListener != null)
    {
      eventListener.spanContentViewSplit(this, add, index);
    }
    return add;
  }

  protected int finishSplit(ContentView added, int index)
  {
    return index;
  }

  protected String toString(String indent)
  {
    StringBuilder result = new StringBuilder();

    result.append(indent).append("<").append(this.getClass().getSimpleName()).append(">\n");
    result.append(indent).append("\t\"").append(this.getValue(false)).append("\"");

    return result.toString();
  }
}
