/*
 * Declares the single attachment property ORIGINAL_PAGE_SIZES, a Boolean that starts as false, has
 * no converter and is numbered 15. It is the only entry of ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface AttachmentProperties 
{
  public static final String ID = "AttachmentPropertyGroup";
  
  //@formatter:off
  
  public static final Property<Boolean,    AttachmentPropertyGroup>    ORIGINAL_PAGE_SIZES      = new Property("AttachmentPropertyGroup", "Attachment.ORIGINAL_PAGE_SIZES", Boolean.class, Boolean.FALSE, "OriginalPageSizes", null, 15);

  public static final Property[] ALL = {ORIGINAL_PAGE_SIZES};

}
