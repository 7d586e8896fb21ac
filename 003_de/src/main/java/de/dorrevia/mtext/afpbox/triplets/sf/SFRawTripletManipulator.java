/*
 * Locates token names and triplets inside the data of a Structured Field and rewrites them, with
 * one nested subclass per field layout. Each subclass's read walks an InputStream positioned at
 * the field data and returns a RawTripletInfo holding the top-level token names, the top-level
 * triplets and per-group entries. Its replace walks the same layout again from the start of an
 * input stream while copying it to an output stream, substituting the names and triplets from a
 * RawTripletInfo. Layouts differ in where an eight-byte token name sits, whether triplets follow,
 * and whether the data is split into length-prefixed or fixed-size repeating groups. The protected
 * helpers hold the shared walking logic and the error messages, which all name the field by its
 * type ID.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.BoundedInputStream;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletReader;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Read and write token-names and triplets from and to Structured Fields.
 */
abstract class SFRawTripletManipulator
{
    /**
     * Eight bytes all set to 0xFF, written in place of a token name whenever the name to write is
     * null.
     */
    private static final byte[] TOKEN_NAME_NULL =
    {
        -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Structured field type ID; stored in each RawTripletInfo that read returns and formatted with
     * SFTypeIDs into every error message.
     */
    protected final int mTypeID;

    /**
     * Private, so only the nested subclasses below can extend this class.
     */
    private SFRawTripletManipulator(int typeID)
    {
        super();
        mTypeID = typeID;
    }

    /**
     * Parses the field data from its first byte and returns token names and triplets in the shape
     * of this layout; replace expects info of that same shape.
     */
    public abstract RawTripletInfo read(InputStream dataIn)
            throws IOException;

    /**
     * Copies the field data from dataIn to dataOut, replacing token names and triplets with those
     * in info; tripletContext goes to SFTripletUtil to pick the charset for new token names. Every
     * subclass throws AFPDataException when info does not fit its layout.
     */
    public abstract void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
            TripletContext tripletContext)
            throws IOException;

    /**
     * Returns zero or one raw eight-byte token name and moves dataIn to skipToOffset. A negative
     * tokenNameOffset means the layout has no name slot, so the stream only skips ahead. Example:
     * offset 4 with skipTo 16 skips 4 bytes, reads 8, then skips 16 - (4 + 8) = 4 more.
     */
    protected List<byte[]> readRawTokenNameAndSkipTo(InputStream dataIn, int tokenNameOffset,
            boolean isTokenNameMandatory, int skipToOffset)
            throws IOException
    {
        if (tokenNameOffset >= 0)
        {
            StreamUtil.trySkipNBytes(dataIn, tokenNameOffset);
            byte[] rawTokenName = new byte[8];
            int bytesRead = StreamUtil.readUntilDone(dataIn, rawTokenName);
            // A mandatory name needs all 8 bytes; an optional name cut short by end of data is
            // still returned, with its missing tail left as zero bytes.
            if (isTokenNameMandatory && bytesRead < 8)
            {
                throw new AFPDataException(
                        String.format("Token name mandatory but missing in %s.", SFTypeIDs.toString(mTypeID)));
            }
            // Nothing at all was read, so an optional name is reported as absent rather than as
            // eight zero bytes.
            if (bytesRead <= 0)
            {
                return Collections.EMPTY_LIST;
            }
            StreamUtil.trySkipNBytes(dataIn, skipToOffset - (tokenNameOffset + bytesRead));
            return Collections.singletonList(rawTokenName);
        }
        else
        {
            StreamUtil.trySkipNBytes(dataIn, skipToOffset);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Writes dataIn's bytes up to skipToOffset into dataOut, substituting the token name from
     * info, and leaves both streams at skipToOffset so the caller can write triplets or copy the
     * rest. bytesWritten counts output bytes and drives the zero padding that keeps the output
     * layout intact when the input is shorter than the layout.
     */
    protected void replaceRawTokenNameAndSkipTo(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
            TripletContext tripletContext, int tokenNameOffset, boolean isTokenNameMandatory, int skipToOffset)
            throws IOException
    {
        int bytesWritten = 0;
        // No name slot in this layout: names in info are rejected, with the single exception
        // below, and the prefix is copied unchanged.
        if (tokenNameOffset < 0)
        {
            // A single token name is tolerated if an FQN triplet of type "replace first GID name" is present
            boolean hasReplaceFirstGIDName = false;
            // Every triplet is scanned; a match on any one of them is enough.
            for (RawTriplet triplet : info.mTriplets)
            {
                if (triplet.mTripletID == 2 && triplet.mContent.length >= 1)
                {
                    if (ByteArrayUtil.getByte(triplet.mContent, 0) == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME.mCode)
                    {
                        hasReplaceFirstGIDName = true;
                    }
                }
            }

            // Names are rejected unless a replace-first-GID-name FQN triplet is present and there
            // is exactly one name; that lone name is accepted but not written, since this branch
            // only copies bytes.
            if (!info.mTokenNames.isEmpty() && (!hasReplaceFirstGIDName || info.mTokenNames.size() > 1))
            {
                throw new AFPDataException(
                        String.format("Token names are not allowed in %s.", SFTypeIDs.toString(mTypeID)));
            }

            bytesWritten += StreamUtil.tryCopyNBytes(dataIn, dataOut, skipToOffset);
        }
        else
        {
            // A list holding a single null counts as missing when the name is mandatory.
            if (isTokenNameMandatory && (info.mTokenNames.isEmpty() || info.mTokenNames.get(0) == null))
            {
                throw new AFPDataException("Token name mandatory but missing.");
            }
            if (info.mTokenNames.size() > 1)
            {
                throw new AFPDataException(
                        String.format("Only one token name allowed in %s.", SFTypeIDs.toString(mTypeID)));
            }

            // An empty list is treated like a null name and is written as TOKEN_NAME_NULL below.
            byte[] tokenName = !info.mTokenNames.isEmpty() ? info.mTokenNames.get(0) : null;

            bytesWritten += StreamUtil.tryCopyNBytes(dataIn, dataOut, tokenNameOffset);
            // The whole prefix was copied, so the old eight-byte name that follows is skipped
            // rather than copied. Otherwise the input ended early and the gap is filled with zero
            // bytes; e.g. offset 10 with only 6 bytes copied writes 4 zeros, so the new name still
            // lands at offset 10.
            if (bytesWritten >= tokenNameOffset)
            {
                StreamUtil.trySkipNBytes(dataIn, 8);
            }
            else
            {
                byte[] data = new byte[tokenNameOffset - bytesWritten];
                dataOut.write(data);
                bytesWritten += data.length;
            }
            if (tokenName != null)
            {
                // The charset comes from info and tripletContext; the name is padded out to eight
                // bytes with that charset's encoding of a space.
                Charset charset = SFTripletUtil.determineTokenNameCharsetRaw(info, tripletContext);
                dataOut.write(ByteArrayUtil.newPaddedBytes(8, " ".getBytes(charset), tokenName));
                bytesWritten += 8;
            }
            else
            {
                dataOut.write(TOKEN_NAME_NULL);
                bytesWritten += 8;
            }

            // Copies the fixed bytes between the end of the name and skipToOffset; when
            // skipToOffset equals the offset plus 8, this copies nothing.
            bytesWritten += StreamUtil.tryCopyNBytes(dataIn, dataOut, skipToOffset - bytesWritten);
        }
        // If the input ran out before skipToOffset, zero bytes fill the gap so that the triplets
        // start at the fixed offset; this happens only when triplets follow, and with no triplets
        // the output stays as short as the input.
        if (bytesWritten < skipToOffset && !info.mTriplets.isEmpty())
        {
            byte[] data = new byte[skipToOffset - bytesWritten];
            dataOut.write(data);
            bytesWritten += data.length;
        }
    }

    /**
     * Reads fixed-size groups of groupLength bytes until end of data and collects, for each group,
     * one eight-byte name per entry in inGroupTokenNameOffsets, in that order. Groups carry no
     * triplets, and the result has no top-level names or triplets. Empty data gives an empty group
     * list.
     */
    protected RawTripletInfo readTokenNamesFromRepeatingGroups(int typeID, InputStream dataIn, int groupLength,
            int[] inGroupTokenNameOffsets)
            throws IOException
    {
        List<RawRepeatingGroupInfo> rawRepeatingGroups = new ArrayList<>();
        while (true)
        {
            byte[] buffer = new byte[groupLength];
            int bytesRead = StreamUtil.readUntilDone(dataIn, buffer);
            // A clean end between groups stops the loop; a partial group is an error.
            if (bytesRead <= 0)
            {
                break;
            }
            else if (bytesRead < groupLength)
            {
                throw newInvalidRepeatingGroupException();
            }

            List<byte[]> rawTokenNames = new ArrayList<>();
            for (int i = 0; i < inGroupTokenNameOffsets.length; i++)
            {
                // Offsets are relative to the start of the group; e.g. offset 2 copies buffer
                // bytes 2 through 9.
                byte[] rawTokenName =
                        Arrays.copyOfRange(buffer, inGroupTokenNameOffsets[i], inGroupTokenNameOffsets[i] + 8);
                rawTokenNames.add(rawTokenName);
            }
            rawRepeatingGroups.add(new RawRepeatingGroupInfo(rawTokenNames, Collections.EMPTY_LIST));
        }
        return new RawTripletInfo(typeID, Collections.EMPTY_LIST, Collections.EMPTY_LIST, rawRepeatingGroups);
    }

    /**
     * Counterpart of readTokenNamesFromRepeatingGroups. For each group in info it reads one
     * fixed-size group from dataIn, overwrites that group's name slots with its names in order,
     * and writes the whole group out, so all other group bytes pass through unchanged. The number
     * of groups in info must equal the number in the data, and each group must carry exactly one
     * name per offset.
     */
    protected void replaceTokenNamesInRepeatingGroups(int typeID, InputStream dataIn, OutputStream dataOut,
            RawTripletInfo info, TripletContext tripletContext, int groupLength, int[] inGroupTokenNameOffsets)
            throws IOException
    {
        // In this layout, names and triplets are only accepted inside groups.
        if (!info.mTokenNames.isEmpty() || !info.mTriplets.isEmpty())
        {
            throw newRepeatingGroupsMandatoryException();
        }

        for (RawRepeatingGroupInfo repeatingGroup : info.mRepeatingGroups)
        {
            if (!repeatingGroup.mTriplets.isEmpty())
            {
                throw newUnsupportedTripletsException();
            }

            byte[] buffer = new byte[groupLength];
            int bytesRead = StreamUtil.readUntilDone(dataIn, buffer);
            // The data ended while info still had groups left.
            if (bytesRead <= 0)
            {
                throw new AFPDataException("Repeating group count mismatch.");
            }
            else if (bytesRead < groupLength)
            {
                throw newInvalidRepeatingGroupException();
            }
            if (repeatingGroup.mTokenNames.size() != inGroupTokenNameOffsets.length)
            {
                throw new AFPDataException("Token name count mismatch.");
            }

            Iterator<byte[]> tokenNameIterator = repeatingGroup.mTokenNames.iterator();
            for (int i = 0; i < inGroupTokenNameOffsets.length; i++)
            {
                // The charset is derived from the group itself, not from the top-level info.
                Charset charset = SFTripletUtil.determineTokenNameCharsetRaw(repeatingGroup, tripletContext);
                byte[] tokenName = tokenNameIterator.next();

                ByteArrayUtil.setPaddedBytes(buffer, inGroupTokenNameOffsets[i], 8, " ".getBytes(charset), tokenName);
            }

            dataOut.write(buffer);
        }
        // All groups of info have been consumed, so any further byte means the data holds more
        // groups than info.
        if (dataIn.read() != -1)
        {
            throw new AFPDataException("Repeating group count mismatch.");
        }
    }

    /**
     * Exception factories: callers throw the returned exception, and each message names the field
     * through SFTypeIDs.
     */
    protected AFPException newInvalidRepeatingGroupException()
    {
        return new AFPDataException(
                String.format("Invalid repeating group format in %s.", SFTypeIDs.toString(mTypeID)));
    }

    protected AFPDataException newUnsupportedTokenNamesException()
    {
        return new AFPDataException(
                String.format("%s does not support token names.", SFTypeIDs.toString(mTypeID)));
    }

    protected AFPDataException newUnsupportedTripletsException()
    {
        return new AFPDataException(
                String.format("%s does not support triplets.", SFTypeIDs.toString(mTypeID)));
    }

    protected AFPDataException newUnsupportedRepeatingGroupsException()
    {
        return new AFPDataException(
                String.format("%s does not support repeating groups.", SFTypeIDs.toString(mTypeID)));
    }

    protected AFPDataException newRepeatingGroupsMandatoryException()
    {
        return new AFPDataException(
                String.format("%s must be organized into repeating groups.", SFTypeIDs.toString(mTypeID)));
    }

    /**
     * Layout with at most one token name at a fixed offset, or none when that offset is negative,
     * followed by one run of triplets from mFirstTripletOffset to the end of the data.
     */
    public static final class SingleBlock extends SFRawTripletManipulator
    {
        private final int mTokenNameOffset;
        private final boolean mIsTokenNameMandatory;
        private final int mFirstTripletOffset;

        public SingleBlock(int typeID, int tokenNameOffset, boolean isTokenNameMandatory, int firstTripletOffset)
        {
            super(typeID);
            mTokenNameOffset = tokenNameOffset;
            mIsTokenNameMandatory = isTokenNameMandatory;
            mFirstTripletOffset = firstTripletOffset;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            // Leaves dataIn at the first triplet, so the reader consumes triplets up to the end of
            // the data.
            List<byte[]> rawTokenNames =
                    this.readRawTokenNameAndSkipTo(dataIn, mTokenNameOffset, mIsTokenNameMandatory, mFirstTripletOffset);
            RawTripletReader tripletReader = new RawTripletReader(dataIn);
            List<RawTriplet> rawTriplets = tripletReader.readAll();
            return new RawTripletInfo(mTypeID, rawTokenNames, rawTriplets, Collections.EMPTY_LIST);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            if (!info.mRepeatingGroups.isEmpty())
            {
                throw newUnsupportedRepeatingGroupsException();
            }

            // The fixed part is written first, then the new triplets; the old triplets are never
            // copied, so the list in info replaces them entirely.
            this.replaceRawTokenNameAndSkipTo(dataIn, dataOut, info, tripletContext, mTokenNameOffset,
                    mIsTokenNameMandatory, mFirstTripletOffset);

            try (RawTripletWriter tripletWriter = new RawTripletWriter(dataOut))
            {
                tripletWriter.writeAll(info.mTriplets);
            }
        }
    }

    /**
     * Layout where, after mFirstGroupOffset bytes, the data is a sequence of groups. Each group
     * starts with a two-byte big-endian length that counts the whole group, including the length
     * field itself, and holds triplets from mInGroupFirstTripletOffset to its end. Token names are
     * not supported.
     */
    public static final class RepeatingGroups extends SFRawTripletManipulator
    {
        private final int mFirstGroupOffset;
        private final int mInGroupFirstTripletOffset;

        public RepeatingGroups(int typeID, int firstGroupOffset, int inGroupFirstTripletOffset)
        {
            super(typeID);
            mFirstGroupOffset = firstGroupOffset;
            mInGroupFirstTripletOffset = inGroupFirstTripletOffset;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            // A short prefix is an error here, unlike in SingleBlock.
            if (StreamUtil.trySkipNBytes(dataIn, mFirstGroupOffset) < mFirstGroupOffset)
            {
                throw new AFPDataException("End of data reached before repeating groups started.");
            }

            List<RawRepeatingGroupInfo> rawRepeatingGroups = new ArrayList<>();
            while (true)
            {
                // Each group starts with a two-byte big-endian length
                int length = dataIn.read();
                if (length == -1)
                {
                    break;
                }

                length = (length << 8) | dataIn.read();
                // If the second byte is missing, read returns -1, and OR-ing -1 into the shifted
                // value yields -1, so this check catches a truncated length field.
                if (length == -1)
                {
                    throw this.newInvalidRepeatingGroupException();
                }

                // Skips the group header bytes between the length field and the first triplet.
                if (StreamUtil.trySkipNBytes(dataIn, mInGroupFirstTripletOffset - 2)
                        < mInGroupFirstTripletOffset - 2)
                {
                    throw this.newInvalidRepeatingGroupException();
                }

                // Limits the reader to this group's triplet bytes so it cannot run into the next
                // group; e.g. length 20 with offset 4 gives 16 triplet bytes.
                InputStream groupIn = new BoundedInputStream(dataIn, length - mInGroupFirstTripletOffset);
                RawTripletReader tripletReader = new RawTripletReader(groupIn);
                rawRepeatingGroups.add(new RawRepeatingGroupInfo(Collections.EMPTY_LIST, tripletReader.readAll()));
            }
            return new RawTripletInfo(mTypeID, Collections.EMPTY_LIST, Collections.EMPTY_LIST, rawRepeatingGroups);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            if (!info.mTokenNames.isEmpty() || !info.mTriplets.isEmpty())
            {
                throw newRepeatingGroupsMandatoryException();
            }

            // The prefix before the first group is copied unchanged.
            StreamUtil.tryCopyNBytes(dataIn, dataOut, mFirstGroupOffset);

            // Groups in info are paired with groups in the data by position.
            Iterator<RawRepeatingGroupInfo> repeatingGroupIterator = info.mRepeatingGroups.iterator();
            while (true)
            {
                int inputLength = dataIn.read();
                if (inputLength < 0)
                {
                    break;
                }

                inputLength = (inputLength << 8) | dataIn.read();
                // The same -1 check as in read catches a truncated length field.
                if (inputLength < 0)
                {
                    throw newInvalidRepeatingGroupException();
                }

                if (!repeatingGroupIterator.hasNext())
                {
                    throw new AFPDataException("Repeating group count mismatch.");
                }
                RawRepeatingGroupInfo repeatingGroup = repeatingGroupIterator.next();

                if (!repeatingGroup.mTokenNames.isEmpty())
                {
                    throw newUnsupportedTokenNamesException();
                }

                // Triplets are buffered first because the group's new length has to be written
                // before them.
                ByteArrayOutputStream tripletBAOS = new ByteArrayOutputStream();
                try (RawTripletWriter tripletWriter = new RawTripletWriter(tripletBAOS))
                {
                    tripletWriter.writeAll(repeatingGroup.mTriplets);
                }

                // The new length counts the header plus the new triplets; e.g. offset 4 and 10
                // triplet bytes give 14, written as the bytes 0x00 and 0x0E.
                int outputLength = mInGroupFirstTripletOffset + tripletBAOS.size();
                dataOut.write((byte) (outputLength >> 8) & 0xFF);
                dataOut.write((byte) outputLength & 0xFF);

                // The header bytes after the length field are copied unchanged.
                if (StreamUtil.tryCopyNBytes(dataIn, dataOut, mInGroupFirstTripletOffset - 2)
                        < mInGroupFirstTripletOffset - 2)
                {
                    throw this.newInvalidRepeatingGroupException();
                }

                tripletBAOS.writeTo(dataOut);
                // The old triplets are skipped, not copied; their size is the old length minus the
                // header.
                int remainingBytesToSkip = inputLength - mInGroupFirstTripletOffset;
                if (StreamUtil.trySkipNBytes(dataIn, remainingBytesToSkip) < remainingBytesToSkip)
                {
                    throw new AFPDataException("Repeating group corrupted: End of data reached.");
                }
            }
            // The data ended while info still had groups left.
            if (repeatingGroupIterator.hasNext())
            {
                throw new AFPDataException("Repeating group count mismatch.");
            }
        }
    }

    /**
     * Layout with exactly mCount mandatory token names placed back to back from mTokenNameOffset
     * and no triplets; on replace, any bytes after the names pass through unchanged.
     */
    public static final class TokenNamesWithoutTriplets extends SFRawTripletManipulator
    {
        private final int mTokenNameOffset;
        private final int mCount;

        public TokenNamesWithoutTriplets(int typeID, int tokenNameOffset, int count)
        {
            super(typeID);
            mTokenNameOffset = tokenNameOffset;
            mCount = count;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            List<byte[]> rawTokenNames = new ArrayList<>();
            if (StreamUtil.trySkipNBytes(dataIn, mTokenNameOffset) < mTokenNameOffset)
            {
                throw new AFPDataException("Invalid structured field.");
            }

            for (int i = 0; i < mCount; i++)
            {
                byte[] rawTokenName = new byte[8];
                // Every name must be complete; unlike readRawTokenNameAndSkipTo, there is no
                // optional case here.
                if (StreamUtil.readUntilDone(dataIn, rawTokenName) < 8)
                {
                    throw new AFPDataException("Token name mandatory but missing.");
                }
                rawTokenNames.add(rawTokenName);
            }
            return new RawTripletInfo(mTypeID, rawTokenNames, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            if (!info.mTriplets.isEmpty())
            {
                throw newUnsupportedTripletsException();
            }
            if (!info.mRepeatingGroups.isEmpty())
            {
                throw newUnsupportedRepeatingGroupsException();
            }

            if (StreamUtil.tryCopyNBytes(dataIn, dataOut, mTokenNameOffset) < mTokenNameOffset)
            {
                throw new AFPDataException("Invalid structured field.");
            }

            // This is checked after the prefix has been written, so dataOut may already hold bytes
            // when it throws.
            if (info.mTokenNames.size() != mCount)
            {
                throw new AFPDataException("Token name count mismatch.");
            }
            for (byte[] tokenName : info.mTokenNames)
            {
                // Each old name is skipped and its replacement is written in the same position.
                if (StreamUtil.trySkipNBytes(dataIn, 8) < 8)
                {
                    throw new AFPDataException("Token name mandatory but missing.");
                }
                if (tokenName != null)
                {
                    // The charset is determined from the top-level info, so it is the same for
                    // every name.
                    Charset charset = SFTripletUtil.determineTokenNameCharsetRaw(info, tripletContext);
                    dataOut.write(ByteArrayUtil.newPaddedBytes(8, " ".getBytes(charset), tokenName));
                }
                else
                {
                    dataOut.write(SFRawTripletManipulator.TOKEN_NAME_NULL);
                }
            }

            // Everything after the last name is copied unchanged.
            StreamUtil.copyAll(dataIn, dataOut);
        }
    }

    /**
     * Layout with at most one token name at a fixed offset, no triplets, and unchanged data after
     * the name.
     */
    public static final class TokenNameWithoutTriplets extends SFRawTripletManipulator
    {
        private final int mTokenNameOffset;
        private final boolean mIsTokenNameMandatory;

        public TokenNameWithoutTriplets(int typeID, int tokenNameOffset, boolean isTokenNameMandatory)
        {
            super(typeID);
            mTokenNameOffset = tokenNameOffset;
            mIsTokenNameMandatory = isTokenNameMandatory;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            // A skip target of -1 is passed; read only returns the names, so nothing here depends
            // on where the stream stops after the name.
            List<byte[]> rawTokenNames =
                    this.readRawTokenNameAndSkipTo(dataIn, mTokenNameOffset, mIsTokenNameMandatory, -1);
            return new RawTripletInfo(mTypeID, rawTokenNames, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            if (!info.mTriplets.isEmpty())
            {
                throw newUnsupportedTripletsException();
            }
            if (!info.mRepeatingGroups.isEmpty())
            {
                throw newUnsupportedRepeatingGroupsException();
            }

            // Stops right after the eight-byte name slot so that copyAll can pass the rest
            // through; with no triplets, no zero padding is added.
            this.replaceRawTokenNameAndSkipTo(dataIn, dataOut, info, tripletContext, mTokenNameOffset,
                    mIsTokenNameMandatory, mTokenNameOffset + 8);
            StreamUtil.copyAll(dataIn, dataOut);
        }
    }

    /**
     * Layout that opens with a one-byte group length and three reserved bytes, followed by
     * fixed-size groups of that length, each carrying token names at mInGroupTokenNameOffsets.
     */
    public static final class TokenNamesFromRepeatingGroupsWithLengthField extends SFRawTripletManipulator
    {
        private final int mMinGroupLength;
        private final int[] mInGroupTokenNameOffsets;

        public TokenNamesFromRepeatingGroupsWithLengthField(int typeID, int minGroupLength,
                int[] inGroupTokenNameOffsets)
        {
            super(typeID);
            mMinGroupLength = minGroupLength;
            mInGroupTokenNameOffsets = inGroupTokenNameOffsets;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            // read returns a value from 0 to 255 for this unsigned byte; a length below
            // mMinGroupLength is rejected before any group is read.
            int groupLength = dataIn.read();
            if (groupLength == -1)
            {
                throw new AFPDataException("Missing repeating group length.");
            }
            if (groupLength < mMinGroupLength)
            {
                throw new AFPDataException("Invalid repeating group length.");
            }

            // The reserved bytes are skipped on read and copied unchanged on replace.
            if (StreamUtil.trySkipNBytes(dataIn, 3) < 3)
            {
                throw new AFPDataException("Missing reserved bytes before repeating groups.");
            }

            return this.readTokenNamesFromRepeatingGroups(mTypeID, dataIn, groupLength, mInGroupTokenNameOffsets);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            int groupLength = dataIn.read();
            if (groupLength == -1)
            {
                throw new AFPDataException("Missing repeating group length.");
            }
            if (groupLength < mMinGroupLength)
            {
                throw new AFPDataException("Invalid repeating group length.");
            }

            // The length byte is written back unchanged, because names are fixed-width and
            // replacing them keeps every group the same size.
            dataOut.write(groupLength);
            StreamUtil.tryCopyNBytes(dataIn, dataOut, 3);

            this.replaceTokenNamesInRepeatingGroups(mTypeID, dataIn, dataOut, info, tripletContext, groupLength,
                    mInGroupTokenNameOffsets);
        }
    }

    /**
     * Layout of fixed-size groups of mGroupLength bytes starting at the first byte of the data,
     * with no header before them.
     */
    public static final class TokenNamesFromRepeatingGroupsWithConstantLength extends SFRawTripletManipulator
    {
        private final int mGroupLength;
        private final int[] mInGroupTokenNameOffsets;

        public TokenNamesFromRepeatingGroupsWithConstantLength(int typeID, int groupLength,
                int[] inGroupTokenNameOffsets)
        {
            super(typeID);
            mGroupLength = groupLength;
            mInGroupTokenNameOffsets = inGroupTokenNameOffsets;
        }

        @Override
        public RawTripletInfo read(InputStream dataIn)
                throws IOException
        {
            return this.readTokenNamesFromRepeatingGroups(mTypeID, dataIn, mGroupLength, mInGroupTokenNameOffsets);
        }

        @Override
        public void replace(InputStream dataIn, OutputStream dataOut, RawTripletInfo info,
                TripletContext tripletContext)
                throws IOException
        {
            this.replaceTokenNamesInRepeatingGroups(mTypeID, dataIn, dataOut, info, tripletContext, mGroupLength,
                    mInGroupTokenNameOffsets);
        }
    }
}
