/*
 * A named set of section layout properties that can inherit from a parent layout: lookups fall
 * back along the chain of parents and finally to the property's default. compareTo orders layouts
 * by the string form of the first layout property, from
 * DocumentSectionProperty.getLayoutProperties, whose resolved values differ. compare treats two
 * layouts as equal only when every one of those properties resolves to equivalent values.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;

import java.util.Collection;
import java.util.Set;

public class SectionLayout implements Comparable {
	private final String mName;
	private SectionLayout	mParentLayout;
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
	 * True when the property is set in this layout or in any ancestor.
	 */
	public boolean isPropertySet(Property property) {
		boolean isSet = mProperties != null && mProperties.isSet(property);
        if (!isSet && mParentLayout != null) {
            isSet = mParentLayout.isPropertySet(property);
        }
        return isSet;
	}
    
    /**
     * A local value wins; otherwise a non-null value from the parent chain is used; otherwise the
     * property's default.
     */
    public <T> T getPropertyValue(Property<T> property) {
        PropertyValue<T> propertyValue = mProperties != null ? mProperties.get(property): null;
        
        if (propertyValue == null && mParentLayout != null) {
            T parentPropertyValue = mParentLayout.getPropertyValue(property);
            if (parentPropertyValue != null) return parentPropertyValue;
        }
        
        return propertyValue == null ? property.getDefaultValue(): propertyValue.getValue();
    }
	
	public boolean isModelGenerated() {
		return mModelGenerated;
	}
	
	public SectionLayout getParentLayout() {
		return mParentLayout;
	}
	
	/**
	 * Name stays; parent and flag are replaced, and the other properties are merged into this
	 * layout's own PropertyValues object.
	 */
	public void updateFrom(SectionLayout layout) {
		mParentLayout = layout.mParentLayout;
		mModelGenerated = layout.mModelGenerated;
		mProperties.updateFrom(layout.mProperties); 
	}
	
    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.BooleanInversion"})
    private boolean compareValues(Object value1, Object value2) {
		if (value1 == null) {
			if (value2 instanceof Set) {
				return ((Set) value2).isEmpty();
			} else if (value2 instanceof Collection) {
				return ((Collection) value2).isEmpty();
			} else {
				if (value2 == null) {
					return true;
				}
				return false;
			}
		} else {
			if (value2 == null) {
				if (value1 instanceof Set) {
					return ((Set) value1).isEmpty();
				} else if (value1 instanceof Collection) {
					return ((Collection) value1).isEmpty();
				}
				return false;
			} else {
				return value1.equals(value2);				
			}
		}
	}
   
	public boolean compare(SectionLayout style) {
		if (compareTo(style) == 0) {
			return true;
		}
		return false;
	}
    
    @Override	
    @SuppressWarnings("PMD.BooleanInversion")
    public int compareTo(Object obj) {
		if (obj == null) {
            return -1;
        } else if (obj == this) {
            return 0;
        } else if (!(obj instanceof SectionLayout)) {
            return 1;
        } else {
            for (DocumentSectionProperty property : DocumentSectionProperty.getLayoutProperties()) {
            	Object value = ((SectionLayout)obj).getPropertyValue(property);
            	Object ownValue = getPropertyValue(property);
				if (!compareValues(ownValue, value)) {
					int result = String.valueOf(ownValue).compareTo(String.valueOf(value));
					return result != 0 ? result : Integer.compare(System.identityHashCode(this), System.identityHashCode(obj));
				}
			}
		}
		
		return 0;
		
    }
    
    
}
