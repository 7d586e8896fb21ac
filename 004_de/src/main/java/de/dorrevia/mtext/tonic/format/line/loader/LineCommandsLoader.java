/*
 * Fills the command list for one line by running up to three kinds of loaders: note inline,
 * numbering and span items. load repeats a loop that builds a LoaderState from the line context
 * flags and the initial position, then runs the loader that state names. The loop continues while
 * the resulting loading state is CONTINUE or CHANGE_LOADER. Each sub-loader gets a
 * SpanOffsetContext pairing a position with the font metrics given to the constructor. Resource
 * and font failures during numbering are rethrown as CommandLoadException.
 */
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
 * Loader for a (single) line.
 * In case of failures a {@link CommandLoadException} or
 * a runtime exception must be thrown.
 *
 */
public class LineCommandsLoader extends AbstractCommandsLoader {
    /**
     * Shared by every SpanOffsetContext this loader builds and by the numbering input.
     */
    private final FontMetricsContainer mFontMetrics;
    private final SpanItemsLoader mSpanLoader;
    private final NumberingCommandsLoader mNumberingLoader;
    private final NoteInlineCommandLoader mNoteInlineLoader;

    /**
     * Constructor
     *
     * @param dependencies the dependencies used by this loader
     * @param fontMetrics the FontMetricsContainer for the current {@link SpanItem}
     */
    public LineCommandsLoader(final LoaderDependencies dependencies,
                              final FontMetricsContainer fontMetrics) {
        super(dependencies);
        mFontMetrics = fontMetrics;
        // The three sub-loaders are created once and reused for every pass of the load loop.
        mSpanLoader = new SpanItemsLoader(dependencies);
        mNumberingLoader = new NumberingCommandsLoader(dependencies);
        mNoteInlineLoader = new NoteInlineCommandLoader(dependencies);
    }

    /**
     * Load a line; the loading order is note inline command then numbering command then span, in this order.
     *
     * @param initialFormatPosition the initial {@link LineFormatPosition},
     *                              which indicates the start of the line (text)
     *                              to be converted to a {@link LineCommand} list
     *
     * @return the loading state after the load operation has be completed
     *
     * @throws CommandLoadException if something fails in relation to a command
     */
    public LoaderState load(final LineFormatPosition initialFormatPosition) throws CommandLoadException
    {
        LoaderState partialLoadingState;
        do {

            // The state is rebuilt from initialFormatPosition on every pass, not from the previous
            // pass's next position.
            partialLoadingState = getInitialLoadingState(getLineContext().isNoteInlineProcessingDesired(),
                                                         getLineContext().isNumberingProcessingDesired(),
                                                         initialFormatPosition);
            switch (partialLoadingState.getNextLoader()) {
                case NUMBERING:
                    try {
                        // This branch does not reassign partialLoadingState, so the loop test
                        // reads the state object that was passed in, as the numbering loader left
                        // it.
                        loadNumbering(partialLoadingState, initialFormatPosition.getSpan());
                    } catch (ResourceLoaderException | MissingFontException e) {
                        // Both checked exceptions are wrapped with a void command tagged
                        // Numbering, keeping the message and the cause.
                        throw new CommandLoadException(new CommandException.VoidCommand("Numbering"), e.getMessage(), e);
                    }
                    break;
                case NOTE_INLINE:
                    loadNoteInlineCommand(partialLoadingState);
                    break;
                case SPAN:
                default:
                    // Only the span branch replaces the state, using the one the span items loader
                    // returns.
                    partialLoadingState = loadSpan(partialLoadingState);
                    break;
            }
        } while (shouldContinue(partialLoadingState.getLoadingState()));
        return partialLoadingState;
    }


    private void loadNumbering(final LoaderState loaderState,
                               final Span spanForNumberingText) throws ResourceLoaderException, MissingFontException
    {
        final LineFormatterContext lineContext = getLineContext();
        final NumberingLoaderInput numberingLoaderInput =
                new NumberingLoaderInput(loaderState, lineContext.getNumberingLevel(), lineContext.getFontManager(), mFontMetrics, spanForNumberingText);
        mNumberingLoader.load(numberingLoaderInput);
    }

    private void loadNoteInlineCommand(final LoaderState loaderState) throws CommandLoadException
    {
        final SpanOffsetContext spanContext = createCurrentSpanOffsetContext(loaderState.getNextPosition());
        mNoteInlineLoader.load(getLineContext().getNoteId(), spanContext);
        // Once the note command is loaded, the state's next loader is cleared with null.
        loaderState.changeLoader(null);
    }

    private LoaderState loadSpan(final LoaderState partialLoadingState) throws CommandLoadException {
        final LineFormatPosition nextPosition = partialLoadingState.getNextPosition();
        final SpanOffsetContext spanContext = createCurrentSpanOffsetContext(nextPosition);

        final Span span = nextPosition.getSpan();
        // The span offset of the position tells the span items loader where inside the span to
        // resume.
        final SpanItemsContext spanItemsContext = new SpanItemsContext(spanContext, span.getItems(), nextPosition.getSpanOffset());

        // The span is registered with the case correction manager before its items are loaded.
        mDependencies.getCaseCorrectionManager().registerSpan(span);
        return mSpanLoader.load(spanItemsContext);
    }

    private SpanOffsetContext createCurrentSpanOffsetContext(final LineFormatPosition nextPosition) {
        return new SpanOffsetContext(nextPosition, mFontMetrics);
    }

    protected boolean shouldContinue(final LoadingState loadingState)
    {
        boolean continueProcessing = false;
        // CONTINUE and CHANGE_LOADER keep the loop running; every other loading state ends it and
        // is returned to the caller.
        switch (loadingState) {
            case CONTINUE:
            case CHANGE_LOADER:
                continueProcessing = true;
                break;
            default:
                continueProcessing = false;
        }
        return continueProcessing;
    }


    protected LoaderState getInitialLoadingState(final boolean isNoteInlineProcessingDesired,
                                                 final boolean isNumberingProcessingDesired,
                                                 final LineFormatPosition initialPosition) {
        final LoaderState loaderState;
        // Note inline wins over numbering, and numbering is chosen only at span offset 0, so a
        // line that resumes at offset 7 goes straight to span loading.
        if (isNoteInlineProcessingDesired) {
            loaderState = LoaderStateFactory.createNoteInlineLoadingState(initialPosition);
        } else if (isNumberingProcessingDesired && initialPosition.getSpanOffset() == 0) {
            loaderState = LoaderStateFactory.createNumberingLoadingState(initialPosition);
        } else {
            loaderState = LoaderStateFactory.createSpanLoadingState(initialPosition);
        }
        return loaderState;
    }
}
