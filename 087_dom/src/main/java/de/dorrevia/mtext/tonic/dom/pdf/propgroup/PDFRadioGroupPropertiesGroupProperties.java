/*
 * Declares the two properties of the radio group property group, NAME holding a String and
 * DESCRIPTION a Localizable. Each is registered under ID with a key made of ID plus its own
 * suffix, and ALL lists them in that order.
 */
package de.dorrevia.mtext.tonic.dom.pdf.propgroup;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.style.Property;

/**
 * Properties of the PDF radio group property group.
 */
public interface PDFRadioGroupPropertiesGroupProperties
{
    String ID = "PDFRadioGroupPropertiesGroup";

    Property<String, PDFRadioGroupPropertiesGroup> NAME = new Property<String, PDFRadioGroupPropertiesGroup>(ID, ID + ".NAME", String.class, null, "Name", null, 3);
    Property<Localizable, PDFRadioGroupPropertiesGroup> DESCRIPTION = new Property<Localizable, PDFRadioGroupPropertiesGroup>(ID, ID + ".DESCRIPTION", Localizable.class, null, "Description", null, 4);

    Property[] ALL = {
            NAME,
            DESCRIPTION,
    };
}
