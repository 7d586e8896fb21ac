/*
 * Two RadioButtonShape getters, one for each descriptor declared in PDFRadioGroupProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;

public interface PDFRadioGroupPropertyGroup extends PropertyGroup {

    RadioButtonShape getShape();
    
    RadioButtonShape getInteractiveShape();
    
}
