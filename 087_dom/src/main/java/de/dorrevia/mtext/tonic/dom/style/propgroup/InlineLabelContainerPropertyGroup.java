/*
 * Getter returning the InlineLabelPosition held for InlineLabelContainerProperties.POSITION.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;

public interface InlineLabelContainerPropertyGroup extends PropertyGroup {
    InlineLabelPosition getPosition();
}
