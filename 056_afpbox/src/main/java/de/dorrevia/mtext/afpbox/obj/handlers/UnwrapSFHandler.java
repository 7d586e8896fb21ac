package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import java.io.IOException;

/**
 * Convenience implementation that passes the content of an AFP object defining
 * a begin-end-block to an inner handler, without the BEGIN and END of the object itself.<br>
 * Child begin-end-blocks are processed with the inner handler as well.<br>
 * <br>
 * This handler can be useful if an inner handler is only interested in the content of an AFP object,
 * e.g. measuring font widths.
 *
 */
public final class UnwrapSFHandler extends ObjectSFHandler {
    /**
     * Inner handler; closed whenever this handler is closed.
     */
    private final AFPProcessor.StructuredFieldHandler mHandler;

    public UnwrapSFHandler(final AFPProcessor.StructuredFieldHandler pHandler) {
        mHandler = pHandler;
    }

    @Override
    protected void onBeginChild(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
        // The inner handler sees the child's BEGIN and END too. processObject() always closes its
        // handler, so mHandler is also closed at the end of each child.
        pProcessor.processObject(mHandler);
    }

    @Override
    protected void onLeafNode(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
        // Leaf fields go straight to the inner handler, so the object's own BEGIN and END never
        // reach it.
        mHandler.onStructuredField(pTypeID, pProcessor);
    }

    @Override
    public void close() throws IOException {
        mHandler.close();
    }
}
