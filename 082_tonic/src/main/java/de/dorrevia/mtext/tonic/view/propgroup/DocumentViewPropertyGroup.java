/*
 * Typed getter for RESPONSIVE. The boxed Boolean it returns can be null.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public interface DocumentViewPropertyGroup extends PropertyGroup {

    Boolean isResponsive();
}
