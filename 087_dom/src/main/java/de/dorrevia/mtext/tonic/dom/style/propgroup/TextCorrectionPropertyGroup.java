package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;

/**
 * Contains properties of the <em>TextCorrection</em> group.
 */

public interface TextCorrectionPropertyGroup extends PropertyGroup {

    /**
     * Next case correction mode; the backing property declares no default value.
     */
    public NextCaseCorrection getNextCaseCorrection();

    /** Is auto case correction ignored for this content object? */
    public Boolean getIgnoreCaseCorrection();
}
