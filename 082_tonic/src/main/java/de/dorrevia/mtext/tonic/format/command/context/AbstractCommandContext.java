/*
 * Base for command contexts that keeps the horizontal spacing operators passed at construction;
 * subclasses supply the span context.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public abstract class AbstractCommandContext<T extends SpanOffsetContext> implements ContentCommandContext<T>
{

    private final HorizontalSpacingOperators mSpacingOperators;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AbstractCommandContext(HorizontalSpacingOperators spacingOperators)
    {
        mSpacingOperators = spacingOperators;
    }

    public HorizontalSpacingOperators getSpacingOperators()
    {
        return mSpacingOperators;
    }

}
