/*
 * Declares the single HTMLEvents-valued property of this group, keyed by the group's ID and typed
 * so that its value matches what HTMLEventsPropertyGroup.getHTMLEvents returns.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.Property;

public interface HTMLEventsProperties {
    static final String ID = "HTMLEventsPropertyGroup";

    public static final Property<HTMLEvents, HTMLEventsPropertyGroup> HTMLEVENTS =
        new Property(ID, "HTMLEvents.HTMLEVENTS", HTMLEvents.class, null, "HTMLEvents", null, 37);

    Property[] ALL = {HTMLEVENTS};
}
