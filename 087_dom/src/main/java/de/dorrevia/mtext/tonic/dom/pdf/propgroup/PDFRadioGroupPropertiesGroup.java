package de.dorrevia.mtext.tonic.dom.pdf.propgroup;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

/**
 * Property group of a PDF radio group.
 */
public interface PDFRadioGroupPropertiesGroup extends PropertyGroup
{

    /**
     * Returns the value of name property.
     */
    String getName();

    /**
     * Returns the value of description property.
     */
    Localizable getDescription();
}
