package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrapConverter;

/**
 * Contains properties of the <em>SpanWrap</em> group.
 */

public interface SpanWrapProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "SpanWrapPropertyGroup";
    
     /** Do wrap or do no wrap at spaces inside this span? */
     Property<SpanWrap, SpanWrapPropertyGroup> WRAP = new Property(
         ID,
         "SpanWrap.WRAP",
         SpanWrap.class,
         SpanWrap.TRUE,
         "Wrap",
         new SpanWrapConverter(),
         118);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {
        WRAP
    };
}
