/*
 * Eighteen typed getters, one for each descriptor in PDFTextFieldProperties, in the same order and
 * named after each bare property name. The Boolean flags use the is prefix, and every other value
 * uses get, returning Align, Integer, UnitValue, CombType, Color or an Integer array.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public interface PDFTextFieldPropertyGroup extends PropertyGroup {

    Align getAlign();

    Integer getMaxLength();

    UnitValue getCharWidth();

    CombType getComb();
    
    Boolean isMultiline();

    Boolean isSuppressScrollbar();

    Boolean isPassword();

    Color getCombLineColor();
    
    UnitValue getCombFirstLineHeight();
    
    UnitValue getCombFirstLineWidth();
    
    UnitValue getCombLastLineHeight();
    
    UnitValue getCombLastLineWidth();
    
    Integer[] getCombZones();

    UnitValue getCombZoneLineWidth();
    
    UnitValue getCombZoneLineHeight();
    
    UnitValue getCombLineHeight();

    UnitValue getCombLineWidth();

    Boolean isProduceValidationInPdf();

}
