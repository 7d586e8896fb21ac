/*
 * Parses and writes "begin" structured fields whose data is an eight-byte token name, a run of
 * reserved bytes, and then triplets. When reading, each parsed triplet is applied in order to the
 * accessor's TripletContext. The charset in effect at a REPLACE_FIRST_GID_NAME FQN triplet is
 * remembered, and initFromTriplets then takes the name. When writing, defaultToStructuredField
 * sends the caller's triplets through preprocessTriplets, which rejects that FQN type and adds it
 * back as a placeholder when a charset was remembered. It then turns everything into raw triplets
 * and lays out the bytes. Subclasses supply the type ID, the reserved length and any extra
 * triplets.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.RawTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractBeginStructuredField extends AbstractParsedStructuredField {

    /**
     * First token name from parsed data, or the name given to the String constructor; null when
     * there is none.
     */
    public String mName;

    /**
     * Set only while parsing. When it is non-null, writing appends a REPLACE_FIRST_GID_NAME
     * placeholder, and the data is written even without a name or triplets. If several such
     * triplets are read, the last one's charset wins.
     */
    public Charset mReplaceFirstGIDNameCharset;

    protected AbstractBeginStructuredField(int typeID, String name) {
        super(typeID);
        mName = name;
    }

    protected AbstractBeginStructuredField(int typeID, StructuredFieldAccessor accessor) throws IOException {
        super(typeID, accessor);
        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
        TripletContext tripletContext = accessor.getTripletContext();
        for (AbstractParsedTriplet triplet : parsedTripletInfo.mTriplets) {
            // The charset is read before this triplet is applied to the context, so it is the
            // charset left by the triplets that came earlier.
            if (triplet instanceof FQNTriplet && ((FQNTriplet) triplet).mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME)
                mReplaceFirstGIDNameCharset = tripletContext.mCharset;
            triplet.applyToTripletContext(tripletContext);
        }
        // Runs after every triplet has updated the context, so overrides see the complete parsed
        // info.
        initFromTriplets(parsedTripletInfo);
    }

    protected void initFromTriplets(ParsedTripletInfo parsedTripletInfo) throws AFPException {
        // An empty name list gives null; any names after the first are ignored.
        mName = !parsedTripletInfo.mTokenNames.isEmpty() ? parsedTripletInfo.mTokenNames.get(0) : null;
    }

    /**
     * Resulting data is the 8 name bytes, then reservedLength zero bytes, then the raw triplets.
     * It is empty only when there is no name, no triplet argument and no remembered charset.
     */
    protected StructuredField defaultToStructuredField(TripletContext context, int reservedLength, AbstractParsedTriplet... triplets) throws AFPException {
        List<AbstractParsedTriplet> tripletList = preprocessTriplets(triplets, context);
        ParsedTripletInfo parsedTripletInfo = new ParsedTripletInfo(
                mTypeID,
                context.mCharset,
                context,
                Arrays.asList(mName),
                tripletList,
                Collections.EMPTY_LIST
        );
        // Raw conversion gets its own TripletContext built from context rather than context
        // itself.
        RawTripletInfo rawTripletInto = SFTripletUtil.makeRawTripletInfo(parsedTripletInfo, new TripletContext(context));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] rawName = !rawTripletInto.mTokenNames.isEmpty() ? rawTripletInto.mTokenNames.get(0) : null;
            // An empty encoded name is treated like no name, so it becomes eight zero bytes rather
            // than eight padding spaces.
            if (rawName != null && rawName.length == 0) rawName = null;
            // This counts the triplets passed in, nulls included, not the processed list. The
            // placeholder alone also counts as data. With no name, no arguments and no placeholder,
            // the data stays empty.
            if (rawName != null || triplets.length > 0 || mReplaceFirstGIDNameCharset != null) {
                if (rawName != null) {
                    byte[] nameBytes = new byte[8];
                    Charset charset = SFTripletUtil.determineTokenNameCharsetRaw(rawTripletInto, context);
                    // Pads the encoded name to eight bytes with a space encoded in the charset
                    // chosen for token names.
                    ByteArrayUtil.setPaddedBytes(nameBytes, 0, 8, " ".getBytes(charset), rawName);
                    baos.write(nameBytes);
                } else {
                    baos.write(new byte[8]);
                }
                // For example, BeginDocument passes 2, so its triplets start at byte offset 10: 8
                // name bytes plus 2 zero bytes.
                baos.write(new byte[reservedLength]);
                RawTripletWriter tripletWriter = new RawTripletWriter(baos);
                for (RawTriplet rawTriplet : rawTripletInto.mTriplets) {
                    tripletWriter.write(rawTriplet);
                }
                tripletWriter.close();
            }
            baos.close();
            return new StructuredField(mTypeID, 0, null, baos.toByteArray());
        } catch (AFPException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    private List<AbstractParsedTriplet> preprocessTriplets(AbstractParsedTriplet[] triplets, TripletContext context) {
        // A separate context tracks the charset that the caller's triplets leave in effect, which
        // decides whether the placeholder needs a charset switch.
        context = new TripletContext(context);
        List<AbstractParsedTriplet> tripletList = new ArrayList<AbstractParsedTriplet>();
        for (AbstractParsedTriplet triplet : triplets) {
            if (triplet != null) {
                // Callers may not supply this FQN type; it enters the output only through the
                // placeholder driven by mReplaceFirstGIDNameCharset.
                if (triplet instanceof FQNTriplet && ((FQNTriplet) triplet).mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME)
                    throw new IllegalArgumentException(String.format("%s is not allowed here.", FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME));
                tripletList.add(triplet);
                triplet.applyToTripletContext(context);
            }
        }
        if (mReplaceFirstGIDNameCharset != null) {
            addReplaceFirstGIDNamePlaceholder(tripletList, context);
        }
        return tripletList;
    }

    private void addReplaceFirstGIDNamePlaceholder(List<AbstractParsedTriplet> tripletList, TripletContext context) {
        // Compared by reference. For example, with context charset A and remembered charset B, the
        // list gains CGCSGID(A), CGCSGID(B), the FQN placeholder, then CGCSGID(A). If the charsets
        // are the same, only the placeholder is added.
        boolean isCharsetSwitchRequired = context.mCharset != mReplaceFirstGIDNameCharset;
        if (isCharsetSwitchRequired) {
            tripletList.add(new CGCSGIDTriplet(context.mCharset));
            tripletList.add(new CGCSGIDTriplet(mReplaceFirstGIDNameCharset));
        }
        tripletList.add(new FQNTriplet(FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME, FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME));
        if (isCharsetSwitchRequired)
            tripletList.add(new CGCSGIDTriplet(context.mCharset));
    }

}
