/*
 * Exposes the HTMLEvents value whose property constant is declared in HTMLEventsProperties.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;

public interface HTMLEventsPropertyGroup extends PropertyGroup {
    HTMLEvents getHTMLEvents();
}
