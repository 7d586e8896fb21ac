/*
 * Turns one InlineImage span item into an InlineImageCommand and then moves the line position one
 * offset past the image. load fetches the image metadata through the image manager for the current
 * part instance and language. If the registry holds a ResolvedUriProviderContext, it records the
 * resolved absolute URI there. It then builds the command from a span context at the pre-image
 * position. The updated position is what getPosition and getSpanContext report afterwards, and the
 * loader always asks to change loader once done.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.InlineImageCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Command loader for {@link InlineImage} items.
 *
 */
public class InlineImageLoader extends SpanItemLoader<InlineImage> {
    private final SpanOffsetContext mSpanContext;
    private LineFormatPosition mPosition;

    InlineImageLoader(final LoaderDependencies dependencies,
                      final SpanOffsetContext spanContext) {
        super(dependencies);
        mSpanContext = spanContext;

        // Starts at the caller's position; load replaces it with a new LineFormatPosition.
        mPosition = spanContext.getFormatPosition();
    }

    @Override
    public void load(final InlineImage spanItem) throws CommandLoadException
    {
        mSpanItem = spanItem;

        final ImageMetadata imageMetadata;
        try {
            imageMetadata = loadImageMetadata(mSpanItem);

            final ResolvedUriProviderContext resolvedUriContext = ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
            if (resolvedUriContext != null) {
                resolvedUriContext.addResolvedName(imageMetadata.getAbsoluteURI(), spanItem);
            }
        } catch (ResourceLoaderException e) {
            // A failed metadata load is reported to the global element handler and load returns
            // early, so no command is added and the position does not advance.
            ElementException.globalHandler(new ElementException((AbstractElement) mSpanItem, e.getMessage(), e));
            return;
        }

        final FormattingDetails formattingDetails = mDependencies.getFormatter().getFormattingDetails();
        // getSpanContext is evaluated before the position update below, so the command carries the
        // offset at which the image starts.
        final InlineImageCommand inlineImageCommand = CommandFactory.createInlineImageCommand(getSpanContext(),
                                                                                             mSpanItem,
                                                                                             imageMetadata,
                                                                                             getLineContext(),
                                                                                             formattingDetails);
        add(inlineImageCommand);

        updatePositionWithOffsetIncrement();
    }

    private ImageMetadata loadImageMetadata(final InlineImage spanItem) throws ResourceLoaderException
    {
        final AbstractPartInstance currentInstance = getCurrentInstance();
        final Language language = LanguageContext.get();
        return mDependencies.getImageManager().metadataLoad(spanItem, currentInstance, language);
    }

    @Override
    public LineFormatPosition getPosition() {
        return mPosition;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        // A new context is built on each call from the current position and the font metrics of
        // the construction-time context.
        return new SpanOffsetContext(getPosition(), mSpanContext.getFontMetrics());
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CHANGE_LOADER;
    }

    private void updatePositionWithOffsetIncrement() {
        final LineFormatPosition old = getPosition();
        // The image occupies one offset unit, so an offset of 4 becomes 5.
        final int newOffset = old.getSpanOffset() + 1;
        mPosition = new LineFormatPosition(newOffset, old);
    }

}
