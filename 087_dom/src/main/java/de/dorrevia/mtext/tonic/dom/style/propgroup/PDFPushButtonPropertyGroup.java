/*
 * Color getters that match the three descriptors in PDFPushButtonProperties by bare name.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

public interface PDFPushButtonPropertyGroup extends PropertyGroup {

    Color getActiveColor();
    
    Color getActiveBorderColor();
    
    Color getActiveBackgroundColor();

}
