/*
 * Offset context for an inline field that also keeps the field's image dimension handler.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class InlineFieldCommandContext extends OffsetCommandContext
{

    private final AbstractInlineField mField;
    private final ImageDimensionHandler mDimensions;

    public InlineFieldCommandContext(SpanOffsetContext spanContext, ImageDimensionHandler dimensions, AbstractInlineField field)
    {
        // Spacing operators are built here, before the fields are set, from the span's font
        // metrics and the image box width, read once from the dimensions handler.
        super(spanContext, CommandFactory.createPredefinedSpacingOperators(spanContext.getFontMetrics(), dimensions.getImageBoxWidth(true, true)));
        mField = field;
        mDimensions = dimensions;
    }

    public AbstractInlineField getField()
    {
        return mField;
    }

    public ImageDimensionHandler getDimensions()
    {
        return mDimensions;
    }

}
