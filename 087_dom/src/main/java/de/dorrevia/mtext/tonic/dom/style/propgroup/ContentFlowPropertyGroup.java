/*
 * Declares a typed getter for each of the six ContentFlowProperties constants, in the same order.
 * The keep getters return Boolean wrappers, so their results can be null.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;

/**
 * Getters for the properties defined in {@link ContentFlowProperties}.
 */
public interface ContentFlowPropertyGroup
extends PropertyGroup 
{
  public Boolean getKeepWithNext();
  
  public Boolean getKeepWithPrevious();
  
  public Boolean getKeepTogether();
  
  public BreakType getBreakBefore();
  
  public BreakType getBreakAfter();
  
  public AlignmentInParent getVerticalPosition();  
  
}
