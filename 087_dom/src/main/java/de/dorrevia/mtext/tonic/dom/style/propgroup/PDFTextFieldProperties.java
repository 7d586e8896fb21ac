/*
 * Declares the eighteen Property descriptors of the PDFTextFieldPropertyGroup ID and lists them in
 * ALL. They cover alignment, maximum length, character width, comb layout, three flags and a
 * validation switch. Each constant pairs a value class with PDFTextFieldPropertyGroup, so the
 * group's getPropertyValue returns that class directly. The integers run from 92 to 109, after 90
 * and 91 in PDFRadioGroupProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;

public interface PDFTextFieldProperties {

    String ID = "PDFTextFieldPropertyGroup";
    
    /**
     * ALIGN passes Align.LEFT as its fourth argument, together with an AlignConverter. COMB below
     * follows the same pattern with CombType.NONE and a CombTypeConverter.
     */
    Property<Align, PDFTextFieldPropertyGroup> ALIGN = new Property<Align, PDFTextFieldPropertyGroup>(ID, "PDFTextField.ALIGN", Align.class, Align.LEFT, "Align", new AlignConverter(), 92);
    
    /**
     * The int literal -1 is autoboxed to Integer to fit the type parameter. No converter is given,
     * as with every Boolean entry in this group.
     */
    Property<Integer, PDFTextFieldPropertyGroup> MAX_LENGTH = new Property<Integer, PDFTextFieldPropertyGroup>(ID, "PDFTextField.MAX_LENGTH", Integer.class, -1, "MaxLength", null, 93);
    
    /**
     * CHAR_WIDTH alone uses DualUnitValueConverter. The other eight UnitValue entries use
     * UnitValueConverter.
     */
    Property<UnitValue, PDFTextFieldPropertyGroup> CHAR_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.CHAR_WIDTH", UnitValue.class, null, "CharWidth", new DualUnitValueConverter(), 94);
    
    Property<CombType, PDFTextFieldPropertyGroup> COMB = new Property<CombType, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB", CombType.class, CombType.NONE, "Comb", new CombTypeConverter(), 95);

    /**
     * MULTILINE, SUPPRESS_SCROLLBAR and PASSWORD pass Boolean.FALSE, as does
     * PRODUCE_VALIDATION_IN_PDF further down.
     */
    Property<Boolean, PDFTextFieldPropertyGroup> MULTILINE = new Property<Boolean, PDFTextFieldPropertyGroup>(ID, "PDFTextField.MULTILINE", Boolean.class, Boolean.FALSE, "Multiline", null, 96);

    Property<Boolean, PDFTextFieldPropertyGroup> SUPPRESS_SCROLLBAR = new Property<Boolean, PDFTextFieldPropertyGroup>(ID, "PDFTextField.SUPPRESS_SCROLLBAR", Boolean.class, Boolean.FALSE, "SuppressScrollbar", null, 97);

    Property<Boolean, PDFTextFieldPropertyGroup> PASSWORD = new Property<Boolean, PDFTextFieldPropertyGroup>(ID, "PDFTextField.PASSWORD", Boolean.class, Boolean.FALSE, "Password", null, 98);
    
    /**
     * The comb entries from here to COMB_LINE_WIDTH pass null as the fourth argument.
     * COMB_LINE_COLOR gets a ColorConverter, and the UnitValue entries get a UnitValueConverter.
     */
    Property<Color, PDFTextFieldPropertyGroup> COMB_LINE_COLOR = new Property<Color, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_LINE_COLOR", Color.class, null, "CombLineColor", new ColorConverter(), 99);
    
    /**
     * The first, last, zone and plain comb lines each get a separate height and width descriptor,
     * eight UnitValue entries in all.
     */
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_FIRST_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_FIRST_LINE_HEIGHT", UnitValue.class, null, "CombFirstLineHeight", new UnitValueConverter(), 100);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_FIRST_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_FIRST_LINE_WIDTH", UnitValue.class, null, "CombFirstLineWidth", new UnitValueConverter(), 101);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LAST_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_LAST_LINE_HEIGHT", UnitValue.class, null, "CombLastLineHeight", new UnitValueConverter(), 102);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LAST_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_LAST_LINE_WIDTH", UnitValue.class, null, "CombLastLineWidth", new UnitValueConverter(), 103);
    
    /**
     * COMB_ZONES is the only array-valued property, with Integer[].class as its value class. Its
     * IntegerArrayConverter is cast to raw Converter, so the compiler makes no generic check of
     * that converter against Integer[].
     */
    Property<Integer[], PDFTextFieldPropertyGroup> COMB_ZONES = new Property<Integer[], PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_ZONES", Integer[].class, null, "CombZones", (Converter) new IntegerArrayConverter(), 104);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_ZONE_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_ZONE_LINE_WIDTH", UnitValue.class, null, "CombZoneLineWidth", new UnitValueConverter(), 105);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_ZONE_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_ZONE_LINE_HEIGHT", UnitValue.class, null, "CombZoneLineHeight", new UnitValueConverter(), 106);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_LINE_HEIGHT", UnitValue.class, null, "CombLineHeight", new UnitValueConverter(), 107);
    
    Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(ID, "PDFTextField.COMB_LINE_WIDTH", UnitValue.class, null, "CombLineWidth", new UnitValueConverter(), 108);

    /**
     * PRODUCE_VALIDATION_IN_PDF takes 109, the last integer of this group, just before 110 in
     * RegionProperties.
     */
    Property<Boolean, PDFTextFieldPropertyGroup> PRODUCE_VALIDATION_IN_PDF = new Property<Boolean, PDFTextFieldPropertyGroup>(ID, "PDFTextField.PRODUCE_VALIDATION_IN_PDF", Boolean.class, Boolean.FALSE, "ProduceValidationInPdf", null, 109);

    /**
     * The array is raw because Java cannot create arrays of a parameterized type. ALL repeats the
     * declaration order, so a property added above is listed only if it is also added here.
     */
    Property[] ALL = new Property[] {
            ALIGN,
            MAX_LENGTH,
            CHAR_WIDTH,
            COMB,
            MULTILINE,
            SUPPRESS_SCROLLBAR,
            PASSWORD,
            COMB_LINE_COLOR,
            COMB_FIRST_LINE_HEIGHT,
            COMB_FIRST_LINE_WIDTH,
            COMB_LAST_LINE_HEIGHT,
            COMB_LAST_LINE_WIDTH,
            COMB_ZONES,
            COMB_ZONE_LINE_WIDTH,
            COMB_ZONE_LINE_HEIGHT,
            COMB_LINE_HEIGHT,
            COMB_LINE_WIDTH,
            PRODUCE_VALIDATION_IN_PDF    
    };
    
}
