/*
 * Stores property values in an int-keyed map under each Property's id rather than under the
 * Property object, and turns ids back into Property objects through Property.fromId when keys are
 * iterated. Maps come from the IntObjMapFactory service, except in singletonPropertyValues, which
 * wraps a one-entry SingletonIntObjMap. Merging, copying and comparison all work directly on the
 * underlying maps.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMap;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMapFactory;
import de.dorrevia.mtext.tonic.intobjmap.SingletonIntObjMap;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Iterator;

/**
 * Map of property values, keyed by the property id.
 */
public class PropertyValues {
    /**
     * A single shared empty instance built like any other, not made immutable here, so anything
     * put into it would be seen by every holder of NO_CHANGE.
     */
    public final static PropertyValues NO_CHANGE = new PropertyValues();
    
    private final IntObjMap mValues;

    public PropertyValues() {
        this(ServiceRegistry.getInstance().getService(IntObjMapFactory.class).create(32, 0.75f));
    }

    /**
     * Size and fill factor are passed unchanged to the map factory.
     */
    public PropertyValues(int size, float fillFactor) {
        this(ServiceRegistry.getInstance().getService(IntObjMapFactory.class).create(size, fillFactor));
    }

    private <T, X extends PropertyGroup> PropertyValues(IntObjMap values) {
        this.mValues = values;
    }

    /**
     * Only the id is used as key, so two Property objects with the same id share one slot.
     */
    public <T, X extends PropertyGroup> void put(Property<T, X> key, T value) {
        mValues.put(key.getId(), value);
    }

    public <T, X extends PropertyGroup> void remove(Property<T, X> key) {
        mValues.remove(key.getId());
    }

    /**
     * The cast is unchecked, so a value of the wrong type under this id fails only where the
     * caller uses the result.
     */
    public <T, X extends PropertyGroup> T get(Property<T, X> key) {
        return (T) mValues.get(key.getId());
    }

    public void addAll(PropertyValues other) {
        mValues.putAll(other.mValues);
    }

    public void removeAll(Iterable<Property> properties) {
        for (final Property property : properties) {
            mValues.remove(property.getId());
        }
    }

    public Iterable<Property> keysIterable() {
        return new Iterable<Property>() {
            @Override
            public Iterator<Property> iterator() {
                return keys();
            }
        };
    }

    /**
     * Keys come in ascending id order from keysIteratorSorted, each mapped back through
     * Property.fromId; removal through the iterator is not supported.
     */
    public Iterator<Property> keys() {
        return new Iterator<Property>() {

            private final Iterator<Integer> mItr;
            {
                mItr = mValues.keysIteratorSorted();
            }

            @Override
            public boolean hasNext() {
                return mItr.hasNext();
            }

            @Override
            public Property next() {
                return Property.fromId(mItr.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean isEmpty() {
        if (mValues.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * The result gets a new 32-slot map filled by addAll, so a later put or remove on either
     * object leaves the other's keys alone.
     */
    public PropertyValues deepCopy() {
        final PropertyValues values = new PropertyValues();
        values.addAll(this);

        return values;
    }

    public <T, X extends PropertyGroup> boolean contains(Property<T, X> key) {
        return mValues.containsKey(key.getId());
    }

    //
    // SPECIALS
    //

    /**
     * creates a PropertyValues object containing exactly one key-value pair
     * @param key the key
     * @param value the value
     * @return PropertyValues
     */
    public static final <T, X extends PropertyGroup> PropertyValues singletonPropertyValues(Property<T, X> key, T value) {
        // Bypasses the factory and wraps a SingletonIntObjMap holding just this id and value.
        return new PropertyValues(new SingletonIntObjMap(key.getId(), value));
    }

    public String toString() {
        return mValues.toString();
    }

    /**
     * Adds only ids absent here, so existing entries win: this {1:a} merged with {1:b, 2:c} gives
     * {1:a, 2:c}. Presence is tested with containsKey, so an id present here with a null value is
     * not overwritten.
     */
    public void addAllMissing(PropertyValues propertyValues) {
        final Iterator<Integer> itr = propertyValues.mValues.keysIterator();
        while (itr.hasNext()) {
            final Integer key = itr.next();
            if (!mValues.containsKey(key)) {
                mValues.put(key, propertyValues.mValues.get(key));
            }
        }
    }

    public void clear() {
        mValues.clear();
    }

    /**
     * Answered by the underlying map, so a singleton instance reports whatever SingletonIntObjMap
     * reports.
     */
    public boolean isImmutable() {
        return mValues.isImmutable();
    }

    /**
     * compare if two PropertyValues are equal, comparing the values with nullEqual().
     * The comparison stops at the first unequal value.
     *
     * @param other the PropertyValues object to be compared
     * @return the result of comparison
     */
    public boolean equalProperties(PropertyValues other) {
        // Sizes are checked first; then only this object's keys are walked in id order, and each
        // value is compared with other's value for the same property through Utils.nullEqual.
        if (mValues.size() == other.mValues.size()) {
            // stop further iterations as soon as inequality is found
            for (final Property property : keysIterable()) {
                if (!Utils.nullEqual(get(property), other.get(property))) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
