package de.dorrevia.mtext.clientserver.userprops;

import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.StreamParserReadWrite;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds typed property values keyed by the shared UserProperty constants, the set of properties
 * changed locally, and change listeners. Equality and hash use only the value map.
 */
public abstract class UserProperties implements StreamParserReadWrite {
    protected final ArrayList<IUserPropertiesChangeListener> mPropertyChangeListeners;
    protected final Map<UserProperty<?>, Object> mProperties;
    protected final HashSet<UserProperty<?>> mDirtyProperties;

    protected UserProperties() {
        mPropertyChangeListeners = new ArrayList<>();
        mProperties = new HashMap<>();
        mDirtyProperties = new HashSet<>();
    }

    public abstract List<UserProperty<?>> getAllProperties();
    
    public abstract List<UserProperty<?>> getVisibleProperties();

    /**
     * DEPARTMENT and COMPANY share DepartmentProperties, and both dictionary types share
     * DicitionaryProperties. Any other type yields null.
     */
    public static UserProperties createProperties(ObjectType objectType) {
        switch (objectType) {
        case ATTRIBUTE_DEF:
            return new AttributeDefProperties();
        case PARTICIPANT:
            return new ParticipantProperties();
        case ROLE:
            return new RoleProperties();
        case ROLE_DICTIONARY:
        case ATTR_DICTIONARY:
            return new DicitionaryProperties();
        case DEPARTMENT:
            return new DepartmentProperties();
        case COMPANY:
            return new DepartmentProperties();
        default:
            break;
        }

        return null;
    }

    /**
     * Derived from the mutable value map, so the hash changes whenever a property is set or
     * removed.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mProperties == null) ? 0 : mProperties.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserProperties other = (UserProperties) obj;
        if (mProperties == null) {
            if (other.mProperties != null)
                return false;
        } else if (!mProperties.equals(other.mProperties))
            return false;
        return true;
    }

    public <E> boolean containsProperty(UserProperty<E> property) {
        return mProperties.containsKey(property);
    }

    /**
     * A key present with a null value returns null rather than throwing. A stored value of the
     * wrong class fails the cast with ClassCastException.
     */
    public <E> E getProperty(UserProperty<E> property) throws UserPropertyNotFoundException {
        if (mProperties.containsKey(property)) {
            Object obj = mProperties.get(property);
            return property.getPropertyClass().cast(obj);
        } else {
            throw new UserPropertyNotFoundException();
        }
    }

    /**
     * The default is used only when the key is absent, not when it maps to null.
     */
    public <E> E getProperty(UserProperty<E> property, E defaultValue) {
        if (mProperties.containsKey(property)) {
            Object obj = mProperties.get(property);
            return property.getPropertyClass().cast(obj);
        } else {
            return defaultValue;
        }
    }

    /**
     * Does not touch the dirty set or notify listeners.
     */
    public <E> void removeProperty(UserProperty<E> property) {
        mProperties.remove(property);
    }

    /**
     * Marks the property dirty before either branch runs. The stored value must be a
     * KeyBasedProperty or null, or the cast throws.
     */
    public <E> void setOrAddKeyBasedProperty(Object changer, UserProperty<E> property, Object key, Object elementValue) {
        KeyBasedProperty oldValue = (KeyBasedProperty) mProperties.get(property);
        mDirtyProperties.add(property);
        if (oldValue  != null && oldValue.getElements().containsKey(key))
        {
            setKeyBasedProperty(changer, property, key, elementValue, true);
        }
        else
        {
            addKeyBasedProperty(changer, property, key, elementValue);
        }
    }

    public <E> void setKeyBasedProperty(Object changer, UserProperty<E> property, Object key, Object elementValue) {
        setKeyBasedProperty(changer, property, key, elementValue, true);
    }

    /**
     * Does nothing if the property is absent or not key-based. Listeners are called only when
     * setElement reports a change.
     */
    public <E> void setKeyBasedProperty(Object changer, UserProperty<E> property, Object key, Object elementValue, boolean addToDirty) {
        Object oldValue = null;
        oldValue = mProperties.get(property);
        if (oldValue instanceof KeyBasedProperty) {
            // Captured before setElement, which replaces the element.
            Object oldVal = ((KeyBasedProperty)oldValue).getElements().get(key);
            if (((KeyBasedProperty)oldValue).setElement(key, elementValue, addToDirty)) {
                // Iterates the live list, so a listener must not add or remove listeners from this
                // callback.
                for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                    listener.KeyBasedPropertyChanged(changer, property, key, oldVal, elementValue);
                }
            }
        }
    }

    public <E> void removeKeyBasedPropertyValue(Object changer, UserProperty<E> property, Object key) {
        removeKeyBasedPropertyValue(changer, property, key, true);
    }

    /**
     * The key is kept with the REMOVED_VALUE marker instead of being deleted from the container.
     */
    public <E> void removeKeyBasedPropertyValue(Object changer, UserProperty<E> property, Object key, boolean addToDirty) {
        Object oldValue = null;
        oldValue = mProperties.get(property);
        if (oldValue instanceof KeyBasedProperty) {
            Object oldVal = ((KeyBasedProperty)oldValue).getElements().get(key);
            if (((KeyBasedProperty)oldValue).setElement(key, ResultRemovedValue.REMOVED_VALUE, addToDirty)) {
                for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                    listener.KeyBasedPropertyRemoved(changer, property, key, oldVal);
                }
            }
        }
    }

    /**
     * With listeners registered, an equal or identical value is skipped entirely: no write, no
     * dirty mark, no event. Otherwise it is marked dirty unless ignoreDirty is true and forceDirty
     * is false. Without listeners the value is always written, and marked dirty only when
     * forceDirty is true.
     */
    public <E> void setPropertyInternal(Object changer, UserProperty<E> property, Object value, boolean ignoreDirty, boolean forceDirty) {
        Object oldValue = null;
        if (!mPropertyChangeListeners.isEmpty()) {
            oldValue = mProperties.get(property);
            if ((oldValue == null || oldValue.equals(value) == false) &&
                                    oldValue != value) {
                mProperties.put(property, value);
                if (!ignoreDirty || forceDirty) {
                    mDirtyProperties.add(property);
                }
                
                // Iterates a copy so a listener may register or unregister during the callback.
                for (IUserPropertiesChangeListener listener : (ArrayList<IUserPropertiesChangeListener>)mPropertyChangeListeners.clone()) {
                    listener.propertyChanged(changer, property, oldValue, value);
                }
            }
        } else {
            mProperties.put(property, value);
            if (forceDirty) {
                mDirtyProperties.add(property);
            }
        }
    }

    /**
     * forceDirty mirrors !ignoreDirty, so the property is marked dirty exactly when ignoreDirty is
     * false, with or without listeners.
     */
    public <E> void setProperty(Object changer, UserProperty<E> property, Object value, boolean ignoreDirty) {
        setPropertyInternal(changer, property, value, ignoreDirty, !ignoreDirty);
    }

    /**
     * Marks dirty only when listeners are registered and the value changed.
     */
    public <E> void setProperty(Object changer, UserProperty<E> property,  Object value) {
        setPropertyInternal(changer, property, value, false, false);
    }


    /** Returns the value of the specified user property as string
     *
     * For the language property the display name of the language is returned.
     *
     * @param property      the user property you would like to get the value for
     * @param defaultValue  the value used if the property does not exist
     * @return              the value of the user property, or the default value if the property does not exist.
     */
    public String getStringPropertyValue(UserProperty<?> property, Object defaultValue) {
        Object obj = null;
        Object val = defaultValue;
        if (mProperties.containsKey(property)) {
            obj = mProperties.get(property);
            val = property.getPropertyClass().cast(obj);
        }
        
        // Identity comparison works because UserProperty instances exist only as its constants.
        // LANGUAGE holds an Integer that is turned into a locale display name.
        if (property == UserProperty.LANGUAGE) {
            return UserLanguage.getLanguageLocale((Integer)val).getDisplayLanguage();
        }

        // Any other property, or the default, must hold a String. Date or Integer values fail this
        // cast.
        return (String)val;
    }

    /** Adds the specified property listener unless it is already registered.
    *
    * @param listener  the listener which shall be signaled via {@link IUserPropertiesChangeListener#propertyChanged(Object, UserProperty, Object, Object)}.
    */
    public void addPropertyChangeListeners(IUserPropertiesChangeListener listener) {
        if (!mPropertyChangeListeners.contains(listener)) {
            mPropertyChangeListeners.add(listener);
        }
    }
    /** Removes the specified property listener.
    */
    public void removePropertyChangeListeners(IUserPropertiesChangeListener listener) {
        mPropertyChangeListeners.remove(listener);
    }

    /** Set-up by parsing the specified reader stream.
    *
    * @param  parser  the stream parser to read from
    * @throws StreamParserException if parsing was not successfully
    */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        // The raw cast holds because the constructor always creates a HashMap.
        parser.readHashMapData((HashMap)mProperties);
    }

    /** Writing this object to the specified stream writer.
    *
    * @param parser  the stream parser to write on
    * @throws StreamParserException if writing was not successfully performed
    */
    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeMixedHashMapData(mProperties);
    }

    public Iterable<UserProperty<?>> getIterator() {
        // Live key view of the value map. Changing the map while iterating it throws
        // ConcurrentModificationException.
        return mProperties.keySet();
    }
    /** Merges this given client user properties into self
    *
    * If onlyDirty is set, only dirty elements of the given user properties are merged.
    *
    * @param source  source object instance from which the user properties shall be merged in self
    */
    public void mergeProperties(UserProperties source, boolean onlyDirty ) {
        if (source == null) {
            return;
        }
        for (UserProperty<?> prop : source.getIterator()) {
            if (!source.containsProperty(prop)) {
                continue;
            }
            Object property = source.getProperty(prop, null);

            // Key-based values are merged element by element into this object's own container.
            // onlyDirty is passed down rather than checked against source.mDirtyProperties.
            if (prop.getPropertyClass() ==  KeyBasedProperty.class) {
                KeyBasedProperty dirtyProp = null;
                dirtyProp = (KeyBasedProperty)mProperties.get(prop);
                if (dirtyProp == null) {
                    dirtyProp = new KeyBasedProperty();
                }
                dirtyProp.mergeDirtyValues((KeyBasedProperty)property, onlyDirty);
                if (dirtyProp.isEmpty() && onlyDirty) {
                    continue; // prevent empty KeyBasedProperty in mProperties list!
                }
                mProperties.put(prop, dirtyProp);
            } else {
                // Plain values are filtered by the source's dirty set. Merging never marks this
                // object dirty and never notifies listeners.
                if (onlyDirty && !source.mDirtyProperties.contains(prop)) {
                    continue;
                }
                mProperties.put(prop, property);
            }
        }
    }

    private void clearPropertyDirty(UserProperty<KeyBasedProperty> prop) {
        KeyBasedProperty property = getProperty(prop, null);
        if (property != null) {
            property.clearDirtySet();
        }
    }
    /*
     * Clears all changed properties.
     */
    public void clearDirtySet() {
        // Only the ATTRIBUTES and ROLES containers have their element dirty sets cleared. Other
        // key-based properties keep theirs.
        mDirtyProperties.clear();
        clearPropertyDirty(UserProperty.ATTRIBUTES);
        clearPropertyDirty(UserProperty.ROLES);
    }

    public abstract boolean isComputed(UserProperty<?> property);
    /** Discards all local performed changes
    *
    * Removes all dirty properties as well as the attribute, role and user lists.
    */
    public void discardChanges() {
        // Dirty properties are removed, not restored to earlier values, and no listener is
        // notified.
        for (UserProperty<?> prop : mDirtyProperties) {
            mProperties.remove(prop);
        }
        // These three lists are dropped whether or not they are dirty.
        mProperties.remove(UserProperty.ATTRIBUTES);
        mProperties.remove(UserProperty.ROLES);
        mProperties.remove(UserProperty.USERS);
        mDirtyProperties.clear();
    }

    public <E> void addKeyBasedProperty(Object changer, UserProperty<E> property, Object key, Object elementValue) {
        addKeyBasedProperty(changer, property, key, elementValue, true);
    }

    public <E> void addKeyBasedProperty(Object changer, UserProperty<E> property, Object key, Object elementValue, boolean addToDirty) {
        // An empty container is stored before setElement, so it stays even if no element is added.
        Object value = mProperties.get(property);
        if (value == null) {
            value = new KeyBasedProperty();
            mProperties.put(property, value);
        }
        // A value under this property that is not key-based makes the call a no-op.
        if (value instanceof KeyBasedProperty) {
            if (((KeyBasedProperty)value).setElement(key, elementValue, addToDirty)) {
                // Iterates the live list, so a listener must not add or remove listeners from this
                // callback.
                for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                    listener.KeyBasedPropertyAdded(changer, property, key, elementValue);
                }
            }
        }
    }
    /** Test if storable data is available
    *
    * @return  true if the object contains anything, except some known ignorable cases
    */
    public boolean containsStorableData() {
        // DELETED alone does not count: {DELETED} gives false, {DELETED, NAME} gives true.
        if (mProperties.containsKey(UserProperty.DELETED)) {
            return mProperties.size() > 1;
        }
        return mProperties.size() > 0;
    }
    /** Determines if the object is marked as dirty
    *
    * @return  true if the object is marked as dirty
    */
    public boolean isDirty() {
        // Checks only the property-level set. Element changes inside key-based containers count
        // only if the property was also added here, as setOrAddKeyBasedProperty does.
        return !mDirtyProperties.isEmpty();
    }
    /** Determines if the specified property is marked as dirty
    *
    * @return  true if the property is marked as dirty
    */
    public boolean isPropertyDirty(UserProperty property) {
        // Key-based properties are judged only by their element dirty set, ignoring
        // mDirtyProperties.
        if (property.getPropertyClass() == KeyBasedProperty.class) {
            if (mProperties.containsKey(property)) {
                KeyBasedProperty prop = (KeyBasedProperty)mProperties.get(property);
                return prop != null && prop.mDirtyElements.size() > 0;
            } else {
                return false;
            }
        }
        return mDirtyProperties.contains(property);
    }
    /** Updates all references of the given key with the given new key in KeyBased properties
    *
    * @param oldKey the keys which references has to be updated
    * @param newKey the new key with which to replace the given old key references
    */
    public void updateReferences(Object oldKey, Object newKey) {
        for (Map.Entry<UserProperty<?>, Object> entry : mProperties.entrySet()) {
            if (entry.getKey().getPropertyClass() == KeyBasedProperty.class) {
                KeyBasedProperty value = (KeyBasedProperty)entry.getValue();
                if (value != null) {
                    value.updateReferences(oldKey, newKey);
                }
            }
            // REPORTSTO is replaced only when it holds the very same object as oldKey, compared by
            // reference. setValue on the entry is allowed during iteration since it does not
            // change the map's structure.
            if (entry.getKey().getId() == UserProperty.UserPropertyType.REPORTSTO && entry.getValue() == oldKey)
            {
                 entry.setValue(newKey);
            }
        }
    }
}
