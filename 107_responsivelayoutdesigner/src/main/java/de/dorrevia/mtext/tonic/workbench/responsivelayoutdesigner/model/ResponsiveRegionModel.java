package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class ResponsiveRegionModel extends BasicModel {

	/**
	 * Protected, so code outside this package and its subclasses obtains region models from the
	 * factory.
	 */
	protected ResponsiveRegionModel() {
		super(new ResponsiveRegionProperties());
	}

	/**
	 * Overrides the <code>set()</code> method in order to fire a
	 * <code>propertiesChanged</code> event after the value has been set.
	 *
	 * @see de.dorrevia.mtext.tonic.workbench.core.property.BasicModel#set(de.dorrevia.mtext.tonic.workbench.core.property.Property,
	 *      java.lang.Object)
	 * @param property
	 * @param value
	 */
	@Override
	public <T> void set(Property<T> property, T value) {
		// Every set fires an event, so copyProperties raises three events per region.
		super.set(property, value);

		firePropertiesChanged(true);
	}

}
