/*
 * Declares the style properties of the PDF text field group as shared constants. Each is a typed
 * Property built from the group ID, a key of the form PDFTextField.<NAME>, the value class, a
 * default, a short name, an optional string converter, and an integer that rises by one per entry
 * from 92 to 109. ALL collects the same eighteen constants in declaration order, so code can walk
 * the whole group. Booleans start FALSE, alignment starts LEFT and comb type starts NONE.
 * MAX_LENGTH starts at -1, and every UnitValue, Color and Integer[] setting starts as null.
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
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;

public interface PDFTextFieldProperties {

  // === constants ===========================================================
  public static final String ID = "PDFTextFieldPropertyGroup";

  // === static definitions ==================================================
  public static final Property<Align, PDFTextFieldPropertyGroup> ALIGN = new Property<Align, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.ALIGN", Align.class, Align.LEFT, "Align", new AlignConverter(), 92);
  /**
   * Like the Boolean properties, this Integer property is given no converter, and its default is
   * -1 rather than null.
   */
  public static final Property<Integer, PDFTextFieldPropertyGroup> MAX_LENGTH = new Property<Integer, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.MAX_LENGTH", Integer.class, -1, "MaxLength", null, 93);
  /**
   * CHAR_WIDTH alone uses DualUnitValueConverter, while every other UnitValue property in the
   * group uses UnitValueConverter. Swapping the converter changes how this one property is written
   * and read.
   */
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> CHAR_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.CHAR_WIDTH", UnitValue.class, null, "CharWidth", new DualUnitValueConverter(), 94);
  public static final Property<CombType, PDFTextFieldPropertyGroup> COMB = new Property<CombType, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB", CombType.class, CombType.NONE, "Comb", new CombTypeConverter(), 95);
  public static final Property<Boolean, PDFTextFieldPropertyGroup> MULTILINE = new Property<Boolean, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.MULTILINE", Boolean.class, Boolean.FALSE, "Multiline", null, 96);
  public static final Property<Boolean, PDFTextFieldPropertyGroup> SUPPRESS_SCROLLBAR = new Property<Boolean, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.SUPPRESS_SCROLLBAR", Boolean.class, Boolean.FALSE, "SuppressScrollbar", null, 97);
  public static final Property<Boolean, PDFTextFieldPropertyGroup> PASSWORD = new Property<Boolean, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.PASSWORD", Boolean.class, Boolean.FALSE, "Password", null, 98);
  /**
   * The comb line color and the comb size settings below default to null, so an unset value stays
   * distinct from any real color or measure.
   */
  public static final Property<Color, PDFTextFieldPropertyGroup> COMB_LINE_COLOR = new Property<Color, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_LINE_COLOR", Color.class, null, "CombLineColor", new ColorConverter(), 99);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_FIRST_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_FIRST_LINE_HEIGHT", UnitValue.class, null, "CombFirstLineHeight", new UnitValueConverter(),
      100);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_FIRST_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_FIRST_LINE_WIDTH", UnitValue.class, null, "CombFirstLineWidth", new UnitValueConverter(),
      101);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LAST_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_LAST_LINE_HEIGHT", UnitValue.class, null, "CombLastLineHeight", new UnitValueConverter(),
      102);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LAST_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_LAST_LINE_WIDTH", UnitValue.class, null, "CombLastLineWidth", new UnitValueConverter(),
      103);
  /**
   * Zone values form a whole Integer array, which IntegerArrayConverter turns into one string and
   * back. The null default means no zones are given.
   */
  public static final Property<Integer[], PDFTextFieldPropertyGroup> COMB_ZONES = new Property<Integer[], PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_ZONES", Integer[].class, null, "CombZones", new IntegerArrayConverter(), 104);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_ZONE_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_ZONE_LINE_WIDTH", UnitValue.class, null, "CombZoneLineWidth", new UnitValueConverter(),
      105);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_ZONE_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_ZONE_LINE_HEIGHT", UnitValue.class, null, "CombZoneLineHeight", new UnitValueConverter(),
      106);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LINE_HEIGHT = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_LINE_HEIGHT", UnitValue.class, null, "CombLineHeight", new UnitValueConverter(), 107);
  public static final Property<UnitValue, PDFTextFieldPropertyGroup> COMB_LINE_WIDTH = new Property<UnitValue, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.COMB_LINE_WIDTH", UnitValue.class, null, "CombLineWidth", new UnitValueConverter(), 108);

  /**
   * Any new property must be declared here and also listed in ALL by hand, since nothing collects
   * the constants automatically.
   */
  public static final Property<Boolean, PDFTextFieldPropertyGroup> PRODUCE_VALIDATION_IN_PDF = new Property<Boolean, PDFTextFieldPropertyGroup>(
      ID, "PDFTextField.PRODUCE_VALIDATION_IN_PDF", Boolean.class, Boolean.FALSE, "ProduceValidationInPdf", null, 109);

  /**
   * Java initializes interface fields in textual order and rejects forward references, so ALL has
   * to stay below every property it lists. It is a raw array, so elements read from it lose their
   * generic types.
   */
  public static final Property[] ALL = new Property[] { ALIGN, MAX_LENGTH, CHAR_WIDTH,
      COMB, MULTILINE, SUPPRESS_SCROLLBAR, PASSWORD, COMB_LINE_COLOR, COMB_FIRST_LINE_HEIGHT, COMB_FIRST_LINE_WIDTH,
      COMB_LAST_LINE_HEIGHT, COMB_LAST_LINE_WIDTH, COMB_ZONES, COMB_ZONE_LINE_WIDTH, COMB_ZONE_LINE_HEIGHT,
      COMB_LINE_HEIGHT, COMB_LINE_WIDTH, PRODUCE_VALIDATION_IN_PDF };

}
