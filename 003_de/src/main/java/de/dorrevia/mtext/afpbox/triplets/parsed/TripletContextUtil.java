/*
 * Static helpers that bring a TripletContext up to date from structured fields as they are read.
 * applyStructuredFieldToTripletContext finds the current field's triplets with ID 0x01 and lets
 * each parsed CGCSGIDTriplet update the context. For a field with type ID 0xD3A78A, it then copies
 * the repeating-group length into the context. isCompatible judges two contexts by their charset
 * alone.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.RawTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.util.Objects;

public class TripletContextUtil {
    private final static Log mLog = LogFactory.getLog(TripletContextUtil.class);

    // -----------------------------------------------------------------------------------------------------------------

    private TripletContextUtil() {
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static boolean isCompatible(TripletContext expectedTripletContext, TripletContext actualTripletContext) {
        /* TODO Is this really correct? */
        return Objects.equals(expectedTripletContext.mCharset, actualTripletContext.mCharset);
    }

    /**
     * Update triplet context from a structure field accessor.
     * 
     * @param sfAcc The structure field accessor.
     * @throws AFPException
     * @throws IOException
     */

    public static void applyStructuredFieldToTripletContext(TripletContext tripletContext, StructuredFieldAccessor sfAcc) throws IOException, AFPException {
        // The accessor is read twice, first by SFTripletUtil.readRaw and then, for a Coded Font
        // Control field, by CodedFontControl, so it is wrapped with RepeatableSFAccessor
        // beforehand.
        sfAcc = RepeatableSFAccessor.fromAccessor(sfAcc);
        try {
            // The type ID is taken before readRaw runs so that it can select the Coded Font
            // Control branch afterwards.
            int sfTypeID = sfAcc.current().mTypeID;
            RawTripletInfo rawTripletInfo = SFTripletUtil.readRaw(sfAcc);
            for (RawTriplet rawTriplet : rawTripletInfo.mTriplets) {
                // CGCSGID triplets are applied in the order they appear, so a later one is applied
                // over an earlier one.
                if (rawTriplet.mTripletID == 0x01) {
                    CGCSGIDTriplet cgcsgidTriplet = new CGCSGIDTriplet(rawTriplet);
                    cgcsgidTriplet.applyToTripletContext(tripletContext);
                }
            }

            /*
             * TODO Figure out how to integrate this better.
             */
            // Coded Font Control structured field
            if (sfTypeID == 0xD3A78A) {
                CodedFontControl codedFontControl = new CodedFontControl(sfAcc);
                tripletContext.mCFIRepeatingGroupLength = codedFontControl.mCFIRepeatingGroupLength;
            }
        } catch (AFPException e) {
            // Only AFPException is caught and logged here. Changes already applied stay in the
            // context, and an IOException still reaches the caller.
            mLog.warn(String.format("Cannot apply structured field changes to triplet context: %s", sfAcc.current()), e);
        }
    }
}
