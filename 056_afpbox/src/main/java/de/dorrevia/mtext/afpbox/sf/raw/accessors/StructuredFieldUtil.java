package de.dorrevia.mtext.afpbox.sf.raw.accessors;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPStructuredFieldException;
import de.dorrevia.mtext.afpbox.internal.io.SegmentedInputStream;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Static helpers for reading, splitting and joining segmentation chains.
 */
public class StructuredFieldUtil {
    private static final Log log = LogFactory.getLog(StructuredFieldUtil.class);

    private StructuredFieldUtil() {
    }

    /**
     * Returns an {@link InputStream} from which a potential segmentation chain can be read.
     * <p>
     * The chain is determined as the current structured field of the specified {@link StructuredFieldIterator}
     * plus all adjacent following structured fields from the same iterator that can be another segment of
     * the current structured field, as long as the preceding field is segmented.
     * <p>
     * If the first structured field isn't part of a chain, a stream with a single segment is created.
     * <p>
     * Calling this method means that the current structured field will be read from the iterator. Methods
     * {@code current} and {@code getSegmentedDataAs*} must not be called again on the same instance.
     *
     * @param it The iterator for reading structured fields.
     * @return An {@link InputStream} from which the data of the complete chain can be read.
     * @throws IOException An I/O error occurred.
     */
    public static InputStream getSegmentedDataAsStream(final StructuredFieldIterator it) throws IOException {
        return new BufferedInputStream(
            new SegmentedInputStream(new SegmentedInputStream.SegmentIterator() {
                // Both fields are initialised when the anonymous iterator is built, i.e. during
                // this call, so the current field is fetched at once. If it is null (EOF),
                // hasNext() is false immediately and the stream is empty.
                private StructuredField mFirstStructuredField = it.current();
                private StructuredField mNextStructuredField = it.current();
                private boolean mIsClosed = false;

                @Override
                public boolean hasNext() throws IOException {
                    if (mIsClosed) {
                        throw new IllegalStateException("Cannot call hasNext() on a closed iterator.");
                    }
                    return mNextStructuredField != null;
                }

                @Override
                public SegmentedInputStream.Segment next() throws IOException {
                    if (mIsClosed) {
                        throw new IllegalStateException("Cannot call next() on a closed iterator.");
                    }
                    if (mNextStructuredField == null) {
                        throw new NoSuchElementException();
                    }
                    // Remember current structured field as we change the next one.
                    SegmentedInputStream.Segment result = mNextStructuredField.getDataAsSegment();
                    if (mNextStructuredField != null) {
                        if (!mNextStructuredField.isSegmented()) {
                            // A field without the segmented flag ends the chain; the iterator is
                            // moved past it so the next reader starts on the following field.
                            it.next();
                            mNextStructuredField = null;
                        } else {
                            it.next();
                            // Peek at the following field; each candidate is checked against the
                            // first field of the chain, not against the previous segment.
                            mNextStructuredField = it.current();
                            if (mNextStructuredField == null) {
                                log.warn("Segmentation chain corrupted: EOF reached.");
                            } else if (!mNextStructuredField.canBeAnotherSegmentOf(mFirstStructuredField)) {
                                log.warn(
                                    String.format(
                                        "Segmentation chain corrupted: Incompatible structured field %s.",
                                        mNextStructuredField.toString()
                                    )
                                );
                                // The incompatible field is not consumed: the iterator stays on it
                                // so the caller processes it as a field of its own.
                                mNextStructuredField = null;
                            }
                        }
                    }
                    return result;
                }

                @Override
                public void close() throws IOException {
                    if (mIsClosed) {
                        return;
                    }
                    // Drains the rest of the chain so the shared iterator ends up behind it even
                    // if the reader stopped early.
                    while (hasNext()) {
                        next();
                    }
                    mIsClosed = true;
                }
            })
        );
    }

    /**
     * Returns all structured fields of a segmentation chain, starting with the current structured field.
     * <p>
     * The chain is determined as the current structured field of the specified {@link StructuredFieldIterator}
     * plus all adjacent following structured fields from the same iterator that can be another segment of
     * the current structured field, as long as the preceding field is segmented.
     * <p>
     * The resulting list will contain at least the current structured field.
     * <p>
     * Calling this method means that the current structured field will be read from the iterator. Methods
     * {@code current} and {@code getSegmentedDataAs*} must not be called again on the same instance.
     */
    public static List<StructuredField> getSegmentedDataAsList(StructuredFieldIterator it) throws IOException {
        List<StructuredField> result = new ArrayList<>();
        // The iterator must be on a field, not at EOF, since a null current field fails at
        // isSegmented().
        StructuredField firstStructuredField = it.current();
        result.add(firstStructuredField);
        while (true) {
            StructuredField currentStructuredField = it.current();
            if (!currentStructuredField.isSegmented()) {
                it.next();
                return result;
            }
            it.next();
            currentStructuredField = it.current();
            if (currentStructuredField == null) {
                log.warn("Segmentation chain corrupted: EOF reached.");
                return result;
            }
            if (!currentStructuredField.canBeAnotherSegmentOf(firstStructuredField)) {
                log.warn(
                    String.format(
                        "Segmentation chain corrupted: Incompatible structured field %s.",
                        currentStructuredField.toString()
                    )
                );
                // As in the stream variant, the iterator is left on the incompatible field rather
                // than past it.
                return result;
            }
            result.add(currentStructuredField);
        }
    }

    /**
     * Splits the data of the specified {@link StructuredField} into segments so that each segment (this is not the
     * data of the segment itself, but the length property of the segmented structured field) is no longer than the
     * specified length.
     */
    public static List<StructuredField> split(StructuredField structuredField, int maxSegmentLength) throws AFPException {
        // Bytes of the field that are not data. Example: length 28 with 20 padded data bytes gives
        // 8, so maxSegmentLength 18 leaves 10 data bytes per segment.
        final int fixedLength = structuredField.getLength() - structuredField.mDataWithPadding.length;
        final int maxSegmentDataLength = maxSegmentLength - fixedLength;
        if (maxSegmentDataLength <= 0) {
            throw new AFPStructuredFieldException("Invalid maximal segment length.");
        }
        byte[] data = structuredField.getData();
        // Ceiling division: 25 data bytes at 10 per segment give (25 + 9) / 10 = 3 segments of 10,
        // 10 and 5 bytes. Empty data gives 1 segment without data.
        final int numSegments = Math.max(1, (data.length + maxSegmentDataLength - 1) / maxSegmentDataLength);
        List<StructuredField> segments = new ArrayList<>();
        for (int i = 0; i < numSegments; i++) {
            int segmentStart = i * maxSegmentDataLength;
            int segmentEnd = Math.min(data.length, (i + 1) * maxSegmentDataLength);
            final boolean isNotLast = i < numSegments - 1;
            // Clear flag bit 8, set flag bit 32 on all segments but the last one.
            int flags = (structuredField.mFlagByte & ~8) |
                (isNotLast ? 32 : 0);
            // Every segment keeps the type ID and extension data of the input field.
            segments.add(
                new StructuredField(structuredField.mTypeID, flags, structuredField.mExtData,
                    Arrays.copyOfRange(data, segmentStart, segmentEnd)
                )
            );
        }
        return segments;
    }

    /**
     * Returns an (unpadded) data block consisting of the concatenated data from a list of {@link StructuredField}s.
     */
    public static byte[] joinData(List<StructuredField> structuredFields) throws AFPException {
        int totalLength = 0;
        for (StructuredField structuredField : structuredFields) {
            // Sums unpadded lengths; copying only getDataLength() bytes below drops the padding at
            // the end of mDataWithPadding. An empty list yields an empty array.
            totalLength += structuredField.getDataLength();
        }
        byte[] data = new byte[totalLength];
        int offset = 0;
        for (StructuredField structuredField : structuredFields) {
            int currentLength = structuredField.getDataLength();
            System.arraycopy(structuredField.mDataWithPadding, 0, data, offset, currentLength);
            offset += currentLength;
        }
        return data;
    }
}
