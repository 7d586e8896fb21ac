package de.dorrevia.mtext.afpbox.sf.raw;

import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The structured field writer provides means to write MO:DCA (*.afp) files.
 *
 */
public final class StructuredFieldWriter implements StructuredFieldConsumer, Closeable {
    private final DataOutputStream mOut;
    private final int mMaxStructuredFieldLength;

    /**
     * Constructor. The structured fields will be split if the length exceeds 32752 bytes
     * (0x7FF0).
     * 
     * @param out
     *            The {@link OutputStream} to write the created AFP file. Make sure, this stream is
     *            finally closed after using this writer.
     */
    public StructuredFieldWriter(OutputStream out) {
        // 0x7FF0 stays below 32767, so every length fits the signed 16-bit length field.
        this(out, 0x7FF0);
    }

    /**
     * Constructor with maximum structured field length. The structured fields will be split if the
     * length exceeds the specified value.
     * 
     * @param out
     *            The {@link OutputStream} to write the created AFP file. Make sure, this stream is
     *            finally closed after using this writer.
     */
    public StructuredFieldWriter(OutputStream out, int maxStructuredFieldLength) {
        // Output is buffered and only close() flushes it.
        this.mOut = new DataOutputStream(new BufferedOutputStream(out));
        this.mMaxStructuredFieldLength = maxStructuredFieldLength;
    }

    /**
     * Write the next structured field. If the length exceeds the limit, the structured field will
     * be split.
     */
    @Override
    public void write(StructuredField structuredField) throws IOException {
        // Pseudofields are written back as raw bytes, without an introducer or header, and are
        // never split.
        if (structuredField.mTypeID == 1) {
            mOut.write(structuredField.getData());
        } else if (structuredField.getLength() <= mMaxStructuredFieldLength) {
            writeSegment(structuredField);
        } else {
            List<StructuredField> segments = StructuredFieldUtil.split(structuredField, mMaxStructuredFieldLength);
            for (StructuredField segment : segments) {
                writeSegment(segment);
            }
        }
    }

    private void writeSegment(StructuredField structuredField) throws IOException {
        // writeToDataOutputStream() does not write the introducer, so it must come first for every
        // segment.
        mOut.write(0x5A);
        structuredField.writeToDataOutputStream(mOut);
    }

    /**
     * Write multiple structured fields. If the length exceeds the limit, the structured fields will
     * be split.
     * 
     * @param structuredFields
     *            The {@link StructuredField} instances to write.
     */
    public void writeAll(Iterable<StructuredField> structuredFields) throws IOException {
        for (StructuredField structuredField : structuredFields) {
            write(structuredField);
        }
    }

    /**
     * Closes the underlying output stream.
     * 
     * @throws IOException
     *             if an error occurs
     */
    @Override
    public void close() throws IOException {
        // This also closes the stream passed to the constructor.
        mOut.close();
    }
}
