/*
 * Declares the seven Property descriptors of the group whose ID is PDFFieldPropertyGroup and
 * collects them in ALL. Each descriptor is typed by its value class and by PDFFieldPropertyGroup,
 * so a getPropertyValue call with one of them returns Color or Boolean without a cast.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;

public interface PDFFieldProperties {

    String ID = "PDFFieldPropertyGroup";
    
    /**
     * The arguments are the group ID, a qualified key, the value class, a value that is null here,
     * the bare name matching getFieldBorderColor, a ColorConverter and the integer 74. Only the
     * two color entries carry a converter.
     */
    Property<Color, PDFFieldPropertyGroup> FIELD_BORDER_COLOR = new Property<Color, PDFFieldPropertyGroup>(ID, "PDFField.FIELD_BORDER_COLOR", Color.class, null, "FieldBorderColor", new ColorConverter(), 74);
    
    Property<Color, PDFFieldPropertyGroup> FIELD_BACKGROUND_COLOR = new Property<Color, PDFFieldPropertyGroup>(ID, "PDFField.FIELD_BACKGROUND_COLOR", Color.class, null, "FieldBackgroundColor", new ColorConverter(), 75);
    
    Property<Boolean, PDFFieldPropertyGroup> HIDDEN = new Property<Boolean, PDFFieldPropertyGroup>(ID, "PDFField.HIDDEN", Boolean.class, null, "Hidden", null, 76);
    
    Property<Boolean, PDFFieldPropertyGroup> READ_ONLY =  new Property<Boolean, PDFFieldPropertyGroup>(ID, "PDFField.READ_ONLY", Boolean.class, null, "ReadOnly", null, 77);
    
    Property<Boolean, PDFFieldPropertyGroup> PRINTABLE =  new Property<Boolean, PDFFieldPropertyGroup>(ID, "PDFField.PRINTABLE", Boolean.class, null, "Printable", null, 78);
 
    /**
     * TRANSPARENT and REQUIRED pass Boolean.FALSE as the fourth argument, where HIDDEN, READ_ONLY
     * and PRINTABLE pass null.
     */
    Property<Boolean, PDFFieldPropertyGroup> TRANSPARENT =  new Property<Boolean, PDFFieldPropertyGroup>(ID, "PDFField.TRANSPARENT", Boolean.class, Boolean.FALSE, "Transparent", null, 79);
    
    Property<Boolean, PDFFieldPropertyGroup> REQUIRED =  new Property<Boolean, PDFFieldPropertyGroup>(ID, "PDFField.REQUIRED", Boolean.class, Boolean.FALSE, "Required", null, 80);
    
    /**
     * The array is raw because Java cannot create arrays of a parameterized type. ALL lists all
     * seven constants in declaration order.
     */
    Property[] ALL = new Property[] {
            FIELD_BORDER_COLOR,
            FIELD_BACKGROUND_COLOR,
            HIDDEN,
            READ_ONLY,
            PRINTABLE,
            TRANSPARENT,
            REQUIRED

    };

    
}
