/*
 * Loads one marker span item. When loaded-marker rendering is active, a nested SpanItemsLoader
 * loads the marker's own items into the same shared command list, with brace commands around them
 * in design mode, and the position becomes where that load ended. Otherwise the position jumps
 * past the marker's length. Either way a MarkerCommand is then added last, carrying every
 * MarkerRefCommand appended during this load.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Marker loader.
 *
 * <p>Once used, the spanless context will become invalid (as it shares instance state with loaded markers!).</p>
 */
public class MarkerLoader extends SpanItemLoader<Marker> {
    private final boolean mIsLoadedMarkerRenderingActive;

    /**
     * Its font metrics are reused for every context built here, and the nested load starts from
     * it.
     */
    private SpanOffsetContext mSpanContext;

    private LineFormatPosition mPosition;
    /**
     * Line-relative start of the marker; used both to compute the offset inside the marker's items
     * and as the base for the skip when items are not rendered.
     */
    private int mMarkerStartPosition;


    /**
     * Creates a new instance.
     *
     * @param dependencies the loader dependencies
     * @param spanContext the spanless context
     * @param markerStartPosition the start position of marker inside current line (relative to line text start)
     */
    public MarkerLoader(final LoaderDependencies dependencies, final SpanOffsetContext spanContext,
            final boolean isLoadedMarkerRenderingActive, final int markerStartPosition) {
        super(dependencies);
        mSpanContext = spanContext;
        mPosition = spanContext.getFormatPosition();
        mIsLoadedMarkerRenderingActive = isLoadedMarkerRenderingActive;
        mMarkerStartPosition = markerStartPosition;
    }

    /*
     * Load a marker item, adapting the internal context during load.
     *
     */
    @Override
    public void load(final Marker marker) throws CommandLoadException {
        mSpanItem = marker;  // XXX load() does not support other objects than span items

        // Recorded so the scan below only looks at commands added during this load, not ones left
        // by earlier span items.
        final int initialSize = size();

        if (mIsLoadedMarkerRenderingActive) {
            final ItemList<SpanItem> items = marker.getItems();

            final DesignerContext context = ContextRegistry.getInstance().get(DesignerContext.class);
            // The opening brace is added here and the closing one after the nested load, each
            // under the same design-mode test on the marker's span.
            if (context != null && context.isDesignModeEnabled(marker.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(true, mSpanContext, getSpanItemId()));
            }

            final SpanItemsLoader loader = new SpanItemsLoader(mDependencies);
            // The offset into the marker's items is the current span offset minus the marker
            // start. Example: offset 12 with marker start 10 gives 2. The nested loader shares
            // mDependencies, so its commands go into this same list.
            final LoaderState result = loader.load(new MarkerSpanItemsContext(mSpanContext, items, mPosition.getSpanOffset()
                    - mMarkerStartPosition, mMarkerStartPosition, marker));

            if (context != null && context.isDesignModeEnabled(marker.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(false, mSpanContext, getSpanItemId()));
            }

            mPosition = result.getNextPosition();
        }
        else {
            // Example: marker start 10 and marker length 5 in the position's language give offset
            // 15. The base is the marker start, not the current span offset.
            mPosition = new LineFormatPosition(mMarkerStartPosition + marker.length(getCurrentInstance(), mPosition.getLanguage()),
                                               mPosition);
        }

        // Built after mPosition has moved, so its context carries the position just after the
        // marker.
        final MarkerCommand markerCommand =
            CommandFactory.createMarkerCommand(CommandFactory.createCommandContextFrom(getSpanContext()), marker);

        final int size = size();
        // Walks only the commands added since initialSize, so any MarkerRefCommand from the nested
        // load, at any depth, is attached to this marker.
        for (int i = initialSize; i < size; ++i) {
            final LineCommand cmd = get(i);
            if (cmd instanceof MarkerRefCommand) {
                markerCommand.addInnerMarkerRefCommand((MarkerRefCommand)cmd);
            }
        }

        // Added last, after the marker's items and closing brace, so it follows its inner content
        // in the list.
        add(markerCommand);
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CHANGE_LOADER;
    }

    @Override
    public LineFormatPosition getPosition() {
        return mPosition;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        return new SpanOffsetContext(getPosition(), mSpanContext.getFontMetrics());
    }
}
