/*
 * Command context for word content: keeps a SpanWordContext, the kind of context CommandUtil reads
 * a word from, with the given spacing operators.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;

public class WordCommandContext extends AbstractCommandContext<SpanWordContext>
{

    private final SpanWordContext mSpanContext;

    public WordCommandContext(SpanWordContext spanContext, HorizontalSpacingOperators spacingOperators)
    {
        super(spacingOperators);
        mSpanContext = spanContext;
    }

    public SpanWordContext getSpanContext()
    {
        return mSpanContext;
    }

}
