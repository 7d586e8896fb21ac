/*
 * Stores style property values in an int-keyed map, keyed by each Property's id. Typed put and get
 * take a Property key and cast the stored value back to the key's type. keys() maps stored ids
 * back to Property objects through Property.fromId, so it relies on those properties having been
 * constructed. The map comes from the IntObjMapFactory service, except in singletonPropertyValues,
 * which wraps a one-entry SingletonIntObjMap.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMap;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMapFactory;
import de.dorrevia.mtext.tonic.intobjmap.SingletonIntObjMap;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Iterator;

public class PropertyValues {
	/**
	 * Shared empty instance created with the default constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static final PropertyValues NO_CHANGE = new PropertyValues();
	
	@SuppressWarnings("rawtypes")
	private final IntObjMap mValues;
	
	/**
	 * Creates an empty instance of {@link PropertyValues} with an initial capacity of 32 elements.
	 */
	public PropertyValues() {
		this(ServiceRegistry.getInstance().getService(IntObjMapFactory.class).create(32, 0.75f));
	}
	
	/**
	 * Creates an empty instance of {@link PropertyValues} with the given initial capacity and fill factor.
	 */
	public PropertyValues(int size, float fillFactor) {
		this(ServiceRegistry.getInstance().getService(IntObjMapFactory.class).create(size, fillFactor));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T, X extends PropertyGroup> PropertyValues(IntObjMap values) {
		mValues = values;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T, X extends PropertyGroup> void put(Property<T,X> key, T value) {
		// A null key throws NullPointerException at getId; the value is passed through as given.
		mValues.put(key.getId(), value);
	}
		
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T, X extends PropertyGroup> void remove(Property<T,X> key) {
		mValues.remove(key.getId());
	}
	
	/**
	 * Unchecked cast: the stored value is assumed to match T because put only accepts a value of
	 * the key's type.
	 */
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup> T get(Property<T,X> key) {
		return (T)mValues.get(key.getId());
	}

	public void addAll(PropertyValues other) {
		// Entries of other overwrite entries here with the same id; addAllMissing, by contrast,
		// keeps existing ones.
		mValues.putAll(other.mValues);
	}
	
	public void removeAll(Iterable<Property> properties) {
		for(Property property : properties) {
			mValues.remove(property.getId());
		}
	}
	
	public Iterable<Property> keysIterable() {
		return new Iterable<Property>() {
			@Override
			public Iterator<Property> iterator() {
				return keys();
			}};
	}
	
	public Iterator<Property> keys() {
		return new Iterator<Property>() {
			// Ids come from keysIteratorSorted, and next maps each one back with Property.fromId.
			private final Iterator<Integer> mItr = mValues.keysIteratorSorted();
			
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
				// Removal through the iterator is not supported; use remove or removeAll instead.
				throw new UnsupportedOperationException();
			}};
	}
	
	public boolean isEmpty() {
		return mValues.size() == 0;
	}
	
	public PropertyValues deepCopy() {
		// Always builds a new factory map with capacity 32, whatever kind of map the source uses,
		// for example a singleton one.
		PropertyValues values = new PropertyValues();
		values.addAll(this);
		return values;
	}
	
	@SuppressWarnings("unchecked")
	public <T, X extends PropertyGroup> boolean contains(Property<T,X> key) {
		return mValues.containsKey(key.getId());
	}
	
	@SuppressWarnings("unchecked")
	public static final <T, X extends PropertyGroup> PropertyValues singletonPropertyValues(Property<T,X> key, T value) {
		return new PropertyValues(new SingletonIntObjMap(key.getId(), value));
	}
	
	@Override
	public String toString() {
		return mValues.toString();
	}
	
	@SuppressWarnings("unchecked")
	public void addAllMissing(PropertyValues propertyValues) {
		// Only ids absent here are copied. Example: this {A:1} and argument {A:2, B:3} give {A:1,
		// B:3}.
		Iterator<Integer> itr = propertyValues.mValues.keysIterator();
		
		while(itr.hasNext()) {
			Integer key = itr.next();
			
			if(!mValues.containsKey(key)) {
				mValues.put(key, propertyValues.mValues.get(key));
			}
		}		
	}
	
	public void clear() {
		mValues.clear();
	}
	
	public boolean isImmutable() {
		return mValues.isImmutable();
	}
	
	public boolean equalProperties(PropertyValues other) {
		// Sizes are checked first, then every key of this is compared with Utils.nullEqual.
		// Example: {A:1} against {A:1, B:2} fails at the size check, while {A:1} against {A:2}
		// fails in the loop.
		if(mValues.size() == other.mValues.size()) {
			for(Property property : this.keysIterable()) {
				if(!Utils.nullEqual(get(property), other.get(property))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
