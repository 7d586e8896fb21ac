package de.dorrevia.mtext.workbench.common.property;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Declares a relation between the syntax element properties: For one (dependent) property we can
 * specify, which properties must be loaded from the syntax element. Additionally we can specify a
 * value provider to compute the value of the dependent property.
 * 
 */
public class DependentProperty
{
    private final String dependentPropertyId;
    private final String[] propertyLoadValueKeys;
    private final IDependentPropertyValueProvider valueProvider;

    public DependentProperty(String dependentPropertyId, String newValueKey)
    {
        // The single-key form has no value provider, so the value of that key is returned as it
        // is.
        this(dependentPropertyId, 
            new String[] { newValueKey }, 
            null);
    }

    public DependentProperty(String dependentPropertyId, String[] newValueKeys, IDependentPropertyValueProvider valueProvider)
    {
        this.dependentPropertyId = dependentPropertyId;
        this.propertyLoadValueKeys = newValueKeys;
        this.valueProvider = valueProvider;
    }

    public String getPropertyId()
    {
        return dependentPropertyId;
    }

    @Override
    public String toString()
    {
        // Shows only the first key, so the keys array must not be empty.
        return "DependentProperty [dependentPropertyId=" + dependentPropertyId + ", propertyLoadValueKey=" + propertyLoadValueKeys[0]
            + "]";
    }

    public Object getPropertyValue(IPropertySource propertySource)
    {
        // With a provider, every key is read and the values are passed by key. Without one, only
        // the first key is read.
        if (valueProvider != null)
        {
            Map<String, Object> propertyMap = new HashMap<String, Object>(propertyLoadValueKeys.length);
            for (String property : propertyLoadValueKeys)
            {
                // Each key is used directly as a property id of propertySource. For
                // DefaultPropertySource that means the encoded "Class#name" form.
                propertyMap.put(property, propertySource.getPropertyValue(property));
            }

            return valueProvider.computePropertyValue(propertyMap);
        }
        return propertySource.getPropertyValue(propertyLoadValueKeys[0]);
    }

}
