/*
 * Binds a property to a fixed value plus a fromModel flag taken from a context; a null value makes
 * isSet report false.
 */
package de.dorrevia.mtext.editor.model.prop;

public class PropertyValue<T>
{
    private final Property<T> mProperty;
    private final T mValue;
    private boolean mFromModel;

    protected PropertyValue(Property<T> property, T value)
    {
        mProperty = property;
        mValue = value;
    }

    public T getValue()
    {
        return mValue;
    }

    public Property getProperty()
    {
        return mProperty;
    }

    public boolean isSet()
    {
        return mValue != null;
    }

    public boolean isFromModel()
    {
        return mFromModel;
    }

    public void setContext(PropertyValueContext context)
    {
        // The flag is copied, so later changes to the context object do not affect this value.
        mFromModel = context.isFromModel();
    }

    public boolean isDefault()
    {
        T defaultValue = mProperty.getDefaultValue();

        // With no value it counts as default only when the property's default is also null;
        // otherwise equals decides, e.g. 10 against a default of 10 gives true.
        if (!isSet())
            return defaultValue == null;

        return mValue.equals(defaultValue);
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        new PropertyValuesWriter(true).writePropertyValue(result, this);

        return result.toString();
    }
}
