package de.dorrevia.mtext.afpbox.sf.raw.accessors;

import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An accessor on an AFP structured field.
 * <p>
 * Gives access to the current {@link StructuredField}, its segmented data
 * and the effective triplet context.
 */
public interface StructuredFieldAccessor {
    /**
     * @return The current {@link StructuredField}.
     * @throws IOException An I/O exception occurred while creating the {@link StructuredField}.
     * @throws IllegalStateException Throws if method {@link #current} is called after methods {@link #getSegmentedDataAsStream}
     * or {@link #getSegmentedDataAsList} have passed the current structured field.
     */
    StructuredField current() throws IOException;

    /**
     * @return The current effective {@link TripletContext}. A new instance will be returned for each call.
     */
    TripletContext getTripletContext();

    /**
     * Returns an {@link InputStream} from which the joined data of the current {@link StructuredField}
     * and all following segmented {@link StructuredField}s of the same type can be read.
     *
     * @return A joined {@link InputStream}.
     * @throws IOException An I/O exception occurred while creating the {@link InputStream}.
     */
    InputStream getSegmentedDataAsStream() throws IOException;

    /**
     * Returns all structured fields of a segmentation chain, starting with the current structured field.
     * <p>
     * The chain is determined as the current structured field plus all adjacent following structured fields
     * that can be another segment of the current structured field, as long as the preceding field is segmented.
     * <p>
     * The resulting list will contain at least the current structured field.
     */
    List<StructuredField> getSegmentedDataAsList() throws IOException;
}
