/*
 * Presents one property node to the Eclipse properties view as a property source with a single
 * row. Both methods branch on whether the node supplies its own descriptor, and otherwise fall
 * back to a generated leaf descriptor.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.propertysource;

import de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors.XDomPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Simple {@link IPropertySource} implementation for leaf elements without any properties
 *
 */
public final class LeafPropertySource extends Property2PropertySourceConverter {

	private final LeafProperty mProperty;

	public LeafPropertySource(LeafProperty aProperty) {
		mProperty = aProperty;
	}

	@Override
	public Object getEditableValue() {
		if (mProperty.hasCustomPropertyDescriptor()) {
			return mProperty.getPropertyValue();
		}
		return null;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		if (mProperty.hasCustomPropertyDescriptor()) {
			// The result always holds exactly one descriptor, and the null argument means the row
			// gets no category.
			return PropertyDescriptorBuilder.builder(mProperty.getCustomPropertyDescriptor(null)).build();
		}
		return PropertyDescriptorBuilder.builder(XDomPropertyDescriptor.leaf(mProperty, null)).build();
	}
}
