/*
 * Declares one typed getter for each property constant of AlignIndentProperties, in the same
 * order.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Getters for the properties defined in {@link AlignIndentProperties}.
 */
public interface AlignIndentPropertyGroup
extends PropertyGroup 
{
  public Align getAlign();
  
  public UnitValue getLeftIndent();
  
  public UnitValue getRightIndent();
  
  public UnitValue getFirstIndent();
  
  public LineSpacing getLineSpacing();
  
  public Tabs getTabs();
  
  public String getNextStyle();
  
  /**
   * The return type is the Integer wrapper, so the result can be null, which is also the starting
   * value of ALLOW_VERTICAL_TRUNCATION.
   */
  public Integer getAllowVerticalTruncation();
  
  public Boolean getWrap();
  
}
