/*
 * Exposes a span's measured box as ContentAware. The style comes from the span, the size and width
 * come from its dimensions, and the top-left corner is moved outward by the span's border and
 * padding. The parent is a line adapter built for the span's formatter line.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.dimension.DimensionAware;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class SpanContentAware implements ContentAware {
  private final Span mSpan;
  private final DimensionAware mSpanDimensions;
  private final PartialFormatterLine mLineFormatter;
  private final StyleDimensionHandler mElementHandler;

  public SpanContentAware(Span span, DimensionAware spanDimensions, PartialFormatterLine lineFormatter) {
    mSpan = span;
    mSpanDimensions = spanDimensions;
    mLineFormatter = lineFormatter;

    // The handler is built once, from the span's style at construction time.
    mElementHandler = new StyleDimensionHandler<>(mSpan.getStyle());
  }

  @Override
  public Style getContentStyle() {
    return mSpan.getStyle();
  }

  @Override
  public Point getTopLeft() {
    // Subtracts the handler's horizontal border-and-padding value, so a left of 5000 with a value
    // of 1000 gives an x of 4000.
    int xPos = mSpanDimensions.getLeft() - mElementHandler.getHorizontalBorderPadding(false);
    int yPos = mSpanDimensions.getTop() - mElementHandler.getVerticalBorderPadding(false);
    return Point.valueOf(xPos, yPos);
  }

  @Override
  public int getContentSize() {
    return mSpanDimensions.getHeight();
  }

  @Override
  public int getContentWidth() {
    return mSpanDimensions.getWidth();
  }

  @Override
  public ContentAware getParent() {
    // Each call creates a new adapter instance.
    return new LineContentAwareAdapter(mLineFormatter);
  }
}
