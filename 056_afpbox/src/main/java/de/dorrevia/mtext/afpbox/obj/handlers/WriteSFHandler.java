package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Implements copying a structured field from {@link AFPProcessor} to a {@link StructuredFieldWriter}.<br>
 * <br>
 * Acts as an access layer in a AFP processing environment for easier copying AFP data. This can be done
 * on many different levels of the model. However it does not copy the result of arbitrary handler code.<br>
 *
 */
public final class WriteSFHandler extends AbstractSFHandler {
    /**
     * The default ignore set holds only 13871271, matching ObjectSFHandler's default skip.
     */
    private static final Set<Integer> DEFAULT_IGNORED_SF_TYPES = Collections.singleton(13871271);

    private final StructuredFieldWriter mWriter;
    private final Set<Integer> mIgnoredSFTypes;

    public WriteSFHandler(final StructuredFieldWriter pWriter) {
        this(pWriter, DEFAULT_IGNORED_SF_TYPES);
    }

    public WriteSFHandler(final StructuredFieldWriter pWriter, final Set<Integer> pIgnoredSFTypes) {
        mWriter = pWriter;
        // The set is stored as given; later changes to it by the caller affect filtering.
        mIgnoredSFTypes = pIgnoredSFTypes;
    }

    @Override
    public void onStructuredField(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
        // Ignored fields are not written. An ignored BEGIN drops its whole block, while any other
        // ignored field drops only itself.
        if (mIgnoredSFTypes.contains(pTypeID)) {
            if (SFTypeIDs.getTypeCode(pTypeID) == 168) {
                // Skip the whole ignored begin-end-block.
                pProcessor.processObject(DiscardSFHandler.INSTANCE);
            }
        } else {
            final StructuredField theStructuredField = pProcessor.current();

            // Fields are written as they are read, so when this handler sees a whole object,
            // BEGIN, children and END come out in input order.
            mWriter.write(theStructuredField);
        }
    }
}
