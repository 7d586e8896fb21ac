/*
 * Declares a typed lookup that returns a property's value for its Property key.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public interface PropertyProvider {

  <T, X extends PropertyGroup> T getProperty(Property<T, X> property);
}
