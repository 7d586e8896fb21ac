/*
 * Command context bound to a plain span offset context, pairing it with caller-supplied spacing
 * operators.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class OffsetCommandContext extends AbstractCommandContext<SpanOffsetContext>
{

    /**
     * Typed as SpanOffsetContext, so the field and image subclasses reuse it unchanged.
     */
    private final SpanOffsetContext mSpanContext;

    public OffsetCommandContext(SpanOffsetContext spanContext, HorizontalSpacingOperators spacingOperators)
    {
        super(spacingOperators);
        mSpanContext = spanContext;
    }

    public SpanOffsetContext getSpanContext()
    {
        return mSpanContext;
    }

}
