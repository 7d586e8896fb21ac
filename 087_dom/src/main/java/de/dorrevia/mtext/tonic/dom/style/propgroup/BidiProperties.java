/*
 * Declares the text direction style property DIRECTION, a TextDirection with a null starting
 * value, converted by TextDirectionConverter and numbered 23. It is the only entry of ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirectionConverter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public interface BidiProperties 
{
  public static final String ID = "BidiPropertyGroup";
  
  //@formatter:off
  
  public static final Property<TextDirection,BidiPropertyGroup> DIRECTION = new Property("BidiPropertyGroup", "Bidi.DIRECTION", TextDirection.class, null, "Direction", new TextDirectionConverter(), 23);

  public static final Property[] ALL = {DIRECTION};

}
