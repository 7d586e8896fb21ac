/*
 * A named set of section property values that takes missing values from an optional parent layout.
 * Each lookup walks up the parent chain until some layer has the property, ending at the
 * property's default, so the chain must not loop. Equality through compareTo and compare uses the
 * fully resolved values of the layout properties that DocumentSectionProperty lists, never the
 * names.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

import java.util.Collection;
import java.util.Set;

public class SectionLayout implements Comparable {
    private final String mName;
    private SectionLayout mParentLayout;
    private final PropertyValues mProperties;
    private boolean mModelGenerated;

    public SectionLayout(String name, SectionLayout parentLayout, PropertyValues properties, boolean modelGenerated) {
        mName = name;
        mParentLayout = parentLayout;
        mProperties = properties;
        mModelGenerated = modelGenerated;
    }

    public String getName() {
        return mName;
    }

    public PropertyValues getProperties() {
        return mProperties;
    }

    /**
     * Check the properties of this and all parent layouts to see if a value
     * for the given property has been set at all
     */
    public boolean isPropertySet(Property property) {
        // A property counts as set if this layout or any ancestor has it; a null property set
        // behaves as empty.
        boolean isSet = mProperties != null && mProperties.isSet(property);
        if (! isSet && mParentLayout != null) {
            isSet = mParentLayout.isPropertySet(property);
        }
        return isSet;
    }

    /**
     * Get the value of the specified property, taken from the parent layout
     * if it is not set here, otherwise the property's default value.
     */
    public <T> T getPropertyValue(Property<T> property) {
        // A value stored here wins even if it holds null. Only an absent entry defers to the
        // parent, and a null from the parent falls through to the default.
        PropertyValue<T> propertyValue = mProperties != null ? mProperties.get(property) : null;
        if (propertyValue == null && mParentLayout != null) {
            T parentPropertyValue = mParentLayout.getPropertyValue(property);
            if (parentPropertyValue != null)
                return parentPropertyValue;
        }
        return propertyValue == null ? property.getDefaultValue() : propertyValue.getValue();
    }

    public boolean isModelGenerated() {
        return mModelGenerated;
    }

    public SectionLayout getParentLayout() {
        return mParentLayout;
    }

    public void updateFrom(SectionLayout layout) {
        // Updates this object in place and keeps its name, so references to it stay valid. The
        // merge goes through PropertyValues.updateFrom and needs mProperties to be non-null.
        mParentLayout = layout.mParentLayout;
        mModelGenerated = layout.mModelGenerated;
        mProperties.updateFrom(layout.mProperties);
    }

    private boolean compareValues(Object value1, Object value2) {
        // null and an empty collection count as equal, so an unset list property matches an
        // explicitly empty one.
        if (value1 == null) {
            if (value2 instanceof Set)
                return ((Set)value2).isEmpty();
            else if (value2 instanceof Collection)
                return ((Collection)value2).isEmpty();
            else
                return value2 == null;
        }
        if (value2 == null) {
            if (value1 instanceof Set)
                return ((Set)value1).isEmpty();
            else if (value1 instanceof Collection)
                return ((Collection)value1).isEmpty();
            else
                return false;
        }
        return value1.equals(value2);
    }

    public boolean compare(SectionLayout style) {
        return compareTo(style) == 0;
    }

    @Override
    public int compareTo(Object obj) {
        // Never returns a negative value for another layout, so the result only tells equal (0)
        // from different (1) and does not order layouts.
        if (obj == null) {
            return -1;
        } else if (obj == this) {
            return 0;
        } else if (!(obj instanceof SectionLayout)) {
            return 1;
        } else {
            DocumentSectionProperty[] properties = DocumentSectionProperty.getLayoutProperties();
            for (DocumentSectionProperty property : properties) {
                Object value = ((SectionLayout)obj).getPropertyValue(property);
                if (! compareValues(getPropertyValue(property), value)) {
                    return 1;
                }
            }
            return 0;
        }
    }

}
