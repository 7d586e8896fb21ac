package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

/**
 * Allows to validate values of properties and to adapt them if necessary.
 */
public interface PropertyValueValidator {

  /**
   * Validates a property value against a specific property.
   *
   * @param element the element for which the property value is requested
   * @param property the type of the property to validate
   * @param value the original value
   * @param <T> the type of the property
   * @return the validated or adapted property value
   */
  <T, X extends PropertyGroup> T validateProperty(ContentElement element, Property<T, X> property, T value);
}
