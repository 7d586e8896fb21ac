/*
 * Describes one style property: its group, name, value type, default value, serialized name,
 * converter and numeric id. Each constructor call registers the new property in a static map keyed
 * by id, which fromId reads. A property must therefore be constructed before its id can be
 * resolved, and PropertyValues relies on this to turn stored ids back into properties.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMap;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMapFactory;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public class Property<T,X extends PropertyGroup> {
	private final String mGroup;
	private final String mName;
	private final Class<T> mType;
	private final T mDefaultValue;
	private final String mSerializedName;
	private final Converter<T> mConverter;
	
	/**
	 * Cache for hashCode; -1 marks that the hash has not been computed yet.
	 */
	private int mHashCode = -1;

	// ID

	private final int mId;
	/**
	 * Shared by every Property of every group, created with room for 200 entries and a load factor
	 * of 0.75.
	 */
	private static final IntObjMap PROPERTY_BY_ID = ServiceRegistry.getInstance().
			getService(IntObjMapFactory.class).create(200, 0.75f);

	@SuppressWarnings("rawtypes")
	public Property(String group, String name, Class<T> type,
			T defaultValue, String serializedName, Converter<T> converter, int id) {
		super();
		mGroup = group;
		mName = name;
		mType = type;
		mDefaultValue = defaultValue;
		mSerializedName = serializedName;
		mConverter = converter;
		mId = id;
		
		// Registers this object at construction time; the raw cast is needed because the map is
		// untyped.
		PROPERTY_BY_ID.put(mId, (Property)this);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Property fromId(int id) {
		return (Property)PROPERTY_BY_ID.get(id);
	}

	public String getGroup() {
		return mGroup;
	}

	public String getName() {
		return mName;
	}

	public Class<T> getType() {
		return mType;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the name while equals is identity, so two properties with the
		// same name hash alike but are never equal.
		if(mHashCode == -1) {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mName == null) ? 0 : mName.hashCode());
			mHashCode = result;
		}
		return mHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	public String getSerializedName() {
		return mSerializedName;
	}

	public Converter<T> getConverter() {
		return mConverter;
	}
	
	/**
	 * Compares by reference, not equals: an equal value that is a different object counts as the
	 * default only if it implements IsDefaultValue.
	 */
	public boolean isDefaultValue(T value) {
		return (value == mDefaultValue) || (value instanceof IsDefaultValue);
	}
	
	public int getId() {
		return mId;
	}
}
