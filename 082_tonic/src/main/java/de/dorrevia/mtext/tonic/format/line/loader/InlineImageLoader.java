/*
 * Fetches an inline image's metadata through the image manager for the current part instance and
 * the thread's language. If a resolved-URI context is registered, it records the image's absolute
 * URI there. It then adds an InlineImageCommand built from the metadata and the formatter's
 * formatting details. Like the inline field loader, it moves one span offset further and reports
 * CHANGE_LOADER.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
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

public class InlineImageLoader extends SpanItemLoader<InlineImage> {
    private final SpanOffsetContext mSpanContext;

    /**
     * Replaced only after a command has been added; getSpanContext builds from this value.
     */
    private LineFormatPosition mPosition;

    InlineImageLoader(final LoaderDependencies dependencies, final SpanOffsetContext spanContext) {
        super(dependencies);
        mSpanContext = spanContext;
        mPosition = mSpanContext.getFormatPosition();
    }

    @Override
    public void load(final InlineImage input) throws CommandLoadException {
        this.mSpanItem = input;  // XXX load() does not support other objects than span items

        // We can't use an inline image span item, but need the image meta data instead.
        final ImageMetadata metadata;
        // On ResourceLoaderException the error goes to ElementException's global handler and load
        // returns early. No command is added and the position is not moved, so the image takes up
        // no offset.
        try {
            metadata = loadImageMetadata(mSpanItem);

            // Register image data for later URI replacement.
            final ResolvedUriProviderContext uriContext =
                    ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
            // The registry may hold no such context; then registration is skipped, but the command
            // is still created.
            if (uriContext != null) {
                uriContext.addResolvedName(metadata.getAbsoluteURI(), input);
            }
        }
        catch (final ResourceLoaderException e) {
            ElementException.globalHandler(new ElementException(mSpanItem, e.getMessage(), e));
            return;
        }

        final FormattingDetails formattingDetails = mDependencies.getFormatter().getFormattingDetails();

        // Built from getSpanContext before the increment, so the command sits at the image's own
        // offset.
        final InlineImageCommand imageCommand = CommandFactory.createInlineImageCommand(
            getSpanContext(), mSpanItem, metadata, getLineContext(), formattingDetails);
        add(imageCommand);

        // At least, descendant processing would occur by calling the loader again.
        updatePositionWithOffsetIncrement();
    }

    private ImageMetadata loadImageMetadata(final InlineImage input) throws ResourceLoaderException {
        final AbstractPartInstance instance = getCurrentInstance();
        final Language language = LanguageContext.get();

        // Precondition: the image must be ResourceKey.ResourceKeyAware, as the cast requires. The
        // language comes from LanguageContext for the current thread.
        return mDependencies.getImageManager().metadataLoad((ResourceKey.ResourceKeyAware)input, instance, language);
    }

    @Override
    public LineFormatPosition getPosition() {
        return mPosition;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        return new SpanOffsetContext(getPosition(), mSpanContext.getFontMetrics());
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CHANGE_LOADER;
    }

    private void updatePositionWithOffsetIncrement() {
        final LineFormatPosition old = getPosition();
        // Example: span offset 7 becomes 8; the rest of the position comes from old.
        final int newOffset  = old.getSpanOffset() + 1;
        mPosition = new LineFormatPosition(newOffset, old);
    }
}
