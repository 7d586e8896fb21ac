package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInfo;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderStateFactory;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.format.line.loader.words.MarkerRefLoader;
import de.dorrevia.mtext.tonic.format.line.loader.words.NotesLoader;
import de.dorrevia.mtext.tonic.format.line.loader.words.WordsLoader;
import de.dorrevia.mtext.tonic.format.line.loader.words.WordsLoaderContext;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

/**
 * Loader implementation which resolves the content of a span and delegates the
 * commands to add to the command target to the {@link SpanItemLoader span item loaders}.
 * At first the content of the span is resolved into {@link SpanPositionsContainer}, which
 * extract the relevant content parts of the span considering the resolved contents of
 * the loader contexts (.e.g. the markers).
 */
public class SpanItemsLoader extends AbstractCommandsLoader {
    /**
     * Initializes the items loader.
     * @param dependencies Loader dependencies providing the command target and information objects.
     */
    public SpanItemsLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    /**
     * Resolves the content of the span and loads the commands.
     *
     * @param spanContext Contextual information about the current position and the span
     * @return Resulting loading state
     * @throws CommandLoadException Thrown if the resolving of the markers or loading of the commands failed
     */
    public LoaderState load(SpanItemsContext spanContext) throws CommandLoadException {
        // The container is filled by calculatePositions below; isContentAvailable and
        // getSpanItemIndex only give meaningful values after that call.
        SpanPositionsContainer positions = spanContext.getPositions();
        ItemList<SpanItem> spanItems = spanContext.getItems();

        // This must run before the content check and the loop, which both read the positions it
        // computes for the span language and part instance.
        positions.calculatePositions(spanItems, spanContext.getLanguage(), spanContext.getCurrentInstance());

        LineFormatPosition resultPosition = null;
        if (positions.isContentAvailable()) {
            SpanItemLoader spanItemLoader = null;
            // A null direction or AUTO adds no bidi brackets; any explicit direction encloses all
            // item commands of this span.
            TextDirection direction = spanContext.getSpan().getStyle().getDirection();
            boolean bidiBracket = direction != null && direction != TextDirection.AUTO;

            // The opening brace goes in before any item command and the closing one after the
            // loop, both under the same flag, so they always come as a pair.
            if (bidiBracket) {
                mDependencies.getCommandsTarget().add(CommandFactory.createBidiBraceCommand(direction, true, spanContext, -1));
            }

            // The loop starts at the stored span item index, not at 0, so items before it are
            // skipped.
            for (int itemIndex = positions.getSpanItemIndex(); itemIndex < spanItems.size(); itemIndex++) {
                SpanItem spanItem = spanItems.get(itemIndex);
                if (!isIgnorable(spanItem)) {
                    // This records the target size so checkEmptySpan can tell whether this item
                    // added any command.
                    int initialCommandsSize = size();
                    // The previous loader is passed in so plain word items can share one loader
                    // and new loaders continue from its span context.
                    spanItemLoader = provideSpanItemLoader(spanItem, spanItemLoader, spanContext, positions);
                    spanItemLoader.load(spanItem);
                    // Only the first loaded item continues from the stored formatting position;
                    // clearing it here makes every later item start at offset 0.
                    positions.setSpanItemFormattingPosition(0);

                    checkEmptySpan(initialCommandsSize, spanItemLoader, spanItem);
                    // The result is the position after the last non-ignorable item. It stays null
                    // when no content is available or every item is ignored.
                    resultPosition = spanItemLoader.getPosition();
                }
            }

            if (bidiBracket) {
                mDependencies.getCommandsTarget().add(CommandFactory.createBidiBraceCommand(direction, false, spanContext, -1));
            }
        }
        // Without any loaded item, the state reports the unchanged input position.
        if (resultPosition == null) {
            resultPosition = spanContext.getFormatPosition();
        }

        // Every return reports CURRENT_ITEM_FINISHED, whether or not anything was loaded.
        return LoaderStateFactory.createSpanLoadingState(resultPosition, LoadingState.CURRENT_ITEM_FINISHED);
    }

    /**
     * Sub classes may overwrite this method, in order to choose which span items are not relevant for this loader.
     *
     * @param spanItem Span item to check
     * @return Boolean flag, if the span item is ignored
     */
    protected boolean isIgnorable(SpanItem spanItem) {
        return false;
    }

    /**
     * Provides the span item loader for the current span item. Markers, deferred marker references,
     * note references, inline images and fields get their own loaders. Other items reuse the last
     * loader unless it requests a loader change, in which case a new words loader is created.
     *
     * @param spanItem Current span item to load
     * @param lastLoader Information object with information about the last loader, if not yet available this is <tt>null</tt>
     * @param initialSpanContext Context object with information about the current positions and span
     * @param positions Container with information about the content of the span
     * @return Provided loader (either the input loader or a newly created loader)
     */
    protected SpanItemLoader provideSpanItemLoader(SpanItem spanItem, SpanItemLoader lastLoader, SpanItemsContext initialSpanContext, SpanPositionsContainer positions) {
        // Branch order matters. A marker reference that is formatted directly falls through to the
        // later checks and is loaded as words.
        if (spanItem instanceof Marker) {
            Marker marker = (Marker) spanItem;
            boolean isRenderingActive = Utils.booleanValue(marker.isRendered(), true);
            int markerStartPosition = initialSpanContext.getMarkerPosition(marker);
            return new MarkerLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext), isRenderingActive, markerStartPosition);
        } else if (spanItem instanceof AbstractMarkerRef && needsDeferredFormatting((AbstractMarkerRef) spanItem, initialSpanContext)) {
            return new MarkerRefLoader(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions, (AbstractMarkerRef) spanItem);
        } else if (spanItem instanceof NoteRef) {
            return new NotesLoader(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions);
        } else if (spanItem instanceof InlineImage) {
            return new InlineImageLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext));
        } else if (spanItem instanceof AbstractInlineField) {
            return new InlineFieldLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext));
        } else if (lastLoader == null || LoadingState.CHANGE_LOADER.equals(lastLoader.getLoadingState())) {
            return new WordsLoader<>(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions);
        } else {
            return lastLoader;
        }
    }

    /**
     * Check if the marker typ really needs the deferred text load.
     *
     * @param ref The marker ref to check
     * @param spanContext The span context containig information about part copies and scripts
     * @return Boolean flag, if deferred processing ist needed (true) or if it can be directly formatted
     */
    private boolean needsDeferredFormatting(AbstractMarkerRef ref, SpanItemsContext spanContext) {
        // Only a loop-scoped MarkerRef that makes no hyperlink and is not a script can be
        // formatted directly; every other reference is deferred.
        if (ref instanceof MarkerRef && ref.getScope() == MarkerScope.LOOP && !ref.isProduceHyperlink() && !ref.getOperation().equals(MarkerOperation.SCRIPT)) {
            List<MarkerInfo> content = ref.getPreresolvedMarkers(spanContext.getCurrentInstance());
            if (Utils.isEmpty(content)) {
                // No preresolved content
                return false;
            } else if (content.size() != 1) {
                // More than one preresolved marker
                return true;
            }

            ItemList<SpanItem> items = content.get(0).getItems();
            for (SpanItem item : items) {
                if (item instanceof AbstractMarkerRef) {
                    return true;
                } else if (item instanceof NoteRef) {
                    return true;
                }
            }

            // Single content without nested marker or note references: reset string value and format directly
            ref.updateStringValue(null, spanContext.getCurrentInstance());
            return false;
        } else {
            return true;
        }
    }

    private WordsLoaderContext createLoaderContext(SpanItemLoader lastLoader, SpanOffsetContext initialSpanContext) {
        return new WordsLoaderContext(getSpanContext(lastLoader, initialSpanContext));
    }

    /**
     * The first loader of a span uses the initial context; later loaders carry on from the context
     * of the previous loader.
     */
    private SpanOffsetContext getSpanContext(SpanItemLoader lastLoader, SpanOffsetContext initialSpanContext) {
        return lastLoader != null ? lastLoader.getSpanContext() : initialSpanContext;
    }

    /**
     * If an item added no command, an empty text command is added in its place, keeping the item's
     * id and Data.
     */
    private void checkEmptySpan(int initialCommandsSize, SpanItemLoader spanItemLoader, SpanItem spanItem) {
        if (size() == initialCommandsSize) {
            WordCommandContext context = CommandFactory.createCommandContextFrom("", spanItemLoader.getSpanContext().getSpanOffset(), spanItemLoader.getSpanContext());
            // The empty command is flagged as a case correction candidate only when the manager
            // has a case correction.
            if (mDependencies.getCaseCorrectionManager().hasCaseCorrection()) {
                context.getSpanContext().setCaseCorrectionCandidate(true);
            }

            add(CommandFactory.createTextCommand(context, false, spanItem instanceof Data ? (Data) spanItem : null, spanItem.getSpanItemId()));
        }
    }
}
