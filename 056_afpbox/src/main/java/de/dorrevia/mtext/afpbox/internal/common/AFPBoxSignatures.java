/*
 * Builds a one-element list holding a structured field of type 0xD3EEEE whose data is the text
 * "AFPBox version ..." encoded with AFPCharsets.IBM_500.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.util.Arrays;
import java.util.List;

public class AFPBoxSignatures
{
    private AFPBoxSignatures()
    {
        // static members only
    }

    /** Creates an AFPBox signature structured field. */
    public static List<StructuredField> makeAFPBoxSignature()
    {
        // The manifest's implementation version is null when nothing supplies it, hence the
        // "<unknown>" fallback.
        String version = AFPBoxSignatures.class.getPackage().getImplementationVersion();
        String signatureString = "AFPBox version " + ((version != null) ? version : "<unknown>");
        return Arrays.asList(new StructuredField(0xD3EEEE, 0, null, signatureString.getBytes(AFPCharsets.IBM_500)));
    }
}
