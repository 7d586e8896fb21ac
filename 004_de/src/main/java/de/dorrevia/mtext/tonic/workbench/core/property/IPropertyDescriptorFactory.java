package de.dorrevia.mtext.tonic.workbench.core.property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Creates the {@link IPropertyDescriptor}s for known {@link Property} objects. 
 */
public interface IPropertyDescriptorFactory {
	/**
	 * @param target The Tonic model to which the property is assigned 
	 * @param property The property key
	 * @param propertyName The visible property name (already i18n translated if needed)
	 * @return Zero or one descriptor 
	 */
	public IPropertyDescriptor createPropertyDescriptor(Object target, Property property, String propertyName);
}
