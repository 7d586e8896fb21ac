package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

public class ResponsiveLayoutModel extends BasicModel {

	public ResponsiveLayoutModel() {
		super(new ResponsiveLayoutProperties());
	}
	
	/**
	 * Returns the same list as REGIONS, without an element type.
	 */
	public List getRegions() {
		return get(ResponsiveLayoutProperties.REGIONS);
	}
	
    /**
     * Overrides the <code>set()</code> method in order to fire a
     * <code>propertiesChanged</code> event after the value has been set.
     *
     * @see de.dorrevia.mtext.tonic.workbench.core.property.BasicModel#set(de.dorrevia.mtext.tonic.workbench.core.property.Property, java.lang.Object)
     * @param property
     * @param value
     */
    @Override
    public <T> void set(Property<T> property, T value) {
        // Every set fires an event, so copyProperties raises one event per value it writes.
        super.set(property, value);

        firePropertiesChanged(true);
    }
	
}
