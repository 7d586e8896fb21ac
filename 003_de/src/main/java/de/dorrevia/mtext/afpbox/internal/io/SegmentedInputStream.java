/*
 * Presents a sequence of byte-array segments, handed out one at a time by a SegmentIterator, as a
 * single InputStream. The stream keeps a cursor (array, position, end) into the current segment
 * only, and read pulls the next segment lazily once that cursor reaches its end. attachSegment
 * stores the segment's array itself rather than a copy, so changes to that array after it is
 * attached show up in later reads. ByteArraySegmentIterator adapts a list of whole byte arrays,
 * and close is passed through to the iterator.
 */
package de.dorrevia.mtext.afpbox.internal.io;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Allows reading from a segmented data with segments represented as iterator.
 * <p>
 * This is thread-unsafe with no synchronized attributes.
 *
 */
public final class SegmentedInputStream
        extends InputStream
{
    //------------------------------------------------------------------------------------------------------------------
    private final SegmentIterator mSegmentIterator;
    /**
     * Array of the current segment; null until the first segment is attached.
     */
    private       byte[]          mSegmentData;
    /**
     * Next index to read in mSegmentData, as an absolute index into the array, not relative to the
     * segment start.
     */
    private       int             mSegmentPos;
    /**
     * Exclusive end index; the current segment is used up once mSegmentPos >= mSegmentEnd.
     */
    private       int             mSegmentEnd;

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Creates an instance.
     *
     * @param segmentIterator The segment iterator to navigate through the segmented data.
     */
    public SegmentedInputStream(SegmentIterator segmentIterator) {
        // Starting with pos == end == 0 marks the cursor as exhausted, so the first read fetches a
        // segment before the null array is touched.
        this.mSegmentData     = null;
        this.mSegmentPos      = 0;
        this.mSegmentEnd      = 0;
        this.mSegmentIterator = segmentIterator;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public int read() throws IOException {
        fetchNextSegmentIfNeeded();
        // If the iterator had no further segment, the cursor is still exhausted and -1 signals end
        // of stream; at most one segment is fetched per call.
        if (mSegmentPos < mSegmentEnd) {
            return ByteArrayUtil.getByte(mSegmentData, mSegmentPos++);
        }
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Only the length is checked here; a bad buffer or offset shows up as
        // IndexOutOfBoundsException from System.arraycopy.
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        }
        else if (length == 0) {
            return 0;
        }

        int bytesRead = 0;

        fetchNextSegmentIfNeeded();
        // -1 is returned only when nothing is available right after the single fetch attempt, so a
        // call that gets any data never returns -1.
        if (mSegmentPos >= mSegmentEnd) {
            return -1;
        }

        // Copies from the current segment only and returns a short count at its end instead of
        // fetching the next one; with segments of 3 and 5 bytes and length 6, the first call
        // returns 3 and the second returns 5.
        for (; bytesRead < length; ) {
            if (mSegmentPos >= mSegmentEnd) {
                return bytesRead;
            }
            final int atomicLength = Math.min(mSegmentEnd - mSegmentPos, length - bytesRead);
            System.arraycopy(mSegmentData, mSegmentPos, buffer, offset + bytesRead, atomicLength);
            mSegmentPos += atomicLength;
            bytesRead   += atomicLength;
        }

        return bytesRead;
    }

    @Override
    public int available() throws IOException {
        // Before the first read and at a segment boundary this reports 0, even if later segments
        // hold data.
        return mSegmentEnd - mSegmentPos; // return buffered bytes (strictly)
    }

    //------------------------------------------------------------------------------------------------------------------
    private void fetchNextSegmentIfNeeded() throws IOException {
        // The current segment is kept while it has bytes left, so unread data is never skipped.
        if (mSegmentPos >= mSegmentEnd) {
            if (mSegmentIterator.hasNext()) {
                attachSegment(mSegmentIterator.next());
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the stream closes the iterator; ByteArraySegmentIterator's close does nothing.
        mSegmentIterator.close();
    }

    //------------------------------------------------------------------------------------------------------------------
    private void attachSegment(Segment segment) {
        // Example: Segment(data, 4, 10) gives pos 4 and end 14, so reads cover data[4] through
        // data[13].
        mSegmentData = segment.mData;
        mSegmentPos  = segment.mStart;
        mSegmentEnd  = segment.mStart + segment.mLength;
    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * A data segment.
     */
    public static final class Segment {
        /**
         * The fields are public and unchecked; start and length must lie within mData or arraycopy
         * fails at read time.
         */
        public        byte[] mData;
        public        int    mStart;
        public        int    mLength;

        public Segment(byte[] data, int start, int length) {
            this.mData   = data;
            this.mStart  = start;
            this.mLength = length;
        }

    }

    //------------------------------------------------------------------------------------------------------------------
    /**
     * Defines the access to the data segment of a data container.
     */
    public interface SegmentIterator {

        boolean hasNext() throws IOException;

        Segment next() throws IOException;

        void close() throws IOException;

    }

    public static final class ByteArraySegmentIterator
            implements SegmentIterator
    {
        private final Iterator<byte[]> iterator;

        public ByteArraySegmentIterator(List<byte[]> chunks) {
            iterator = chunks.iterator();
        }

        @Override
        public boolean hasNext() { return iterator.hasNext(); }

        @Override
        public Segment next() {
            final var data = iterator.next();
            // Each chunk is exposed whole, from index 0 through its full length; calling next past
            // the end throws NoSuchElementException under the Iterator contract.
            return new Segment(data, 0, data.length);
        }

        @Override
        public void close() {}

    }

}
