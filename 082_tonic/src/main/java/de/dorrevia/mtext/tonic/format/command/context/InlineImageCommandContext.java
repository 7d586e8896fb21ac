/*
 * Offset context for an inline image that also keeps the image's base folder and its dimension
 * handler.
 */
package de.dorrevia.mtext.tonic.format.command.context;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.dimension.ImageDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class InlineImageCommandContext extends OffsetCommandContext
{

    private final InlineImage mImage;
    private final FolderName mImageBase;
    private final ImageDimensionHandler mDimensions;

    public InlineImageCommandContext(SpanOffsetContext spanContext, InlineImage image, FolderName imageBase, ImageDimensionHandler dimensions)
    {
        // The spacing operators come from the span's font metrics and the image box width, read
        // once in this super call because it must come first.
        super(spanContext, CommandFactory.createPredefinedSpacingOperators(spanContext.getFontMetrics(), dimensions.getImageBoxWidth(true, true)));
        mImage = image;
        mImageBase = imageBase;
        mDimensions = dimensions;
    }

    public InlineImage getImage()
    {
        return mImage;
    }

    /**
     * Returns the folder given as imageBase.
     */
    public FolderName getBase()
    {
        return mImageBase;
    }

    public ImageDimensionHandler getDimensions()
    {
        return mDimensions;
    }

}
