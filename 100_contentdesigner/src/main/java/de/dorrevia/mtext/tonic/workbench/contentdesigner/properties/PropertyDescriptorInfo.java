package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Description of a property signal itself, its category, and how the property descriptor
 * for the property signal is created (property descriptor factory).
 *
 */
public class PropertyDescriptorInfo
{
	/**
	 * Category of property.
	 */
	private String mCategory;
	/**
	 * The property signal.
	 */
	private Property mProperty;
	/**
	 * The display name of the property.
	 */
	private String mDisplayName;
	
	/**
	 * The factory to create the property descriptor for the property signal.
	 */
	private IPropertyDescriptorFactory mFactory;

	/**
	 * Creates an instance of property descriptor info.
	 * 
	 * @param category category of property
	 * @param property the property signal
	 * @param descriptorFactory the factory to create the property descriptor for the property signal
	 */
	public PropertyDescriptorInfo(String category, Property property, IPropertyDescriptorFactory descriptorFactory)
	{
		// The display name comes from the message key "PropertyDescriptors." + property name. For
		// example, a property named Width uses "PropertyDescriptors.Width".
		this(category, property, getPropertyDisplayName(property), descriptorFactory);
	}
	
	/**
	 * Creates an instance of property descriptor info.
	 * 
	 * @param category category of property
	 * @param property the property signal
	 * @param displayName the display name of the property
	 * @param descriptorFactory the factory to create the property descriptor for the property signal
	 */
	public PropertyDescriptorInfo(String category, Property property, String displayName, IPropertyDescriptorFactory descriptorFactory)
	{
		mCategory = category;
		mProperty = property;
		mDisplayName = displayName;
		mFactory = descriptorFactory;
	}

	/**
	 * Creates a new descriptor for the given model on each call. The category is set only when the
	 * factory returns a PropertyDescriptor; other descriptor types keep their own.
	 */
	public IPropertyDescriptor createPropertyDescriptor(Object model)
	{
		IPropertyDescriptor result = mFactory.createPropertyDescriptor(model, mProperty, mDisplayName);
		if (result instanceof PropertyDescriptor)
		{
			((PropertyDescriptor) result).setCategory(mCategory);
		}
		return result;
	}

	private static String getPropertyDisplayName(Property property)
	{
		// Needs a non-null property; the name is read without a check.
		String key = "PropertyDescriptors." + property.getName();
		return Messages.getString(key);
	}
	

	@Override
	public String toString()
	{
		// Text for debugging output.
		return "PropertyDescriptorInfo(" + mDisplayName + ", " + mCategory + ", " + mProperty + ")";
	}

	public Property getProperty() {
		return mProperty;
	}
}
