/*
 * Exposes the ElementType value of ElementProperties.TYPE through the typed getter getType.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

public interface ElementPropertyGroup extends PropertyGroup {

    ElementType getType();
}
