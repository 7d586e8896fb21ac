/*
 * Defines one typed property key: its category, name, value type, default value, formatter and
 * whether copies include it. Construction registers the instance in its category's name map and
 * draws that category's next ident, so idents within a category run 0, 1, 2 in creation order;
 * PropertyValues uses the ident as a list index. Equality and hashing use only category and ident,
 * and values are bound to the key through createValue.
 */
package de.dorrevia.mtext.editor.model.prop;

public class Property<T>
{
    private final PropertyCategory mCategory;
    private final String mName;
    private final int mIdent;
    private final Class<T> mClass;
    private T mDefaultValue;
    private final boolean mClone;
    private final PropertyValueFormatter<?> mValueFormatter;
    private final boolean mWriteDefault;

    /**
     * Leaves the formatter null and marks the property for copying, with no default value.
     */
    public Property(PropertyCategory category, String name, Class<T> clazz)
    {
        this(category, name, clazz, null, false, true, null);
    }

    public Property(PropertyCategory category, String name, Class<T> clazz, T defaultValue)
    {
        this(category, name, clazz, defaultValue, false, true, null);
    }

    /**
     * Unlike the two shorter constructors, this one supplies PropertyValueFormatters.DEFAULT as
     * the formatter.
     */
    public Property(PropertyCategory category, String name, Class<T> clazz, T defaultValue, boolean clone)
    {
        this(category, name, clazz, defaultValue, false, clone, PropertyValueFormatters.DEFAULT);
    }

    public Property(PropertyCategory category, String name, Class<T> clazz, T defaultValue, boolean clone,
                    PropertyValueFormatter<?> valueFormatter)
    {
        this(category, name, clazz, defaultValue, false, clone, valueFormatter);
    }

    public Property(PropertyCategory category, String name, Class<T> clazz, T defaultValue, boolean writeDefault,
                    boolean clone, PropertyValueFormatter<?> valueFormatter)
    {
        mCategory = category;
        mName = name;
        // Registration uses Map.put keyed by name, so a second property with the same name in one
        // category replaces the earlier map entry while still taking its own ident.
        mCategory.getProperties().put(name, this);
        mClass = clazz;
        // Example: the first three properties built in PARAGRAPH get idents 0, 1 and 2, and
        // PARAGRAPH.getCount() then returns 3.
        mIdent = mCategory.nextId();
        mDefaultValue = defaultValue;
        mWriteDefault = writeDefault;
        mClone = clone;
        mValueFormatter = valueFormatter;
    }

    public String getName()
    {
        return mName;
    }

    public int getIdent()
    {
        return mIdent;
    }

    public PropertyValue<T> createValue(T value)
    {
        return new PropertyValue<T>(this, value);
    }

    /**
     * Changing the default alters what later getValue and isDefault calls report for values of
     * this property that already exist.
     */
    public void setDefaultValue(T value)
    {
        mDefaultValue = value;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCategory == null) ? 0 : mCategory.hashCode());
        result = prime * result + mIdent;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Property other = (Property)obj;
        // Categories are enum constants, so comparing references is enough here.
        if (mCategory != other.mCategory)
            return false;
        if (mIdent != other.mIdent)
            return false;
        return true;
    }

    public PropertyCategory getCategory()
    {
        return mCategory;
    }

    public T getDefaultValue()
    {
        return mDefaultValue;
    }

    public boolean isWriteDefault()
    {
        return mWriteDefault;
    }

    public boolean isClone()
    {
        return mClone;
    }

    public Class<T> getType()
    {
        return mClass;
    }

    @SuppressWarnings("unchecked")
    public PropertyValueFormatter<T> getValueFormatter()
    {
        return (PropertyValueFormatter<T>)mValueFormatter;
    }

    /**
     * @return The property name for readable output
     */
    @Override
    public String toString()
    {
        return mName;
    }
}
