/*
 * Flattens the properties of the document root into one descriptor list grouped by category. Each
 * child with properties of its own becomes a category named after that child, and its children
 * become rows. Children without properties are gathered under a category named after the root
 * itself.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource;

import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * 
 * {@link IPropertySource} implementation for the document root node
 * 
 */
public class RootPropertySource extends Property2PropertySourceConverter {

	private final Property mProperty;

	public RootPropertySource(Property aProperty) {
		mProperty = aProperty;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		final PropertyDescriptorBuilder builder = PropertyDescriptorBuilder.builder();

		for (Property rootProperty : mProperty.getProperties()) {
			// Only one level is flattened here; deeper children are reached later through the
			// inherited getPropertyValue.
			if (rootProperty.hasProperties()) {
				for (Property property : rootProperty.getProperties()) {
					String category = rootProperty.getPropertyName();
					if (property.hasCustomPropertyDescriptor()) {
						builder.add(property.getCustomPropertyDescriptor(category));
					}
					else {
						builder.add(XDomPropertyDescriptor.object(property, category));
					}
				}
			}
			else {
				// Example: a root "Doc" with child A holding x and y, plus a plain child z, yields
				// rows x and y under category A and row z under category Doc.
				String category = mProperty.getPropertyName();
				if (rootProperty.hasCustomPropertyDescriptor()) {
					builder.add(rootProperty.getCustomPropertyDescriptor(category));
				}
				else {
					builder.add(XDomPropertyDescriptor.leaf(rootProperty, category));
				}
			}
		}
		return builder.build();
	}

	@Override
	public Object getEditableValue() {
		return mProperty.getPropertyValue();
	}

}
