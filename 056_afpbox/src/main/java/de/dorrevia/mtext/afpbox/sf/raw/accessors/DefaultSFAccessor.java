package de.dorrevia.mtext.afpbox.sf.raw.accessors;

import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of {@link StructuredFieldAccessor} that always reads the data from an underlying {@link StructuredFieldIterator}.
 */
public final class DefaultSFAccessor implements StructuredFieldAccessor, Closeable {
    private final StructuredFieldIterator mIterator;
    private final TripletContext mTripletContext;
    private InputStream mDataStream = null;
    /**
     * Starts true and turns false once the segmented data is read, close() has advanced the
     * iterator, or doNotCallNextOnClose() runs. From then on current() and both
     * getSegmentedDataAs* methods throw IllegalStateException.
     */
    private boolean mShouldCallNext = true;

    public DefaultSFAccessor(TripletContext tripletContext, StructuredField structuredField) {
        // With a one-element list, close() moves the adapter to null, which marks EOF.
        this(tripletContext, Collections.singletonList(structuredField));
    }

    public DefaultSFAccessor(TripletContext tripletContext, List<StructuredField> structuredFields) {
        this(tripletContext, IteratorToSFIteratorAdapter.fromIterable(structuredFields));
    }

    public DefaultSFAccessor(TripletContext tripletContext, StructuredFieldIterator iterator) {
        mIterator = iterator;
        mTripletContext = tripletContext;
    }

    @Override
    public StructuredField current() throws IOException {
        if (!mShouldCallNext) {
            throw new IllegalStateException(
                    "Method current() cannot be called after reading segmented data."
            );
        }
        return mIterator.current();
    }

    @Override
    public TripletContext getTripletContext() {
        // A copy per call, so a caller changing the returned context cannot alter the stored one.
        return new TripletContext(mTripletContext);
    }

    @Override
    public InputStream getSegmentedDataAsStream() throws IOException {
        if (!mShouldCallNext) {
            throw new IllegalStateException("Segmented data cannot be read twice.");
        }
        // Reading the chain already moves the iterator past it, so close() must not call next() a
        // second time.
        mShouldCallNext = false;
        mDataStream = StructuredFieldUtil.getSegmentedDataAsStream(mIterator);
        return mDataStream;
    }

    @Override
    public List<StructuredField> getSegmentedDataAsList() throws IOException {
        if (!mShouldCallNext) {
            throw new IllegalStateException("Segmented data cannot be read twice.");
        }
        mShouldCallNext = false;
        return StructuredFieldUtil.getSegmentedDataAsList(mIterator);
    }

    /**
     * Prevents the {@link #close} method from calling {@link StructuredFieldIterator#next}.
     * <p>
     * <b>Enter at your own risk. Use only if you exactly know what you are doing!</b>
     * <p>
     * Suitable only for special cases when the underlying iterator is known to return only one element,
     * or if another accessor takes care of advancing the iterator of the
     * same underlying {@link StructuredFieldAccessor} by calling {@link #close} of <i>that</i> accessor,
     * but the caller of this <i>first</i> accessor doesn't care about advancing the shared iterator.
     */
    public void doNotCallNextOnClose() {
        mShouldCallNext = false;
    }

    /**
     * If the segmented data wasn't fetched yet, advances the {@link StructuredFieldIterator} to the next
     * {@link StructuredField} by calling {@link StructuredFieldIterator#next}.
     * Closes the data stream if one was opened.
     *
     * @throws IOException An I/O exception occurred.
     */
    @Override
    public void close() throws IOException {
        // If nothing was read, skip exactly the current field so the shared iterator points at the
        // one after it.
        if (mShouldCallNext) {
            mIterator.next();
            mShouldCallNext = false;
        }
        if (mDataStream != null) {
            mDataStream.close();
            mDataStream = null;
        }
    }
}
