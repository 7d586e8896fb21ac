/*
 * Getters for the marker name and the page number and page count settings; the pattern and format
 * types match those declared in MarkerProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

public interface MarkerPropertyGroup extends PropertyGroup {
    String getMarkerName();

    NumberingPattern getPageNumberPattern();

    NumberingFormat getPageNumberFormat();

    NumberingPattern getPageCountPattern();

    NumberingFormat getPageCountFormat();
}
