/*
 * Presents the direct children of a property node to the properties view, one uncategorised
 * descriptor per child in iteration order. The inherited getPropertyValue treats each descriptor
 * id as a Property and wraps children that have properties of their own in a new
 * ObjectPropertySource, so the view can open nested properties level by level.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource;

import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * {@link IPropertySource} implementation for intermediate object properties containing other properties
 * 
 *
 */
public final class ObjectPropertySource extends Property2PropertySourceConverter {

	private final Property mProperty;

	public ObjectPropertySource(Property aProperty) {
		mProperty = aProperty;
	}

	@Override
	public Object getEditableValue() {
		return mProperty.getPropertyValue();
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		final PropertyDescriptorBuilder builder = PropertyDescriptorBuilder.builder();
		for (Property property : mProperty.getProperties()) {
			// A descriptor supplied by the child takes precedence over the generated leaf
			// descriptor.
			if (property.hasCustomPropertyDescriptor()) {
				builder.add(property.getCustomPropertyDescriptor(null));
			}
			else {
				builder.add(XDomPropertyDescriptor.leaf(property, null));
			}
		}
		return builder.build();
	}
}
