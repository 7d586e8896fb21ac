/*
 * Base for UI items that keep typed properties in a map keyed by Property constants. Changing a
 * property through setProperty notifies registered listeners. Visibility combines the VISIBLE and
 * PERMANENTLY_HIDDEN properties, and an absent VISIBLE counts as visible. equalProperties compares
 * two elements' property maps entry by entry.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UIElement {
    public static final Property<Boolean> OPTIONAL = new Property<>("OPTIONAL");
    public static final Property<Boolean> VISIBLE = new Property<>("VISIBLE");
    public static final Property<Boolean> PERMANENTLY_HIDDEN = new Property<>("PERMANENTLY_HIDDEN");
    public static final Property<String> NAME = new Property<>("NAME");

    /**
     * Property does not override equals or hashCode, so keys match by identity. Two Property
     * objects with the same name are different keys.
     */
    private final Map<Property, Object> mProperties = new HashMap<>();
    /**
     * Created on first addPropertyChangeListener.
     */
    private List<PropertyChangeListener> mPropChangeListeners;

    public UIElement() {
    }

    /**
     * A null argument leaves the property absent instead of storing null, so isOptional returns
     * false and getOptional returns null.
     */
    public UIElement(Boolean optional, String name) {
        if (optional != null) setProperty(OPTIONAL, optional);
        if (name != null) setProperty(NAME, name);
    }

    public <T> T getProperty(Property<T> property) {
        // The unchecked cast relies on values having been stored under the matching Property type.
        return (T)mProperties.get(property);
    }

    public <T> T getProperty(Property<T> property, T defaultValue) {
        T value = getProperty(property);
        return value == null ? defaultValue : value;
    }

    public <T> void setProperty(Property<T> property, T value) {
        setProperty(property, value, true);
    }

    /** Only fires change event if the new value is <b>not</b> equal to the old value.
     */
    public <T> void setProperty(Property<T> property, T value, boolean fire) {
        T oldValue = getProperty(property);
        // An absent or null old value always writes and fires, even when the new value is null
        // too. Otherwise equal values are neither stored nor reported.
        if (oldValue == null || !oldValue.equals(value)) {
            mProperties.put(property, value);
            if (fire) firePropertyChange(property, oldValue, value);
        }
    }

    public void setProperties(Map<Property, Object> properties) {
        // Copies entries directly, overwriting existing ones without firing any change event.
        if (properties != null) mProperties.putAll(properties);
    }

    protected void clearProperty(Property property) {
        // Removes the entry without notifying listeners.
        mProperties.remove(property);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        if (l != null) {
            // The same listener can be added twice and is then notified twice per change.
            if (mPropChangeListeners == null) mPropChangeListeners = new ArrayList<>();
            mPropChangeListeners.add(l);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        if (mPropChangeListeners != null) mPropChangeListeners.remove(l);
    }

    private <T> void firePropertyChange(Property<T> property, T oldValue, T newValue) {
        if (mPropChangeListeners != null) {
            // Walks from the end by index, so the latest-added listener is notified first. A
            // listener that removes itself during the callback does not shift the ones still to be
            // called.
            for (int i = mPropChangeListeners.size() - 1; i >= 0; i--) {
                PropertyChangeListener l = mPropChangeListeners.get(i);
                l.propertyChange(this, property, oldValue, newValue);
            }
        }
    }

    /**
     * @return true when at least one element was localized
     */
    public boolean localize(Language language) {
        // A bare element has nothing to localize, so it reports false.
        return false;
    }

    public boolean isVisible() {
        final Boolean value = getProperty(VISIBLE);
        return value == null ? true : value;
    }

    public boolean isHiddenPermanently() {
        return Boolean.TRUE.equals(getProperty(PERMANENTLY_HIDDEN));
    }

    public boolean resolveVisible() {
        // For example, VISIBLE true with PERMANENTLY_HIDDEN true resolves to false.
        return isVisible() && !isHiddenPermanently();
    }

    public boolean isOptional() {
        return Boolean.TRUE.equals(getProperty(OPTIONAL));
    }

    @Attribute
    public Boolean getOptional() {
        return getProperty(OPTIONAL);
    }

    public String getName() {
        return getProperty(NAME);
    }

    public boolean equalProperties(UIElement other) {
        if (other == null) return false;
        // Unequal sizes fail at once. After that, each entry must have an equal value in the other
        // map, or a null value under a key that is present there. Listeners are not compared.
        if (mProperties.size() != other.mProperties.size()) return false;
        for (Map.Entry<Property, Object> e : mProperties.entrySet()) {
            Property key = e.getKey();
            Object value = e.getValue();
            Object otherValue = other.mProperties.get(key);
            if (value == null) {
                if (otherValue != null || !other.mProperties.containsKey(key)) return false;
            } else {
                if (!value.equals(otherValue)) return false;
            }
        }
        return true;
    }

    /** A property definition for {@link UIElement}.
     *
     * It is strongly recommended to use a static final constant definition as the {@link Property} type
     * for the {@link UIElement} class methods to ensure global uniqueness.
     */
    public static class Property<T> {
        /**
         * Used only by toString and name(); key matching in UIElement is by instance, not by this
         * name.
         */
        private final String mName;

        public Property(String name) {
            mName = name;
        }

        String name() {
            return mName;
        }

        @Override
        public String toString() {
            return "Property." + mName;
        }
    }
}
