/*
 * Stands in as the content parent of an inline image in a line. It reports zero size and width, a
 * zero top-left point and an empty span style. Each call to getParent returns a new
 * LineContentAwareAdapter over the line formatter.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class InlineImageParentContentAware implements ContentAware {

	private final PartialFormatterLine mLineFormatter;

	public InlineImageParentContentAware(PartialFormatterLine lineFormatter) {
		mLineFormatter = lineFormatter;
	}

	@Override
	public int getContentSize() {
		return 0;
	}

	@Override
	public Point getTopLeft() {
		return Point.ZERO;
	}

	@Override
	public ContentAware getParent() {
		return new LineContentAwareAdapter(mLineFormatter);
	}

	@Override
	public int getContentWidth() {
		return 0;
	}

	@Override
	public Style getContentStyle() {
		return SpanStyle.builder().build();
	}
}
