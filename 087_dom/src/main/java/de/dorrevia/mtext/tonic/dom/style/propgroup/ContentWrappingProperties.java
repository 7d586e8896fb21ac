/*
 * Declares the text wrapping property WRAP_TEXT and the two shift offsets SHIFT_X and SHIFT_Y,
 * numbered 32 to 34, and lists them in ALL. ContentWrappingPropertyGroup declares their getters.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapTextConverter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface ContentWrappingProperties
{
  // This text is repeated as the literal first argument of all three constants below.
  public static final String ID = "ContentWrappingPropertyGroup";
  
  // WRAP-TEXT
  public static final Property<WrapText,ContentWrappingPropertyGroup>            WRAP_TEXT	 = new Property("ContentWrappingPropertyGroup", "ContentWrapping.WRAP_TEXT", WrapText.class, WrapText.AFTER, "WrapText", new WrapTextConverter(), 32);
  // SHIFT_X and SHIFT_Y start as null and use UnitValueConverter, while WRAP_TEXT starts as
  // WrapText.AFTER.
  public static final Property<UnitValue,ContentWrappingPropertyGroup>           SHIFT_X    = new Property("ContentWrappingPropertyGroup", "ContentWrapping.SHIFT_X", UnitValue.class, null, "ShiftX", new UnitValueConverter(), 33);
  public static final Property<UnitValue,ContentWrappingPropertyGroup>          SHIFT_Y    = new Property("ContentWrappingPropertyGroup", "ContentWrapping.SHIFT_Y", UnitValue.class, null, "ShiftY", new UnitValueConverter(), 34);
  
  // Lists the three constants in declaration order, matching their numbers 32 to 34.
  public static final Property[] ALL = {WRAP_TEXT, SHIFT_X, SHIFT_Y};
}
