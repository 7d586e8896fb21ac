/*
 * Declares one generic lookup whose return type is fixed by the property's first type argument.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface PropertyGroup {

    <T, X extends PropertyGroup> T getPropertyValue(Property<T,X> property);    
    
}
