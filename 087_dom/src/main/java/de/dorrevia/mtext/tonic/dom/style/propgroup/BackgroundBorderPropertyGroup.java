/*
 * Declares a typed getter for each of the seven BackgroundBorderProperties constants, in the same
 * order and with the same value types.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

/**
 * Getters for the properties defined in {@link BackgroundBorderProperties}.
 */
public interface BackgroundBorderPropertyGroup
extends PropertyGroup 
{
  public Color getBackgroundColor();
  
  /**
   * Margin and padding share the Indents type, and both start as all-zero Indents in
   * BackgroundBorderProperties.
   */
  public Indents getMargin();
  
  public Indents getPadding();
  
  public Borders getBorder();
  
  public Spacing getSpaceBefore();
  
  public Spacing getSpaceAfter();
  
  public BackgroundThroughSpacing getBackgroundThroughSpacing();
  
}
