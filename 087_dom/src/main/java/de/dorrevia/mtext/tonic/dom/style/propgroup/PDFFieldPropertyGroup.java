/*
 * Typed getters for the two colors and five Boolean flags defined in PDFFieldProperties, one
 * getter per bare property name.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

public interface PDFFieldPropertyGroup extends PropertyGroup {

    Color getFieldBorderColor();

    Color getFieldBackgroundColor();

    Boolean isHidden();

    Boolean isReadOnly();

    Boolean isPrintable();

    Boolean isTransparent();

    Boolean isRequired();

}
