/*
 * Gives a content command the span context it formats and the spacing operators used to size it.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public interface ContentCommandContext<T extends SpanOffsetContext>
{

    public T getSpanContext();

    public HorizontalSpacingOperators getSpacingOperators();

}
