/*
 * Declares ADDITIONAL_CSS_CLASSES, a String property with a null starting value, no converter and
 * the number 25. It is the only entry of ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface CommonProperties 
{
  public static final String ID = "CommonPropertyGroup";
  
  //@formatter:off
  
  public static final Property<String,CommonPropertyGroup> ADDITIONAL_CSS_CLASSES = new Property("CommonPropertyGroup", "Common.ADDITIONAL_CSS_CLASSES", String.class, null, "AdditionalCssClasses", null, 25);

  public static final Property[] ALL = {ADDITIONAL_CSS_CLASSES};

}
