/*
 * Describes one style property by group, name, value type, default value, serialized name,
 * converter and numeric id. Each constructor call registers the new object in a static id-keyed
 * map, so fromId can turn a stored id back into its Property; ids must therefore stay distinct for
 * that lookup to be unambiguous.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMap;
import de.dorrevia.mtext.tonic.intobjmap.IntObjMapFactory;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public class Property<T, X extends PropertyGroup> {

    private final String mGroup;
    private final String mName;
    private final Class<T> mType;
    private final T mDefaultValue;
    private final String mSerializedName;
    private final Converter<T> mConverter;
    // cached hashcode
    private int mHashCode = -1;
    private final int mId;

    /**
     * Created during class initialization through the service registry, so the IntObjMapFactory
     * service must be registered before the first Property is constructed.
     */
    private final static IntObjMap PROPERTY_BY_ID = ServiceRegistry.getInstance().getService(IntObjMapFactory.class).create(200, 0.75f);

    public Property(String group, String name, Class<T> type, T defaultValue, String serializedName, Converter<T> converter, int id) {
        this.mGroup = group;
        this.mName = name;
        this.mType = type;
        this.mDefaultValue = defaultValue;
        this.mSerializedName = serializedName;
        this.mConverter = converter;
        this.mId = id;

        // The object is put into the shared map before the constructor returns, and nothing here
        // removes entries, so every Property stays reachable by id.
        PROPERTY_BY_ID.put(mId, this);
	}


    public static Property fromId(int id) {
        return (Property) PROPERTY_BY_ID.get(id);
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
        // The hash comes from the name alone and is cached, with -1 meaning not yet computed; a
        // null name gives 31 * 1 + 0 = 31.
        if (mHashCode == -1) {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mName == null) ? 0 : mName.hashCode());
            mHashCode = result;
        }
        return mHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        return false;
    }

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
     * Compares by reference, not equals: a distinct object equal to the default returns false
     * unless it implements IsDefaultValue.
     */
    public boolean isDefaultValue(T value) {
        return value == mDefaultValue || value instanceof IsDefaultValue;
    }

    public int getId() {
        return mId;
    }
}
