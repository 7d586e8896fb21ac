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

/**
 * Static helpers that keep a TripletContext in step with the structured fields read so far.
 */
public class TripletContextUtil
{
    // Constants
    private static final Log mLog = LogFactory.getLog(TripletContextUtil.class);

    // Constructors
    private TripletContextUtil()
    {
        // Ensure no instances are created.
    }

    // Methods
    public static boolean isCompatible(TripletContext expectedTripletContext, TripletContext actualTripletContext)
    {
        // Only the charset is compared, so contexts that differ only in the CFI repeating group
        // length still count as compatible.
        return Objects.equals(expectedTripletContext.mCharset, actualTripletContext.mCharset);
    }

    public static void applyStructuredFieldToTripletContext(TripletContext tripletContext, StructuredFieldAccessor accessor) throws IOException, AFPException
    {
        // Error handling policy:
        // - Ignore invalid structured field (TODO: there should be a list of recored exceptions)
        accessor = RepeatableSFAccessor.fromAccessor( accessor );
        try {
            // Read and parse triplets and then update the triplet information in the given parsing context.
            int typeID = accessor.current().mTypeID;
            RawTripletInfo rawTripletInfo = SFTripletUtil.readRaw(accessor);
            for (RawTriplet rawTriplet : rawTripletInfo.mTriplets) {
                // Process only relevant triplets (CGCSGID)
                if (rawTriplet.mTripletID == 0x01) {
                    CGCSGIDTriplet triplet = new CGCSGIDTriplet(rawTriplet);
                    triplet.applyToTripletContext(tripletContext);
                }
            }
            // Add context information from structured field (Coded Font Control)
            if (typeID == 0xD3A78A) {
                CodedFontControl codedFontControl = new CodedFontControl( accessor );
                tripletContext.mCFIRepeatingGroupLength = codedFontControl.mCFIRepeatingGroupLength;
            }
        }
        catch (AFPException e) {
            // Only AFPException is swallowed, and IOException still propagates. CGCSGID triplets
            // applied before the failure stay in the context.
            mLog.warn(String.format("Cannot apply structured field changes to triplet context: %s", accessor.current()), e);
        }
    }
}
