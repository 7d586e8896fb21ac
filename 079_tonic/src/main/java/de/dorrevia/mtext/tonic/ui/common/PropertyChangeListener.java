/*
 * Callback told of an element's property change, with the typed property and its old and new
 * values.
 */
package de.dorrevia.mtext.tonic.ui.common;

public interface PropertyChangeListener {
  public abstract <T> void propertyChange(final UIElement element, final UIElement.Property<T> property, final T oldValue, final T newValue);
}
