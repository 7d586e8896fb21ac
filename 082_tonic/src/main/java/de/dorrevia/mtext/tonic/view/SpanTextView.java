/*
 * A span view that keeps its own class through splitting: its newInstance override makes
 * TextView.split build the head part as another SpanTextView. Everything else, setPosition
 * included, goes straight to SpanView.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class SpanTextView extends SpanView
{
  public SpanTextView(LineView parent, LineFormatPosition position, boolean isFormatterBasedContent, CharSequence text, int spanItemId)
  {
    super(parent, position, isFormatterBasedContent, text, spanItemId);
  }

  public SpanTextView(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent,
                      CharSequence text)
  {
    super(parent, spanItemId, token, isFormatterBasedContent, text);
  }

  /**
   * Called from TextView.split with the text before the split index; returning this class gives
   * the head the same type as the tail.
   */
  @Override
  protected TextView newInstance(LineView parent, int spanItemId, FormattingToken token, boolean isFormatterBasedContent, CharSequence text)
  {
    return new SpanTextView(parent, spanItemId, token, isFormatterBasedContent, text);
  }

  @Override
  public void setPosition(Point position)
  {
    super.setPosition(position);
  }
}
