/*
 * Wraps a plain Iterator so that the current field can be read any number of times and is advanced
 * only by an explicit next(). One element is fetched ahead into mCurrent, and null from current()
 * marks the end of data.
 */
package de.dorrevia.mtext.afpbox.sf.raw.iterators;

import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;
import java.util.Iterator;

/**
 * Converts an {@link Iterator} of {@link StructuredField}s to an {@link StructuredFieldIterator}.
 */
public final class IteratorToSFIteratorAdapter implements StructuredFieldIterator {
    private final Iterator<StructuredField> mIterator;
    private StructuredField mCurrent;

    public IteratorToSFIteratorAdapter(Iterator<StructuredField> iterator) {
        mIterator = iterator;
        // Fetching eagerly makes current() valid right after construction; an empty source gives
        // null at once.
        mCurrent = fetchNext();
    }

    @Override
    public StructuredField current() {
        return mCurrent;
    }

    @Override
    public void next() throws IOException {
        // Past the end, this keeps returning null rather than throwing.
        mCurrent = fetchNext();
    }

    private StructuredField fetchNext() {
        return mIterator.hasNext() ? mIterator.next() : null;
    }

    public static StructuredFieldIterator fromIterable(Iterable<StructuredField> iterable) {
        return new IteratorToSFIteratorAdapter(iterable.iterator());
    }
}
