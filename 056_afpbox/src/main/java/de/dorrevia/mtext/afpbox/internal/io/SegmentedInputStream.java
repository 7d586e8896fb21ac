package de.dorrevia.mtext.afpbox.internal.io;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * This stream reads from a sequence of byte segments.
 * 
 * Use this stream if you have multiple subsequent parts of a larger array. This way the parts
 * may be read as one stream without copying the data.
 */
public final class SegmentedInputStream extends InputStream {
    
    private final SegmentIterator mSegmentIterator;
    
    private byte[] mSegmentData;
    private int mSegmentPos;
    private int mSegmentEnd;
    
    /**
     * Create a stream that reads from the given segments.
     * 
     * @param segmentIterator an iterator over the segments (typically parts of larger arrays)
     */
    public SegmentedInputStream(SegmentIterator segmentIterator) {
        // A null array with position == end == 0 means no segment is attached yet; the first read
        // fetches one.
        mSegmentData = null;
        mSegmentPos = 0;
        mSegmentEnd = 0;
        mSegmentIterator = segmentIterator;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        fetchNextSegmentIfNeeded();
        
        if (mSegmentPos < mSegmentEnd) {
            return ByteArrayUtil.getByte(mSegmentData, mSegmentPos++);
        }
        return -1;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // As the InputStream contract requires, a zero length returns 0 even at end of stream.
        if (length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        }
        
        int bytesRead = 0;
        
        fetchNextSegmentIfNeeded();
        
        // check for end of stream
        if (mSegmentPos >= mSegmentEnd) {
            return -1;
        }
        
        // A single call never crosses a segment boundary. For example, with 3 bytes left in the
        // segment and length 10, it returns 3, and the next call continues with the next segment.
        while (bytesRead < length) {
            if (mSegmentPos >= mSegmentEnd) {
                return bytesRead;
            }
            
            int atomicLength = Math.min(mSegmentEnd - mSegmentPos, length - bytesRead);
            
            // read the current segment
            System.arraycopy(mSegmentData, mSegmentPos, buffer, offset + bytesRead, atomicLength);
            mSegmentPos += atomicLength;
            bytesRead += atomicLength;
        }
        
        return bytesRead;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // Counts only the rest of the current segment, not any later segments.
        return mSegmentEnd - mSegmentPos;
    }
    
    /**
     * The iterator is advanced lazily: a new segment is attached only once the current one is used
     * up. Empty segments are skipped.
     */
    private void fetchNextSegmentIfNeeded() throws IOException {
        while (mSegmentPos >= mSegmentEnd && mSegmentIterator.hasNext()) {
            attachSegment(mSegmentIterator.next());
        }
    }
    
    @Override
    public void close() throws IOException {
        this.mSegmentIterator.close();
    }

    private void attachSegment(Segment segment) {
        // The array is referenced, not copied, so later changes to it are visible to the reader.
        mSegmentData = segment.mData;
        mSegmentPos = segment.mStart;
        // The length counts from the segment start. For example, start 8 and length 4 reads
        // indexes 8 to 11.
        mSegmentEnd = segment.mStart + segment.mLength;
    }

    
    /**
     * A container for an array segment.
     */
    public static final class Segment {
        public byte[] mData;
        public int mStart;
        public int mLength;

        public Segment(byte[] data, int start, int length) {
            mData = data;
            mStart = start;
            mLength = length;
        }
        
    }
    
    /**
     * An internal segment iterator.
     */
    public interface SegmentIterator {
        public boolean hasNext() throws IOException;
        public Segment next() throws IOException;
        public void close() throws IOException;
    }

    /**
     * Iterate over several byte arrays.
     */
    public static final class ByteArraySegmentIterator implements SegmentIterator {
        private final Iterator<byte[]> iterator;

        public ByteArraySegmentIterator(List<byte[]> chunks) {
            this.iterator = chunks.iterator();
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public Segment next() {
            byte[] data = iterator.next();
            // Each array is exposed whole as one segment.
            return new Segment(data, 0, data.length);
        }

        @Override
        public void close() {
            // do nothing
        }
   
    }

}
