/*
 * Bundles the line formatter context with a deferred-formatting flag for command allocation. The
 * hyphenator and the render-formatter-symbols setting are not stored here but read through the
 * line context's formatter configuration on each call, so they always reflect that configuration.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.resource.hyphenation.Hyphenator;

public class CommandAllocationContext
{
    private final LineFormatterContext mLineContext;
    private final boolean mDferredFormatting;

    public CommandAllocationContext( LineFormatterContext lineContext, boolean deferredFormatting )
    {
        mLineContext = lineContext;
        mDferredFormatting = deferredFormatting;
    }

    public LineFormatterContext getLineContext()
    {
        return mLineContext;
    }

    public Hyphenator getHyphenator()
    {
        return mLineContext.getFormatterConfiguration().getHyphenator();
    }

    public boolean isRenderFormatterSymbols()
    {
        return mLineContext.getFormatterConfiguration().isRenderFormatterSymbols();
    }

    public boolean isDferredFormatting()
    {
        return mDferredFormatting;
    }

}
