/*
 * Turns one inline field span item into a single InlineFieldCommand in the shared command list. It
 * then moves its own position one span offset further, so the field takes up one symbolic
 * position. It always reports CHANGE_LOADER, so the calling loop keeps going and the next item is
 * handled by another loader.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.InlineFieldCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;

public class InlineFieldLoader extends SpanItemLoader<AbstractInlineField> {
    private final SpanOffsetContext mSpanContext;

    /**
     * Starts at the given span context's position and is replaced, not changed in place, on each
     * load.
     */
    private LineFormatPosition mPosition;

    InlineFieldLoader(final LoaderDependencies dependencies, final SpanOffsetContext spanContext) {
        super(dependencies);
        mSpanContext = spanContext;
        mPosition = mSpanContext.getFormatPosition();
    }

    @Override
    public void load(final AbstractInlineField input) throws CommandLoadException {
        this.mSpanItem = input;  // XXX load() does not support other objects than span items

        // getSpanContext is read before the increment below, so the command is placed at the
        // field's own offset, not the one after it.
        final InlineFieldCommand imageCommand = CommandFactory.createInlineFieldCommand(
            getSpanContext(), input, getLineContext());
        add(imageCommand);

        // At least, descendant processing would occur by calling the loader again.
        updatePositionWithOffsetIncrement();
    }

    @Override
    public LineFormatPosition getPosition() {
        return mPosition;
    }

    @Override
    public SpanOffsetContext getSpanContext() {
        return new SpanOffsetContext(mPosition, mSpanContext .getFontMetrics() );
    }

    @Override
    public LoadingState getLoadingState() {
        return LoadingState.CHANGE_LOADER;
    }

    private void updatePositionWithOffsetIncrement() {
        final LineFormatPosition old = getPosition();
        // Example: span offset 4 becomes 5; the rest of the position is passed on from old.
        final int newOffset  = old.getSpanOffset() + 1;
        mPosition = new LineFormatPosition(newOffset, old);
    }
}
