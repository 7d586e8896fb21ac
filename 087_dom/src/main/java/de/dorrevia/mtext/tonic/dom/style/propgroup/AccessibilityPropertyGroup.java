package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;

/**
 * Getters for the properties defined in {@link AccessibilityProperties}.
 */
public interface AccessibilityPropertyGroup
extends PropertyGroup 
{
  /**
   * ROLE is declared with a null default and a RoleTypeConverter.
   */
  public RoleType getRole();
  
}
