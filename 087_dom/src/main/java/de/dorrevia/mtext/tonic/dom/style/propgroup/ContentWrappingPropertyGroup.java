package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

/**
 * Getters for the properties defined in {@link ContentWrappingProperties}.
 */
public interface ContentWrappingPropertyGroup
extends PropertyGroup 
{
  // WRAP-TEXT
  public WrapText getWrapText();
  
  /**
   * SHIFT_X and SHIFT_Y are both declared with a null default.
   */
  public UnitValue getShiftX();
  
  public UnitValue getShiftY();
  
}
