/*
 * Base for expression info whose owner is a span item, with the containing Span set separately
 * through setSpanItem instead of the constructor.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Span;

public abstract class ExpressionSpanItemInfo<T>
    extends ExpressionInfo<T>
{

    /**
     * Null until setSpanItem is called.
     */
    private Span mSpan;

    public ExpressionSpanItemInfo(T spanItem, ExpressionType expressionType)
    {
        super(spanItem, expressionType);
    }

    public Span getSpan()
    {
        return mSpan;
    }

    public void setSpanItem(Span span)
    {
        mSpan = span;
    }
}
