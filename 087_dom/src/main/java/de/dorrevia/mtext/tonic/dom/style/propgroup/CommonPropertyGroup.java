package de.dorrevia.mtext.tonic.dom.style.propgroup;

/**
 * Getters for the properties defined in {@link CommonProperties}.
 */
public interface CommonPropertyGroup
extends PropertyGroup 
{
  /**
   * ADDITIONAL_CSS_CLASSES is declared with a null default.
   */
  public String getAdditionalCssClasses();
  
}
