/*
 * Turns the items of one span into line-format commands. load first has the positions container
 * compute where formatting resumes. If content is available, it walks the items from that index
 * and asks provideSpanItemLoader for a loader per item; an explicit text direction wraps the run
 * in opening and closing bidi brace commands. A words loader is reused across consecutive plain
 * items until it reports CHANGE_LOADER, and each new loader continues from the previous loader's
 * span context. The last loader's position becomes the returned state.
 */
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
 * Loads the items of a span.
 * Responsible for item loading filters, item positions calculation and loader decisions.
 *
 */
public class SpanItemsLoader extends AbstractCommandsLoader {

    public SpanItemsLoader(final LoaderDependencies dependencies) {
        super(dependencies);
    }

    public LoaderState load(final SpanItemsContext spanContext) throws CommandLoadException {
        final SpanPositionsContainer positions = spanContext.getPositions();
        final ItemList<SpanItem> spanItems = spanContext.getItems();

        // Positions are computed first. The content check, the start index and the in-item
        // formatting position used below are all read from this same container afterwards.
        positions.calculatePositions(spanItems, spanContext.getLanguage(), spanContext.getCurrentInstance());

        LineFormatPosition resultPosition = null;
        if (positions.isContentAvailable()) {
            SpanItemLoader spanItemLoader = null;

            final TextDirection direction = spanContext.getSpan().getStyle().getDirection();
            // Only an explicit direction is bracketed: null or AUTO emits no brace command at
            // either end, and the closing brace is added only when the opening one was.
            final boolean bidiBracket = direction != null && direction != TextDirection.AUTO;
            if (bidiBracket) {
                mDependencies.getCommandsTarget().add(
                    CommandFactory.createBidiBraceCommand(direction, true, spanContext, -1));
            }

            // Starts at the container's item index rather than zero, so items before that index
            // are not loaded again.
            for (int itemIndex = positions.getSpanItemIndex(); itemIndex < spanItems.size(); itemIndex++) {
                final SpanItem spanItem = spanItems.get(itemIndex);

                if (isIgnorable(spanItem)) {
                    continue;
                }

                // The command count before loading lets checkEmptySpan tell whether this item
                // produced any command at all.
                final int initialCommandsSize = size();
                spanItemLoader = provideSpanItemLoader(spanItem, spanItemLoader, spanContext, positions);
                spanItemLoader.load(spanItem);
                // Reset after every item, so only the first loaded item can start at a non-zero
                // offset inside itself; all later items start at their beginning.
                positions.setSpanItemFormattingPosition(0);

                checkEmptySpan(initialCommandsSize, spanItemLoader, spanItem);

                // Overwritten on each loaded item, so the last item's position wins; ignored items
                // leave it unchanged.
                resultPosition = spanItemLoader.getPosition();
            }

            if (bidiBracket) {
                mDependencies.getCommandsTarget().add(
                    CommandFactory.createBidiBraceCommand(direction, false, spanContext, -1));
            }
        }

        // Still null when no content was available or every item was ignored; the span then
        // reports the position it was started with.
        if (resultPosition == null) {
            resultPosition = spanContext.getFormatPosition();
        }

        // The state is CURRENT_ITEM_FINISHED on every path, including an empty span.
        return LoaderStateFactory.createSpanLoadingState(resultPosition, LoadingState.CURRENT_ITEM_FINISHED);
    }

    // Can be overwritten by subclasses.
    protected boolean isIgnorable(final SpanItem spanItem) {
        // Default keeps every item, so all items from the start index are loaded.
        return false;
    }

    /**
     * Check order matters. Markers, marker refs needing deferral, note refs, inline images and
     * inline fields each get a fresh loader. Anything else, including marker refs judged
     * non-deferred, falls through to the words path, where the previous loader is reused unless it
     * is null or asked for CHANGE_LOADER.
     */
    protected SpanItemLoader provideSpanItemLoader(final SpanItem spanItem, final SpanItemLoader lastLoader,
               final SpanItemsContext initialSpanContext, final SpanPositionsContainer positions) {
        if (spanItem instanceof Marker) {
            final Marker marker = (Marker) spanItem;
            // A null rendered flag counts as rendered.
            final boolean isRenderingActive = Utils.booleanValue(marker.isRendered(), true);
            final int markerStartPosition = initialSpanContext.getMarkerPosition(marker);
            return new MarkerLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext),
                   isRenderingActive, markerStartPosition);
        }

        if (spanItem instanceof AbstractMarkerRef && needsDeferredFormatting((AbstractMarkerRef) spanItem, initialSpanContext)) {
            return new MarkerRefLoader(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions,
                (AbstractMarkerRef) spanItem);
        }

        if (spanItem instanceof NoteRef) {
            return new NotesLoader(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions);
        }

        if (spanItem instanceof InlineImage) {
            return new InlineImageLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext));
        }

        if (spanItem instanceof AbstractInlineField) {
            return new InlineFieldLoader(mDependencies, getSpanContext(lastLoader, initialSpanContext));
        }

        // MarkerRefLoader and NotesLoader always report CHANGE_LOADER, so a plain item after a ref
        // or note gets a new WordsLoader instead of being appended to that loader.
        if (lastLoader == null || LoadingState.CHANGE_LOADER.equals(lastLoader.getLoadingState())) {
            return new WordsLoader<>(mDependencies, createLoaderContext(lastLoader, initialSpanContext), positions);
        }

        return lastLoader;
    }

    /**
     * Returns true for any ref that is not a MarkerRef, has a scope other than LOOP, produces a
     * hyperlink or uses the SCRIPT operation. For a loop-scoped plain MarkerRef it inspects the
     * preresolved markers: none gives false, two or more give true, and exactly one gives true if
     * its items hold a marker ref or note ref. Example: one preresolved marker holding only text
     * gives false, and that ref is loaded as ordinary words.
     */
    private boolean needsDeferredFormatting(final AbstractMarkerRef ref, final SpanItemsContext spanContext) {
        if (!(ref instanceof MarkerRef) || ref.getScope() != MarkerScope.LOOP || ref.isProduceHyperlink() ||
            ref.getOperation().equals(MarkerOperation.SCRIPT)) {
            return true;
        }

        final List<MarkerInfo> content = ref.getPreresolvedMarkers(spanContext.getCurrentInstance());
        // The empty case returns false without calling updateStringValue, unlike the single-marker
        // case below.
        if (Utils.isEmpty(content)) {
            return false;
        }
        if (content.size() != 1) {
            return true;
        }

        for (final SpanItem item : content.get(0).getItems()) {
            if (item instanceof AbstractMarkerRef) {
                return true;
            }
            if (item instanceof NoteRef) {
                return true;
            }
        }

        // Side effect of the check. The ref's string value is refreshed here for the current
        // instance before it goes down the words path.
        ref.updateStringValue(null, spanContext.getCurrentInstance());
        return false;
    }

    private WordsLoaderContext createLoaderContext(final SpanItemLoader lastLoader,
                                                   final SpanOffsetContext initialSpanContext) {
        return new WordsLoaderContext(getSpanContext(lastLoader, initialSpanContext));
    }

    /**
     * Chains contexts: each new loader starts from where the previous loader's span context ended,
     * not from the span's initial context.
     */
    private SpanOffsetContext getSpanContext(final SpanItemLoader lastLoader,
                                             final SpanOffsetContext initialSpanContext) {
        return lastLoader != null ? lastLoader.getSpanContext() : initialSpanContext;
    }

    /**
     * If loading the item added no command, an empty text command is added at the loader's current
     * span offset, so every loaded item leaves at least one command carrying its span item id. The
     * Data argument is passed only when the item is a Data instance, otherwise null.
     */
    private void checkEmptySpan(final int initialCommandsSize, final SpanItemLoader spanItemLoader, final SpanItem spanItem) {
        if (size() == initialCommandsSize) {
            final WordCommandContext context = CommandFactory.createCommandContextFrom("",
                spanItemLoader.getSpanContext().getSpanOffset(), spanItemLoader.getSpanContext());
            // With case correction active, the empty command's span context is flagged as a
            // candidate, like other text.
            if (mDependencies.getCaseCorrectionManager().hasCaseCorrection()) {
                context.getSpanContext().setCaseCorrectionCandidate(true);
            }
            add(CommandFactory.createTextCommand(context, false,
                spanItem instanceof Data ? (Data) spanItem : null, spanItem.getSpanItemId()));
        }
    }

}
