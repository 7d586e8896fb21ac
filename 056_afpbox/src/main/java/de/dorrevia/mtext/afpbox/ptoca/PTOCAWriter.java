/*
 * Encodes PTOCA records into Presentation Text Data structured fields and hands them to a
 * StructuredFieldConsumer. The inner handler turns each record into an argument byte array and
 * passes it to addControlSequence, or passes plain text to addFreeText. Control sequences are
 * written as chains: each sequence is held back in mFunction and mArgs until the next one arrives,
 * so the earlier one can be written with the chained flag set. Only the last sequence of a chain
 * is written without that flag. Bytes collect in mBAOS until endStructuredField or close writes
 * the held sequence and emits the buffer as one field of type 0xD3EE9B. Until then, both the held
 * sequence and the buffered bytes exist only in memory.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldConsumer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * A {@link PTOCAWriter} allows to write PTOCA data as Presentation Text Data structured fields to an underlying {@link StructuredFieldConsumer}.
 * <p>
 * Use {@link #mHandler} to {@link PTOCAHandler handle the individual PTOCA records}.
 */
public final class PTOCAWriter implements Closeable
{
    /**
     * ORed into the function byte of every sequence in a chain except the last, which marks that
     * another sequence follows.
     */
    private static final int FLAG_CHAINED = 0x01;

    /**
     * Shared argument array for sequences that have no arguments, such as begin line.
     */
    private static final byte[] ARGS_EMPTY = new byte[0];

    /**
     * The {@link PTOCAHandler} to handle the individual PTOCA records.
     */
    public final PTOCAHandler mHandler;

    private final StructuredFieldConsumer mStructuredFieldConsumer;
    /**
     * Holds the body of the field being built; it is reset after each emitted field, so its size
     * is always the size of the current chunk.
     */
    private final ByteArrayOutputStream mBAOS;

    /**
     * With the default Integer.MAX_VALUE, ensureAvailableSpace never triggers a split, so
     * everything goes into one field until endStructuredField or close is called.
     */
    private int mMaxChunkLength = Integer.MAX_VALUE;

    /**
     * True while a chain is open, meaning the prefix has been written and mFunction and mArgs hold
     * a sequence that is not yet in mBAOS.
     */
    private boolean mIsControlSequenceChain = false;
    private int mFunction;
    private byte[] mArgs;

    public PTOCAWriter(StructuredFieldConsumer structuredFieldConsumer)
    {
        // The handler writes through this writer's private methods, so every record sent to
        // mHandler ends up in mBAOS.
        mHandler = new PTOCAWriterHandler();
        mStructuredFieldConsumer = structuredFieldConsumer;
        mBAOS = new ByteArrayOutputStream();
    }

    /**
     * Sets the maximum PresentationText field chunk length. If a chunk would grow bigger than the limit, the current Presentation Text field is ended. By default all PTOCA data is written
     * to a single field.
     * 
     * @param maxChunkLength The maximum chunk length.
     */
    public void setMaxChunkLength(int maxChunkLength)
    {
        mMaxChunkLength = maxChunkLength;
    }

    /**
     * Closes the writer.
     */
    @Override
    public void close() throws IOException
    {
        // Flushes the held sequence and emits any remaining bytes before the buffer is closed.
        endStructuredField();
        mBAOS.close();
    }

    private void addFreeText(byte[] data) throws IOException
    {
        // Free text cannot sit inside a chain, so the held sequence is written first as the
        // unchained last member, and the chain is closed.
        flushControlSequenceChain();
        ensureAvailableSpace(data.length);
        mBAOS.write(data);
    }

    private void addControlSequence(int function, byte[] args) throws IOException
    {
        // Chain prefix (only when starting a new chain) + length byte + function byte + arguments
        int controlSequenceLength = (mIsControlSequenceChain ? 0 : 2) + 1 + 1 + args.length;

        ensureAvailableSpace(controlSequenceLength);
        // The first sequence of a chain writes only the prefix and is then held back, because its
        // chained flag depends on whether another sequence follows.
        if (!mIsControlSequenceChain)
        {
            mBAOS.write(0x2B);
            mBAOS.write(0xD3);
            mIsControlSequenceChain = true;
        }
        else
        {
            // A new sequence has arrived, so the held one is no longer last and is written with
            // FLAG_CHAINED set.
            doWriteControlSequence(mFunction | FLAG_CHAINED, mArgs);
        }

        // The new sequence becomes the held one; flushControlSequenceChain later writes it with
        // the flag clear.
        mFunction = function;
        mArgs = args;
    }

    private void ensureAvailableSpace(int requiredSpace) throws IOException
    {
        // The held sequence still has to be written into this chunk, taking its length byte,
        // function byte and arguments, so its size counts against the limit too.
        int deferredDataSize = mIsControlSequenceChain ? (1 + 1 + mArgs.length) : 0;
        // Example with a limit of 10: the buffer holds 6 bytes (a 2-byte prefix and one chained
        // sequence with 2 arguments). The held sequence with 2 arguments adds 4 bytes, and a new
        // 2-argument sequence needs 4 more. Since 6 + 4 + 4 = 14 > 10, the field ends: the held
        // sequence is flushed, 10 bytes are emitted, and the new sequence starts a fresh chain.
        if (mBAOS.size() + deferredDataSize + requiredSpace > mMaxChunkLength)
        {
            endStructuredField();
        }
    }

    /**
     * Ends the current PTOCA structured field.
     */
    public void endStructuredField() throws IOException
    {
        // The held sequence must reach the buffer before it is emitted, or it would be lost or
        // carried into the next field.
        flushControlSequenceChain();
        mBAOS.flush();
        // An empty buffer emits no field, so calling this twice in a row, or closing right after a
        // split, produces no empty fields.
        if (mBAOS.size() > 0)
        {
            StructuredField structuredField = new StructuredField(0xD3EE9B, 0, null, mBAOS.toByteArray());
            mStructuredFieldConsumer.write(structuredField);
            // Clears the buffer so the next chunk starts at size zero; ensureAvailableSpace relies
            // on this.
            mBAOS.reset();
        }
    }

    private void flushControlSequenceChain() throws IOException
    {
        if (mIsControlSequenceChain)
        {
            // Written with the function code unchanged, so the chained flag stays clear on the
            // last sequence of the chain.
            doWriteControlSequence(mFunction, mArgs);
            mIsControlSequenceChain = false;
        }
    }

    /**
     * The length byte counts itself, the function byte and the arguments.
     * ByteArrayOutputStream.write(int) keeps only the low eight bits, so it can only represent
     * argument arrays of up to 253 bytes.
     */
    private void doWriteControlSequence(int function, byte[] args) throws IOException
    {
        // Write control sequence length
        mBAOS.write(args.length + 1 + 1);

        // Write function byte (includes chaining information)
        mBAOS.write(function);

        // Write arguments
        mBAOS.write(args);
    }

    /**
     * Each method builds the argument bytes for one PTOCA record and passes them with that
     * record's function code. Only freeText goes through addFreeText, outside any chain.
     */
    private final class PTOCAWriterHandler implements PTOCAHandler
    {
        @Override
        public void setInlineMargin(Integer displacement) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, AFPSpecialValues.replace(displacement, null, 0xffff));
            addControlSequence(0xC0, args);
        }

        @Override
        public void setIntercharacterAdjustment(Integer adjustment, PTOCAAdjustmentDirection direction) throws IOException
        {
            // The direction byte is optional, so the argument array is 3 bytes long only when a
            // direction is given.
            byte[] args = new byte[(direction != null) ? 3 : 2];
            ByteArrayUtil.setWord(args, 0, AFPSpecialValues.replace(adjustment, null, 0xffff));
            if (direction != null)
                ByteArrayUtil.setByte(args, 2, direction.mCode);
            addControlSequence(0xC2, args);
        }

        @Override
        public void setVariableSpaceCharacterIncrement(Integer increment) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, AFPSpecialValues.replace(increment, null, 0xffff));
            addControlSequence(0xC4, args);
        }

        @Override
        public void absoluteMoveInline(int displacement) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, displacement);
            addControlSequence(0xC6, args);
        }

        @Override
        public void relativeMoveInline(int increment) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, increment);
            addControlSequence(0xC8, args);
        }

        @Override
        public void setBaselineIncrement(Integer increment) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, AFPSpecialValues.replace(increment, null, 0xffff));
            addControlSequence(0xD0, args);
        }

        @Override
        public void absoluteMoveBaseline(int displacement) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, displacement);
            addControlSequence(0xD2, args);
        }

        @Override
        public void relativeMoveBaseline(int increment) throws IOException
        {
            byte[] args = new byte[2];
            ByteArrayUtil.setWord(args, 0, increment);
            addControlSequence(0xD4, args);
        }

        @Override
        public void beginLine() throws IOException
        {
            addControlSequence(0xD8, ARGS_EMPTY);
        }

        @Override
        public void setTextOrientation(AFPRotation rotationInline, AFPRotation rotationBaseline) throws IOException
        {
            byte[] args = new byte[4];
            ByteArrayUtil.setWord(args, 0, AFPRotation.toRaw(rotationInline));
            ByteArrayUtil.setWord(args, 2, AFPRotation.toRaw(rotationBaseline));
            addControlSequence(0xF6, args);
        }

        @Override
        public void transparentData(byte[] text) throws IOException
        {
            addControlSequence(0xDA, text);
        }

        @Override
        public void repeatString(int repeatLength, byte[] text) throws IOException
        {
            // The arguments are the 2-byte repeat length followed by the text bytes; for example,
            // 3 text bytes give 5 argument bytes.
            byte[] args = new byte[text.length + 2];
            ByteArrayUtil.setWord(args, 0, repeatLength);
            System.arraycopy(text, 0, args, 2, text.length);
            addControlSequence(0xEE, args);
        }

        @Override
        public void noOperation(byte[] data) throws IOException
        {
            addControlSequence(0xF8, data);
        }

        @Override
        public void drawIAxisRule(int length, Double width) throws IOException
        {
            byte[] args = new byte[(width != null) ? 5 : 2];
            ByteArrayUtil.setWord(args, 0, length);
            if (width != null)
            {
                // The width is stored as fixed point with 8 fractional bits; for example, 1.5
                // becomes 384 (0x000180) in three bytes.
                int widthRaw = (int) Math.round(width.doubleValue() * 256);
                ByteArrayUtil.set3Bytes(args, 2, widthRaw);
            }
            addControlSequence(0xE4, args);
        }

        @Override
        public void drawBAxisRule(int length, Double width) throws IOException
        {
            byte[] args = new byte[(width != null) ? 5 : 2];
            ByteArrayUtil.setWord(args, 0, length);
            if (width != null)
            {
                int widthRaw = (int) Math.round(width.doubleValue() * 256);
                ByteArrayUtil.set3Bytes(args, 2, widthRaw);
            }
            addControlSequence(0xE6, args);
        }

        @Override
        public void setTextColor(AFPColor foregroundColor, Integer precision) throws IOException
        {
            byte[] args = new byte[(precision != null) ? 3 : 2];
            // A null colour is written as 0xffff, and the precision byte is only added when a
            // precision is given.
            int foregroundColorRaw = (foregroundColor != null) ? foregroundColor.mValue : 0xffff;
            ByteArrayUtil.setWord(args, 0, foregroundColorRaw);
            if (precision != null)
                ByteArrayUtil.setByte(args, 2, precision);
            addControlSequence(0x74, args);
        }

        @Override
        public void setExtendedTextColor(AFPProcessColor color) throws IOException
        {
            addControlSequence(0x80, color.toByteArray());
        }

        @Override
        public void setCodedFontLocal(Integer lid) throws IOException
        {
            byte[] args = new byte[1];
            ByteArrayUtil.setByte(args, 0, AFPSpecialValues.replace(lid, null, 0xff));
            addControlSequence(0xF0, args);
        }

        @Override
        public void beginSuppression(int lid) throws IOException
        {
            byte[] args = new byte[1];
            ByteArrayUtil.setByte(args, 0, lid);
            addControlSequence(0xF2, args);
        }

        @Override
        public void endSuppression(int lid) throws IOException
        {
            byte[] args = new byte[1];
            ByteArrayUtil.setByte(args, 0, lid);
            addControlSequence(0xF4, args);
        }

        @Override
        public void overstrike(int bypass, int overstrikeCharacter) throws IOException
        {
            byte[] args = new byte[3];
            ByteArrayUtil.setByte(args, 0, bypass);
            ByteArrayUtil.setWord(args, 1, overstrikeCharacter);
            addControlSequence(0x72, args);
        }

        @Override
        public void underscore(int bypass) throws IOException
        {
            byte[] args = new byte[1];
            ByteArrayUtil.setByte(args, 0, bypass);
            addControlSequence(0x76, args);
        }

        @Override
        public void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction, Integer precision, Integer increment) throws IOException
        {
            // Storage size depends on non-null arguments
            byte[] args = new byte[(increment != null) ? 4 : (precision != null) ? 2 : 1];

            // The array is 1 byte long with neither option, 2 bytes with a precision, and 4 bytes
            // with an increment. If an increment is given without a precision, byte 1 stays zero.
            ByteArrayUtil.setByte(args, 0, direction.mCode);
            if (precision != null)
                ByteArrayUtil.setByte(args, 1, precision);
            if (increment != null)
                ByteArrayUtil.setWord(args, 2, increment);
            addControlSequence(0x78, args);
        }

        @Override
        public void freeText(byte[] text) throws IOException
        {
            // Text is not chained, so it ends any open chain before its bytes are appended.
            addFreeText(text);
        }
    }
}
