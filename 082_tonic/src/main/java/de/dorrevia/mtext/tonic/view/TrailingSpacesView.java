/*
 * A SpanTextView built only from a line format position; it inherits newInstance, so splitting it
 * yields a plain SpanTextView head.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;

public class TrailingSpacesView extends SpanTextView
{
  public TrailingSpacesView(LineView parent, LineFormatPosition position, boolean isFormatterBasedContent, CharSequence text, int spanItemId)
  {
    super(parent, position, isFormatterBasedContent, text, spanItemId);
  }
}
