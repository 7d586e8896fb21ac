package de.dorrevia.mtext.tonic.dom.style.propgroup;

/**
 * Getters for the properties defined in {@link AttachmentProperties}.
 */
public interface AttachmentPropertyGroup
extends PropertyGroup 
{
  /**
   * ORIGINAL_PAGE_SIZES is declared with Boolean.FALSE as its default.
   */
  public Boolean getOriginalPageSizes();
  
}
