/*
 * Getters for the top and bottom page-break LineStyle values declared in
 * PageBreakBorderProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;

public interface PageBreakBorderPropertyGroup extends PropertyGroup {

    LineStyle getTopBorderAtPageBreak();

    LineStyle getBottomBorderAtPageBreak();

}
