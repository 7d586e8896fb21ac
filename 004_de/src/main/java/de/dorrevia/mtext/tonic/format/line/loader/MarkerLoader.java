/*
 * Turns one Marker span item into a MarkerCommand, optionally loading the items nested inside the
 * marker first. With rendering active, the inner items go through a fresh SpanItemsLoader. In
 * design mode for the marker's span, those inner items are wrapped in opening and closing brace
 * commands. Otherwise the position simply skips past the marker. MarkerRefCommands that appear in
 * this loader's list during load are attached to the marker command, which is added last.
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
 * Command loader for {@link Marker} items.
 *
 */
public class MarkerLoader extends SpanItemLoader<Marker> {
    private SpanOffsetContext mSpanContext;
    private LineFormatPosition mPosition;
    private final boolean mIsLoadedMarkerRenderingActive;
    /**
     * Absolute span offset of the marker's first position, used to convert between span offsets
     * and marker-relative offsets.
     */
    private int mMarkerStartPosition;

    /**
     * Constructor
     *
     * @param dependencies the dependencies used by this loader
     * @param spanContext the span context at the start of the marker
     * @param isLoadedMarkerRenderingActive should this loader load inner
     *                                      SpanItems immediately
     * @param markerStartPosition the span offset at which the marker starts
     */
    public MarkerLoader(final LoaderDependencies dependencies,
                        final SpanOffsetContext spanContext,
                        final boolean isLoadedMarkerRenderingActive,
                        final int markerStartPosition) {
        super(dependencies);
        mSpanContext = spanContext;

        mPosition = spanContext.getFormatPosition();
        mIsLoadedMarkerRenderingActive = isLoadedMarkerRenderingActive;
        mMarkerStartPosition = markerStartPosition;
    }

    @Override
    public void load(final Marker spanItem) throws CommandLoadException
    {
        mSpanItem = spanItem;

        // Recorded before the opening brace, so the scan below covers only commands added by this
        // call.
        final int initialSize = size();

        if (mIsLoadedMarkerRenderingActive) {
            final ItemList<SpanItem> spanItems = spanItem.getItems();

            final DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if (designerContext != null && designerContext.isDesignModeEnabled(spanItem.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(true, mSpanContext, getSpanItemId()));
            }

            final SpanItemsLoader loader = new SpanItemsLoader(mDependencies);
            final LoaderState result = loader.load(
                    new MarkerSpanItemsContext(
                            mSpanContext,
                            spanItems,
                            mPosition.getSpanOffset() - mMarkerStartPosition,
                            mMarkerStartPosition,
                            spanItem));

            if (designerContext != null && designerContext.isDesignModeEnabled(spanItem.getSpan())) {
                add(CommandFactory.createMarkerBraceCommand(false, mSpanContext, getSpanItemId()));
            }

            // The inner loader's next position becomes this loader's position.
            mPosition = result.getNextPosition();
        } else {
            // Skipping sets the position to marker start plus marker length, e.g. 10 + 5 = 15,
            // whatever the current offset within the marker.
            mPosition = new LineFormatPosition(mMarkerStartPosition + spanItem.length(getCurrentInstance(), mPosition.getLanguage()), mPosition);
        }

        // Built from getSpanContext, so it sees the position after the marker rather than the
        // construction-time one.
        final MarkerCommand markerCommand = CommandFactory.createMarkerCommand(CommandFactory.createCommandContextFrom(getSpanContext()),
                                                                               spanItem);

        final int size = size();
        for (int i = initialSize; i < size; i++) {
            final LineCommand cmd = get(i);
            // Only MarkerRefCommands are attached; other inner commands stay in the list as they
            // are.
            if (cmd instanceof MarkerRefCommand) {
                markerCommand.addInnerMarkerRefCommand((MarkerRefCommand) cmd);
            }
        }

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
        // A fresh context is built on each call, combining the current position with the font
        // metrics from the constructor's context.
        return new SpanOffsetContext(getPosition(), mSpanContext.getFontMetrics());
    }

}
