/*
 * Presents a formatter line as a ContentAware element that has no content of its own. Its position
 * comes from the line and its parent is the line's paragraph formatter.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class LineContentAwareAdapter implements ContentAware {
  private final PartialFormatterLine mLineFormatter;

  public LineContentAwareAdapter(PartialFormatterLine lineFormatter) {
    mLineFormatter = lineFormatter;
  }

  @Override
  public Point getTopLeft() {
    return mLineFormatter.getTopLeft();
  }

  @Override
  public Style getContentStyle() {
    // no specific style since just a virtual representation of the line
    return SpanStyle.builder().build();
  }

  @Override
  public int getContentSize() {
    // The size and width are zero because the adapter stands only for the line's position, not for
    // measured content.
    return 0;
  }

  @Override
  public int getContentWidth() {
    return 0;
  }

  @Override
  public ContentAware getParent() {
    // Walking up the parent chain from a SpanContentAware goes from the span to this adapter and
    // then to the paragraph formatter.
    return mLineFormatter.getParagraphFormatter();
  }
}
