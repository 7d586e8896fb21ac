/*
 * Reads structured fields lazily from a byte stream. Both current() and next() call
 * readCurrentStructuredField() once per position. That method skips or collects bytes up to the
 * 0x5A introducer, then hands parsing to StructuredField.readFromDataInputStream. A one-byte
 * lookahead is kept between calls, because scanning plain text consumes the introducer it stops
 * at. At end of file the current field is null, and calling next() without current() still
 * consumes one field.
 */
package de.dorrevia.mtext.afpbox.sf.raw;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * The structured field processor provides methods for reading MO:DCA files.
 */
public final class StructuredFieldReader implements StructuredFieldIterator {
    private static final Log log = LogFactory.getLog(StructuredFieldReader.class);
    
    /**
     * Produce pseudofields containing plain text bytes found outside the structured fields in the file.
     */
    public static final int FLAG_PRODUCE_PSEUDOFIELDS = 1;
    public static final int FLAGS_DEFAULT = 0;

    private final DataInputStream mIn;
    private final int mFlags;

    /**
     * True when mCurrent holds the field for the current position, including the null that marks
     * end of file.
     */
    private boolean mIsCurrentValid = false;
    // Lookahead byte read from the input stream, negative at end of file.
    private Integer mPreambleCandidate = null;
    private StructuredField mCurrent = null;

    public StructuredFieldReader(InputStream in) {
        this(in, 0);
    }

    public StructuredFieldReader(InputStream in, int flags) {
        // Buffering serves the single-byte reads made while scanning for the introducer.
        this.mIn = new DataInputStream(new BufferedInputStream(in));
        this.mFlags = flags;
    }

    @Override
    public StructuredField current() throws IOException {
        if (!mIsCurrentValid) {
            readCurrentStructuredField();
        }
        return mCurrent;
    }

    @Override
    public void next() throws IOException {
        if (!mIsCurrentValid) {
            readCurrentStructuredField();
        }
        // Clearing this makes the following current() read the next field from the stream.
        mIsCurrentValid = false;
        mCurrent = null;
    }

    private void readCurrentStructuredField() throws IOException, StreamCorruptedException, EOFException {
        if (mPreambleCandidate == null) {
            mPreambleCandidate = mIn.read();
        }
        // A byte other than 0x5A starts a run of plain text that is collected until the next 0x5A
        // or end of file; that 0x5A stays in the lookahead for the following step.
        if (mPreambleCandidate >= 0 && mPreambleCandidate != 0x5A) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            do {
                baos.write(mPreambleCandidate);
                mPreambleCandidate = mIn.read();
            } while (mPreambleCandidate >= 0 && mPreambleCandidate != 0x5A);

            // Some printer files contain plain text bytes before or after the structured fields in
            // the data stream. This code allows reading such files (more or less) correctly.
            if ((mFlags & FLAG_PRODUCE_PSEUDOFIELDS) != 0) {
                mIsCurrentValid = true;
                byte[] data = baos.toByteArray();
                // Type ID 1 marks a pseudofield; StructuredFieldWriter writes such fields back as
                // raw bytes without an introducer.
                mCurrent = new StructuredField(1, 0, null, data);
                if (log.isTraceEnabled()) log.trace("Plain text pseudofield: " + mCurrent);
                return;
            } else {
                if (log.isTraceEnabled()) log.trace("Plain text pseudofield ignored.");
            }
        }

        if (mPreambleCandidate < 0) {
            if (log.isTraceEnabled()) log.trace("End of file reached.");
            mPreambleCandidate = null;
            mIsCurrentValid = true;
            mCurrent = null;
            return;
        }

        // Clearing the lookahead consumes the 0x5A, since the parser expects the stream to be
        // positioned right after it.
        mPreambleCandidate = null;
        mIsCurrentValid = true;
        mCurrent = StructuredField.readFromDataInputStream(mIn);
        // Null here means the file ended directly after an introducer, so the input is truncated
        // rather than cleanly finished.
        if (mCurrent == null) {
            if (log.isTraceEnabled()) log.trace("Unexpected end of file.");
            throw new EOFException("Unexpected end of file.");
        }
        if (log.isTraceEnabled()) log.trace("Structured field " + mCurrent);
    }
}
