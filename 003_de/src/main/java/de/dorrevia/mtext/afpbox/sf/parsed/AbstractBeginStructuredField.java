/*
 * Base for Begin structured fields that carry a token name and, optionally, the charset for a
 * replace-first-GID-name placeholder. The reading constructor parses all triplets and applies each
 * one to the accessor's triplet context in order, so each triplet sees the charset left by the
 * ones before it. The name is then taken from the first token name. defaultToStructuredField goes
 * the other way. It collects the extra triplets, adds the placeholder wrapped in charset switches
 * when needed, and turns everything into raw triplets. It then writes an 8-byte name, reserved
 * zero bytes and the triplets.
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
     * First token name of the parsed triplets, or null when there was none.
     */
    public String mName;

    /**
     * Charset to be used for replace-first-gid-name interpolation, see {@link FQNTriplet.FQNType#REPLACE_FIRST_GID_NAME}.
     * If not null, a placeholder triplet is written during conversion.
     */
    public Charset mReplaceFirstGIDNameCharset;

    protected AbstractBeginStructuredField(int typeID, String name) {
        super(typeID);
        mName = name;
    }

    /**
     * Build fields from raw structured field.
     */
    protected AbstractBeginStructuredField(int typeID, StructuredFieldAccessor accessor) throws IOException {
        super(typeID, accessor);

        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(accessor);
        TripletContext tripletContext = accessor.getTripletContext();

        // The FQN check runs before the triplet is applied, so the recorded charset is the one
        // left by earlier triplets. If several such FQN triplets occur, the last one wins.
        for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets) {
            //extract REPLACE_FIRST_GID_NAME charset
            if (parsedTriplet instanceof FQNTriplet  &&  ((FQNTriplet) parsedTriplet).mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
                mReplaceFirstGIDNameCharset = tripletContext.mCharset;
            }

            //apply triplet -> triplet context
            parsedTriplet.applyToTripletContext(tripletContext);
        }

        // Called while this constructor is still running, before a subclass's own field
        // initializers. Overrides should call this method to keep the name.
        initFromTriplets(parsedTripletInfo);
    }


    /**
     * Initialize fields by parsed triplets.
     */
    protected void initFromTriplets(ParsedTripletInfo parsedTripletInfo) throws AFPException {
        mName = (!parsedTripletInfo.mTokenNames.isEmpty() ? parsedTripletInfo.mTokenNames.get(0) : null);
    }

    /**
     * reservedLength is the number of zero bytes written between the name and the triplets. For
     * example, with reservedLength 2 and a name, the data is 8 name bytes, 2 zero bytes, then the
     * raw triplets.
     */
    protected StructuredField defaultToStructuredField(TripletContext tripletContext, int reservedLength, AbstractParsedTriplet... extraTriplets) throws AFPException {

        // The extras are applied to a separate context, so the caller's tripletContext still
        // describes the state before them.
        List<AbstractParsedTriplet> parsedTriplets = preprocessTriplets(extraTriplets, tripletContext);

        //split parsed triplets to raw triplets
        ParsedTripletInfo parsedTripletInfo = new ParsedTripletInfo(mTypeID, tripletContext.mCharset, tripletContext,
                Arrays.asList(mName), parsedTriplets, Collections.emptyList()
        );

        // The raw split gets a new TripletContext built from the caller's.
        RawTripletInfo rawTripletInfo = SFTripletUtil.makeRawTripletInfo(parsedTripletInfo, new TripletContext(tripletContext));

        try {
            //write data of structured field
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //name (maybe empty or null)
            byte[] rawName = !rawTripletInfo.mTokenNames.isEmpty() ? rawTripletInfo.mTokenNames.get(0) : null;
            // An empty encoded name is handled the same way as no name.
            if (rawName != null && rawName.length == 0) {
                rawName = null;
            }

            // The placeholder triplet alone counts as data. With no name, no extra triplets and
            // no placeholder, the field data is empty.
            boolean hasData = rawName != null || extraTriplets.length > 0 || mReplaceFirstGIDNameCharset != null;
            // When hasData is false the result has an empty data array and nothing below is
            // written. Otherwise the layout is always name slot, reserved bytes, triplets.
            if (hasData) {
                if (rawName != null) {
                    byte[] paddedName = new byte[8];
                    Charset nameCharset = SFTripletUtil.determineTokenNameCharsetRaw(rawTripletInfo, tripletContext);
                    // The 8 bytes are filled from rawName, with the space character encoded in the
                    // name's charset used as padding.
                    ByteArrayUtil.setPaddedBytes(paddedName, 0, paddedName.length, " ".getBytes(nameCharset), rawName);
                    baos.write(paddedName);
                }
                else {
                    // There is data but no name, so the name slot is eight zero bytes.
                    baos.write(new byte[8]);
                }
                baos.write(new byte[reservedLength]);

                //write triplets
                RawTripletWriter tripletWriter = new RawTripletWriter(baos);
                for (RawTriplet rawTriplet : rawTripletInfo.mTriplets) {
                    tripletWriter.write(rawTriplet);
                }
                // The writer is closed before baos is read, so everything it wrote ends up in the
                // byte array.
                tripletWriter.close();
            }

            baos.close();

            return new StructuredField(mTypeID, 0, null, baos.toByteArray());
        } catch (AFPException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new IllegalStateException();
        }
    }


    /**
     * Null extras are skipped. A replace-first-GID-name FQN among the extras is rejected, because
     * that triplet is only produced from mReplaceFirstGIDNameCharset. The placeholder goes after
     * all extras and uses the context as they left it.
     */
    private List<AbstractParsedTriplet> preprocessTriplets(AbstractParsedTriplet[] extraTriplets, TripletContext tripletContext) {
        tripletContext = new TripletContext(tripletContext); //working copy
        List<AbstractParsedTriplet> parsedTriplets = new ArrayList<>();

        for (AbstractParsedTriplet extraTriplet : extraTriplets) {
            if (extraTriplet != null) {
                if (extraTriplet instanceof FQNTriplet  &&  ((FQNTriplet) extraTriplet).mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
                    throw new IllegalArgumentException(String.format("%s is not allowed here.", FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME));
                }

                //add triplet -> list of triplets to split
                parsedTriplets.add(extraTriplet);

                //apply triplet -> context
                extraTriplet.applyToTripletContext(tripletContext);
            }
        }

        //add a REPLACE_FIRST_GID_NAME placeholder
        if (mReplaceFirstGIDNameCharset != null) {
            addReplaceFirstGIDNamePlaceholder(parsedTriplets, tripletContext);
        }

        return parsedTriplets;
    }


    private void addReplaceFirstGIDNamePlaceholder(List<AbstractParsedTriplet> parsedTriplets, TripletContext tripletContext) {
        // Charsets are compared by reference.
        boolean charsetSwitchRequired = (tripletContext.mCharset != mReplaceFirstGIDNameCharset);

        // Example: the context charset is A and the placeholder charset is B. The triplets added
        // are CGCSGID(A), CGCSGID(B), the FQN placeholder, then CGCSGID(A), so charset A is back
        // in effect after the placeholder.
        if (charsetSwitchRequired) {
            parsedTriplets.add(new CGCSGIDTriplet(tripletContext.mCharset));
            parsedTriplets.add(new CGCSGIDTriplet(mReplaceFirstGIDNameCharset));
        }

        parsedTriplets.add(new FQNTriplet(FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME, FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME));

        if (charsetSwitchRequired) {
            parsedTriplets.add(new CGCSGIDTriplet(tripletContext.mCharset));
        }
    }

}
