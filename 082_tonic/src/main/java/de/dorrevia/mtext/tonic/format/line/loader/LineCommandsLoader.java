package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderStateFactory;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

/**
 * Provides methods to create line commands.
 */
public class LineCommandsLoader extends AbstractCommandsLoader {

    /**
     * Shared by every span offset context this loader creates.
     */
    private final FontMetricsContainer mFontMetrics;
    private final SpanItemsLoader mSpanLoader;
    private final NumberingCommandsLoader mNumberingLoader;
    private final NoteInlineCommandLoader mNoteInlineLoader;

    /**
     * Create a new instance.
     *
     * @param dependencies the loader dependencies
     * @param fontMetrics the font metrics
     */
    public LineCommandsLoader(final LoaderDependencies dependencies,
                              final FontMetricsContainer fontMetrics) {

        super(dependencies);

        mFontMetrics = fontMetrics;

        // The sub-loaders get the same dependencies, so they append to the same command list as
        // this loader.
        mSpanLoader = new SpanItemsLoader(dependencies);
        mNumberingLoader = new NumberingCommandsLoader(dependencies);
        mNoteInlineLoader = new NoteInlineCommandLoader(dependencies);
    }

    /**
     * Load a line formatter command list.
     * <p>
     * Returns loader state where the context information is adapted to the next
     * position (loading has not been done).
     *
     * @param initialPosition the initial position
     * @return the final loader state
     * @throws CommandLoadException
     */
    public LoaderState load(final LineFormatPosition initialPosition) throws CommandLoadException {
        LoaderState loaderState;

        // Every pass starts again from initialPosition. Between passes, only the line context's
        // note inline and numbering flags can change which loader runs.
        do {
            loaderState = getInitialLoadingState(getLineContext().isNoteInlineProcessingDesired(),
                                                 getLineContext().isNumberingProcessingDesired(),
                                                 initialPosition);
            switch (loaderState.getNextLoader()) {
            // loaderState is not reassigned here, so the loop condition reads the state from
            // getInitialLoadingState as changed by the numbering loader.
            case NUMBERING:
                try {
                    loadNumbering(loaderState, initialPosition.getSpan());
                }
                catch (final ResourceLoaderException | MissingFontException e) {
                    // Resource and font failures are wrapped as a CommandLoadException with a void
                    // Numbering command, so this method throws only that checked exception.
                    throw new CommandLoadException(new CommandException.VoidCommand("Numbering"), e.getMessage(), e);
                }
                break;

            case NOTE_INLINE:
                loadNoteInlineCommand(loaderState);
                break;

            default:
                // Only the span branch replaces loaderState; the span loader may return a
                // different instance.
                loaderState = loadSpan(loaderState);
                break;
            }
        } while (shouldContinue(loaderState.getLoadingState()));

        return loaderState;
    }

    /**
     * Load a numbering command
     * <p>
     * Appends the loaded command to the list of loaded commands.
     *
     * @param loaderState current loader state; updates only context
     * @param spanForNumberingText span that represents the span whose text is
     *            used for numbering; not necessarily equal to loaded span
     */
    private void loadNumbering(final LoaderState loaderState, final Span spanForNumberingText)
            throws ResourceLoaderException, MissingFontException {

        final LineFormatterContext lineContext = getLineContext();
        final NumberingLoaderInput input =
            new NumberingLoaderInput(loaderState,
                lineContext.getNumberingLevel(),
                lineContext.getFontManager(),
                mFontMetrics,
                spanForNumberingText);

        mNumberingLoader.load(input);
    }

    private void loadNoteInlineCommand(final LoaderState loaderState) throws CommandLoadException
    {
        // Context at the state's next position, with this loader's font metrics.
        final SpanOffsetContext nextSpanContext = createCurrentSpanOffsetContext(loaderState.getNextPosition());

        mNoteInlineLoader.load(getLineContext().getNoteId(), nextSpanContext);

        // The loaded position does not correspond to a normal span item.
        loaderState.changeLoader(null);
    }

    /**
     * Load next span commands.
     * <p>
     * The actually loaded loader state instance may be a different one.
     *
     * @return state of loaded span
     */
    private LoaderState loadSpan(final LoaderState partialLoadingState) throws CommandLoadException {

        final LineFormatPosition nextPosition = partialLoadingState.getNextPosition();
        final SpanOffsetContext spanContext = createCurrentSpanOffsetContext(nextPosition);
        final Span span = nextPosition.getSpan();

        // The items offset is the span offset of the next position, so loading resumes inside the
        // span when that offset is above zero.
        final SpanItemsContext spanItemsContext = new SpanItemsContext(spanContext,
                                                                       span.getItems(),
                                                                       nextPosition.getSpanOffset());

        // Called on every span load, including repeated loads that resume in the same span.
        mDependencies.getCaseCorrectionManager().registerSpan(span);

        return mSpanLoader.load(spanItemsContext);
    }

    /**
     * Create a span offset context representing the current span offset.
     */
    private SpanOffsetContext createCurrentSpanOffsetContext(final LineFormatPosition nextPosition) {

        return new SpanOffsetContext(nextPosition, mFontMetrics);
    }

    /**
     * Check if loader should continue processing.
     *
     * @param loadingState the current loading state
     * @return true means loader should continue
     */
    protected boolean shouldContinue(final LoadingState loadingState) {

        // Any other state ends the loop; a null state makes the switch throw a
        // NullPointerException.
        switch (loadingState) {
        case CONTINUE:
        case CHANGE_LOADER:
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns the a loader state representing the initial loading state for
     * the current loops iteration.
     *
     * @param isNoteInlineProcessingDesired true means note inline processing
     *            is desired (active)
     * @param isNumberingProcessingDesired true means numbering processing is
     *            desired (active)
     * @param initialPosition the initial position
     * @return the (initial) load state
     */
    protected LoaderState getInitialLoadingState(final boolean isNoteInlineProcessingDesired,
                                                 final boolean isNumberingProcessingDesired,
                                                 final LineFormatPosition initialPosition) {
        LoaderState loaderState;

        // Note inline processing takes precedence over numbering, and spans are the fallback.
        if (isNoteInlineProcessingDesired) {
            loaderState = LoaderStateFactory.createNoteInlineLoadingState(initialPosition);
        }
        else if (isNumberingProcessingDesired && initialPosition.getSpanOffset() == 0) {
            // Currently, the first number (only) may appear inside the span.
            loaderState = LoaderStateFactory.createNumberingLoadingState(initialPosition);
        }
        else {
            // Also reached when numbering is desired but the position lies inside the span (offset
            // above zero).
            loaderState = LoaderStateFactory.createSpanLoadingState(initialPosition);
        }

        return loaderState;
    }
}
