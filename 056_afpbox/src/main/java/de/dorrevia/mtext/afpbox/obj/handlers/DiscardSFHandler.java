/*
 * Handler that ignores every structured field, used to read past skipped begin-end-blocks.
 */
package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;

import java.io.IOException;

public final class DiscardSFHandler implements AFPProcessor.StructuredFieldHandler {
    public static final DiscardSFHandler INSTANCE = new DiscardSFHandler();

    private DiscardSFHandler() {
    }

    @Override
    public void onStructuredField(final int pTypeID, AFPProcessor pProcessor) throws IOException {
        // Structured fields are discarded.
    }

    /**
     * Nothing to release, so the shared instance stays usable after each close.
     */
    @Override
    public void close() throws IOException {

    }
}
