/*
 * Declares the TextCorrection group's two Property descriptors, each bound to the group ID and
 * typed to TextCorrectionPropertyGroup, and lists both in ALL for registration.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrectionConverter;

/**
 * Contains properties of the <em>TextCorrection</em> group.
 */

public interface TextCorrectionProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "TextCorrectionPropertyGroup";

    /**
     * Uses NextCaseCorrectionConverter and passes null as the fourth argument, where PAGE_SIDE
     * passes PageSide.FRONT.
     */
    Property<NextCaseCorrection, TextCorrectionPropertyGroup> NEXT_CASE_CORRECTION = new Property(
        ID,
        "TextCorrection.NEXT_CASE_CORRECTION",
        NextCaseCorrection.class,
        null,
        "NextCaseCorrection",
        new NextCaseCorrectionConverter(),
        127);

    /**
     * Boolean flag given no converter, like ENFORCE_LAST_BACK_PAGE; its number 128 follows the 127
     * of NEXT_CASE_CORRECTION.
     */
    Property<Boolean, TextCorrectionPropertyGroup> IGNORE_CASE_CORRECTION = new Property(
        ID,
        "TextCorrection.IGNORE_CASE_CORRECTION",
        Boolean.class,
        null,
        "IgnoreCaseCorrection",
        null,
        128);

    /** register in property manager. */
    Property[] ALL = {
        NEXT_CASE_CORRECTION,
        IGNORE_CASE_CORRECTION
    };	
}
