package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;

/**
 * Estimates the size of the part of AFP data structure that is read by the given code.
 * The clients just have to call getSize() after the handling has finished.
 *
 */
public final class EstimateSizeSFHandler extends AbstractSFHandler {
    /**
     * Accumulates over every field given to this handler and is never reset.
     */
    private long mSize = 0;

    @Override
    public void onStructuredField(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
        final StructuredField theStructuredField = pProcessor.current();

        // Adds one on top of each field's length: a field of length 8 counts 9.
        mSize += 1 + theStructuredField.getLength();
    }

    public long getSize() {
        return mSize;
    }
}
