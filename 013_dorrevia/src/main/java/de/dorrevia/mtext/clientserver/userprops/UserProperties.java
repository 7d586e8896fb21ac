/*
 * Holds an object's property values in a map keyed by property descriptor, records locally changed
 * plain properties in a dirty set, and notifies registered listeners of changes. Plain values go
 * through setPropertyInternal, while collection-like values are KeyBasedProperty containers edited
 * element by element through the key-based add, set and remove methods, which keep per-element
 * dirty state inside the container. createProperties picks the subclass for an ObjectType, and the
 * subclass supplies the property lists and the computed rule. The map is read from and written to
 * a StreamParser, and mergeProperties, clearDirtySet and discardChanges copy, reset or drop local
 * changes.
 */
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

public abstract class UserProperties implements StreamParserReadWrite {
    /**
     * addPropertyChangeListeners keeps duplicates out, and listeners are notified in registration
     * order.
     */
    protected final ArrayList<IUserPropertiesChangeListener> mPropertyChangeListeners
                                            = new ArrayList<IUserPropertiesChangeListener>();
    
    /**
     * Values are stored as Object and cast back with the property's class on read, so a value of
     * the wrong type fails with ClassCastException when read, not when set.
     */
    protected final Map<UserProperty<?>, Object> mProperties = new HashMap<UserProperty<?>, Object>();

    /**
     * Holds plain properties changed locally; element changes of key-based properties are tracked
     * inside the KeyBasedProperty, which isPropertyDirty and clearDirtySet account for.
     */
    protected final HashSet<UserProperty<?>> mDirtyProperties = new HashSet<UserProperty<?>>();

    public abstract List<UserProperty<?>> getAllProperties();

    public abstract List<UserProperty<?>> getVisibleProperties();
    
    /**
     * Returns null for any type not handled here; COMPANY gets the same DepartmentProperties class
     * as DEPARTMENT, and both dictionary types share one class.
     */
    public static UserProperties createProperties(ObjectType o) {        
        switch(o)  {
        case PARTICIPANT:
            return new ParticipantProperties();
            
        case ROLE:
            return new RoleProperties();
            
        case ATTRIBUTE_DEF:
            return new AttributeDefProperties();
            
        case ROLE_DICTIONARY:
        case ATTR_DICTIONARY:
            return new DicitionaryProperties();
            
        case DEPARTMENT:
            return new DepartmentProperties();
            
        case COMPANY:
            return new DepartmentProperties();
        }
        return null;
    }    
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on the property map, matching equals; listeners and the dirty set
        // are ignored.
        result = prime * result + ((mProperties == null) ? 0 : mProperties.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so two different subclasses are never equal, even with
        // identical values.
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

    @SuppressWarnings("unchecked")
    public <E> boolean containsProperty(UserProperty<E> property) {
        return mProperties.containsKey(property);
    }
    
    @SuppressWarnings("unchecked")
    public <E> E getProperty(UserProperty<E> property) throws UserPropertyNotFoundException {
        // containsKey is checked instead of comparing get() with null, so a key stored with a null
        // value returns null rather than throwing UserPropertyNotFoundException.
        if (mProperties.containsKey(property)) {
            Object obj = mProperties.get(property);
            return property.getPropertyClass().cast(obj);
        } else {
            throw new UserPropertyNotFoundException();
        }
    }

    @SuppressWarnings("unchecked")
    public <E> E getProperty(UserProperty<E> property, E defaultValue) {
        if (mProperties.containsKey(property)) {
            Object obj = mProperties.get(property);
            return property.getPropertyClass().cast(obj);
        } else {
            return defaultValue;
        }
    }

    public <E> void removeProperty(UserProperty<E> property) {
        mProperties.remove(property);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void setOrAddKeyBasedProperty(
            Object changer,
            UserProperty<E> property,
            Object key,
            Object elementValue) {
        // The stored value must be absent or a KeyBasedProperty; anything else fails this cast
        // with ClassCastException.
        KeyBasedProperty oldValue = (KeyBasedProperty)mProperties.get(property);
        
        // Added to the plain dirty set whichever branch runs below, so isDirty reports true
        // afterwards.
        mDirtyProperties.add(property);
        
        // An existing key is overwritten and reported as changed; a missing container or key goes
        // to addKeyBasedProperty, which creates the container if needed and reports the element as
        // added.
        if ((oldValue != null) && (oldValue.getElements().containsKey(key))) {
            setKeyBasedProperty(changer, property, key, elementValue, true);
        } else {
            addKeyBasedProperty(changer, property, key, elementValue);
        }
    }

    public <E> void setKeyBasedProperty(
            Object changer,
            UserProperty<E> property,
            Object key,
            Object elementValue) {
        // Same as the five-argument form with addToDirty set to true.
        setKeyBasedProperty(changer, property, key, elementValue, true);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void setKeyBasedProperty(
            Object changer,
            UserProperty<E> property,
            Object key,
            Object elementValue,
            boolean addToDirty) {
        Object oldValue = null;
        
        oldValue = mProperties.get(property);
        
        // Does nothing when the property is absent or not key-based; unlike addKeyBasedProperty it
        // never creates a container.
        if (oldValue instanceof KeyBasedProperty) {
            // The old element is read before setElement overwrites it, so listeners receive both
            // old and new values; it is null if the key was absent.
            Object oldVal = ((KeyBasedProperty)oldValue).getElements().get(key);

            // Listeners hear of the change only when setElement returns true; KeyBasedProperty
            // decides what counts as a change.
            if (((KeyBasedProperty)oldValue).setElement(key, elementValue, addToDirty)) {
                for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                    listener.KeyBasedPropertyChanged(
                            changer,
                            property,
                            key,
                            oldVal,
                            elementValue);
                }
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void removeKeyBasedPropertyValue(
            Object changer,
            UserProperty<E> property,
            Object key) {
        // Same as the four-argument form with addToDirty set to true.
        removeKeyBasedPropertyValue(changer, property, key, true);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void removeKeyBasedPropertyValue(
            Object changer,
            UserProperty<E> property,
            Object key,
            boolean addToDirty) {
        Object oldValue = null;
        
        oldValue = mProperties.get(property);
        
        if (oldValue instanceof KeyBasedProperty) {
            Object oldVal = ((KeyBasedProperty)oldValue).getElements().get(key);

            // Removal stores the ResultRemovedValue.REMOVED_VALUE marker under the key through
            // setElement instead of deleting the key from the container.
            if (((KeyBasedProperty)oldValue).setElement(key, ResultRemovedValue.REMOVED_VALUE, addToDirty)) {
                for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                    listener.KeyBasedPropertyRemoved(
                            changer,
                            property,
                            key,
                            oldVal);
                }
            }
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void setPropertyInternal(
            Object changer,
            UserProperty<E> property,
            Object value,
            boolean ignoreDirty,
            boolean forceDirty) {
        Object oldValue = null;
        
        // With no listeners the value is always stored and only forceDirty marks it dirty. With
        // listeners, an unchanged value is skipped, and a changed one is marked dirty unless
        // ignoreDirty is true and forceDirty false. For example, setProperty(c, p, v) passes
        // false, false: p becomes dirty if a listener is registered, and stays clean if none is.
        if (!mPropertyChangeListeners.isEmpty()) {
            oldValue = mProperties.get(property);
            
            // An equal value is neither stored, marked dirty nor reported; storing null over an
            // absent or null value also does nothing, because both checks then fail.
            if ((oldValue == null) || !oldValue.equals(value)) {
                if (oldValue != value) {
                    mProperties.put(property, value);
    
                    if (!ignoreDirty || forceDirty)
                        mDirtyProperties.add(property);
                    
                    // Iterates over a clone, so a listener may add or remove listeners during the
                    // callback without a ConcurrentModificationException.
                    for (IUserPropertiesChangeListener listener : (ArrayList<IUserPropertiesChangeListener>)mPropertyChangeListeners.clone()) {
                        listener.propertyChanged(
                                changer,
                                property,
                                oldValue,
                                value);
                    }
                }
            }
        } else {
            mProperties.put(property, value);
            if (forceDirty)
                mDirtyProperties.add(property);
        }
    }

    public <E> void setProperty(
            Object changer,
            UserProperty<E> property,
            Object value,
            boolean ignoreDirty) {
        // ignoreDirty true gives forceDirty false, so the property is never marked dirty; false
        // gives forceDirty true, so it is marked dirty even with no listener registered.
        setPropertyInternal(changer, property, value, ignoreDirty, !ignoreDirty);
    }
    
    public <E> void setProperty(
            Object changer,
            UserProperty<E> property,
            Object value) {
        // Both flags false: the property is marked dirty only when listeners exist and the value
        // actually changed.
        setPropertyInternal(changer, property, value, false, false);
    }

    /**
     * Uses the stored value cast by the property's class, or defaultValue when absent. LANGUAGE
     * must then hold a non-null Integer language code and yields that locale's display language;
     * every other property must hold a String or null.
     */
    public String getStringPropertyValue(UserProperty<?> property, Object defaultValue) {
        Object val = defaultValue;

        if (mProperties.containsKey(property)) {
            Object obj = mProperties.get(property);
            val = property.getPropertyClass().cast(obj);
        }

        if (property == UserProperty.LANGUAGE)
            return UserLanguage.getLanguageLocale(((Integer)val).intValue()).getDisplayLanguage();

        return (String) val;
    }

    public void addPropertyChangeListeners(IUserPropertiesChangeListener u) {
        // Registering a listener that is already present, compared with equals, has no effect.
        if (!mPropertyChangeListeners.contains(u))
            mPropertyChangeListeners.add(u);
    }

    public void removePropertyChangeListeners(IUserPropertiesChangeListener u) {
        mPropertyChangeListeners.remove(u);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
       // Reads into the existing map through a raw cast, since the field is final and cannot be
       // replaced.
       parser.readHashMapData((HashMap)mProperties);
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        parser.writeMixedHashMapData(mProperties);
    }

    public Iterable<UserProperty<?>> getIterator() {
        // A live view of the map's keys, not a copy.
        return mProperties.keySet();
    }
  
    /**
     * Copies u's values into this map without firing listeners or changing this dirty set. With
     * onlyDirty, plain properties are copied only if they are in u's dirty set, and key-based ones
     * merge only the elements mergeDirtyValues selects. A null u does nothing.
     */
    public void mergeProperties(UserProperties u, boolean onlyDirty) {       
    	if (u != null) {
	        for (UserProperty<?> prop : u.getIterator()) {
	            if (!u.containsProperty(prop)) {
	                continue;
	            }
	            
	            Object property = u.getProperty(prop, null);
	            // Key-based properties are recognized by their declared class, not by the runtime
	            // type of the value.
	            if (prop.getPropertyClass() == KeyBasedProperty.class) {
	                KeyBasedProperty dirtyProp = null;
	
	                // Use the existing property as a basis,
	                // or create a new one if it does not exist yet.
	                dirtyProp = (KeyBasedProperty) mProperties.get(prop);
	                if (dirtyProp == null) {
	                    dirtyProp = new KeyBasedProperty();
	                }
	
	                // Copy the dirty values
	                dirtyProp.mergeDirtyValues((KeyBasedProperty)property, onlyDirty);
	
	                // Replace the original entry with the dirty one
	                if (!dirtyProp.isEmpty() || !onlyDirty) {
	                    // With onlyDirty, an empty result is not stored, so a key-based property
	                    // absent here stays absent when u has no dirty elements for it.
	                    mProperties.put(prop, dirtyProp);
	                }
	            } else {
	                // A copied plain value overwrites this object's value outright.
	                if (!onlyDirty || u.mDirtyProperties.contains(prop))
	                    mProperties.put(prop, property);
	            }
	        }
    	}
    }

    private void clearPropertyDirty(UserProperty<KeyBasedProperty> prop) {
        KeyBasedProperty property = this.getProperty(prop, null);
        if (property != null)
            property.clearDirtySet();
    }
    
    public void clearDirtySet() {
        mDirtyProperties.clear();
        
        // Element dirty state is reset only for ATTRIBUTES and ROLES; clearPropertyDirty skips
        // either one when it is absent or stored as null.
        clearPropertyDirty(UserProperty.ATTRIBUTES);
        clearPropertyDirty(UserProperty.ROLES);
    }

    public abstract boolean isComputed(UserProperty<?> prop);
    
    public void discardChanges() {
        // Remove all property changes that are not yet
        // persisted on the server
        for (UserProperty<?> prop : mDirtyProperties) {
            // Every locally changed plain property is dropped first; the next three collections
            // are then removed whether dirty or not.
            mProperties.remove(prop);
        }

        mProperties.remove(UserProperty.ATTRIBUTES);
        mProperties.remove(UserProperty.ROLES);
        mProperties.remove(UserProperty.USERS);

        // Cleared last, after its entries have been used to prune the map.
        mDirtyProperties.clear();
    }

    public <E> void addKeyBasedProperty(
            Object changer,
            UserProperty<E> property,
            Object key,
            Object elementValue) {
        // Same as the five-argument form with addToDirty set to true.
        addKeyBasedProperty(changer, property, key, elementValue, true);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <E> void addKeyBasedProperty(
            Object changer,
            UserProperty<E> property,
            Object key,
            Object elementValue,
            boolean addToDirty) {
        // An absent property gets a new empty container that stays in the map even if setElement
        // then reports no change.
        Object value = mProperties.get(property);
        
        if (value == null) {
            value = new KeyBasedProperty();
            mProperties.put(property, value);
        }
        
        // If the stored value is not key-based, nothing is added and no listener is called.
        if ((value instanceof KeyBasedProperty) &&
            (((KeyBasedProperty)value).setElement(key, elementValue, addToDirty))) {
            for (IUserPropertiesChangeListener listener : mPropertyChangeListeners) {
                listener.KeyBasedPropertyAdded(
                        changer,
                        property,
                        key,
                        elementValue);
            }
        }
    }

    /**
     * A map holding only DELETED gives false, DELETED plus NAME gives true, and an empty map gives
     * false.
     */
    public boolean containsStorableData() {
        // A deleted marker alone does not count as storable data

        if (mProperties.containsKey(UserProperty.DELETED)) {
            if (mProperties.size() > 1)
                return true;
            else
                return false; 
        }

        if (mProperties.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Looks only at the plain dirty set, so element edits made with addToDirty count only if the
     * property was also recorded there, as setOrAddKeyBasedProperty does.
     */
    public boolean isDirty() {            
        return !mDirtyProperties.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public boolean isPropertyDirty(UserProperty property) {
        // Key-based properties are judged by the container's dirty elements alone, so their entry
        // in mDirtyProperties is ignored here.
        if (property.getPropertyClass() == KeyBasedProperty.class) {
            if (mProperties.containsKey(property)) {
                KeyBasedProperty prop = (KeyBasedProperty)mProperties.get(property);
                if (prop != null) {
                    if (prop.mDirtyElements.size() > 0)
                        return true;
                    else
                        return false;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } 
        // Plain properties are dirty only if they are in the dirty set.
        return mDirtyProperties.contains(property);
    }

    @SuppressWarnings({ "rawtypes" })
    public void updateReferences(Object oldKey, Object newKey) {
        // Every key-based container rewrites its own references, and a REPORTSTO value is compared
        // by identity, so only the very oldKey instance is replaced by newKey; entry.setValue is
        // allowed while iterating a HashMap entry set.
        for (Map.Entry<UserProperty<?>, Object> entry : mProperties.entrySet()) {
            if (entry.getKey().getPropertyClass() == KeyBasedProperty.class) {
                KeyBasedProperty value = (KeyBasedProperty)entry.getValue();
                
                if (value != null) value.updateReferences(oldKey, newKey);
            }
            
            if (entry.getKey().getId() == UserProperty.UserPropertyType.REPORTSTO) {
                if (entry.getValue() == oldKey) entry.setValue(newKey);
            }                
        }
    }
}
