package de.dorrevia.mtext.afpbox.sf.raw.accessors;

import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An implementation of {@link StructuredFieldAccessor} that does not read from an underlying
 * iterator, but keeps its data as a list of {@link StructuredField}s.
 */
public final class RepeatableSFAccessor implements StructuredFieldAccessor {
    private final TripletContext mTripletContext;
    private final List<StructuredField> mStructuredFields;

    private RepeatableSFAccessor(TripletContext tripletContext, List<StructuredField> structuredFields) {
        mTripletContext = tripletContext;
        mStructuredFields = structuredFields;
    }

    @Override
    public StructuredField current() throws IOException {
        // Relies on the list holding at least the first field of the chain; an empty list would
        // throw IndexOutOfBoundsException here and in toString().
        return mStructuredFields.get(0);
    }

    @Override
    public TripletContext getTripletContext() {
        return new TripletContext(mTripletContext);
    }

    @Override
    public InputStream getSegmentedDataAsStream() throws IOException {
        // A fresh iterator over the stored list on every call, which is what lets the stream be
        // read any number of times.
        return StructuredFieldUtil.getSegmentedDataAsStream(
            new IteratorToSFIteratorAdapter(mStructuredFields.iterator())
        );
    }

    @Override
    public List<StructuredField> getSegmentedDataAsList() throws IOException {
        return mStructuredFields;
    }

    /**
     * Creates a {@link RepeatableSFAccessor} for the specified {@link StructuredFieldAccessor}.
     *
     * @param accessor A {@link StructuredFieldAccessor}.
     * @return If the specified accessor already is a {@link RepeatableSFAccessor} it will be returned.
     * Otherwise this method will fetch all required information from the specified accessor and return a new instance.
     * @throws IOException An I/O exception occurred.
     */
    public static RepeatableSFAccessor fromAccessor(StructuredFieldAccessor accessor) throws IOException {
        // For any other accessor this consumes its segmented data, so a DefaultSFAccessor source
        // can no longer answer current() or be read again.
        if (accessor instanceof RepeatableSFAccessor) {
            return (RepeatableSFAccessor)accessor;
        } else {
            return new RepeatableSFAccessor(
                accessor.getTripletContext(),
                accessor.getSegmentedDataAsList()
            );
        }
    }

    @Override
    public String toString() {
        final String argumentText = SFTypeIDs.toString(mStructuredFields.get(0).mTypeID);
        return "RepeatableSFAccessor(" + argumentText + ")";
    }
}
