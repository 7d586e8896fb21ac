/*
 * Callback that PropertyValues invokes around a property change; newValue is null when the
 * property is unset.
 */
package de.dorrevia.mtext.editor.model.prop;

public interface PropertyChangeListener
{
    <T> void propertyChanged(Property<T> property, PropertyValue<T> newValue);
}
