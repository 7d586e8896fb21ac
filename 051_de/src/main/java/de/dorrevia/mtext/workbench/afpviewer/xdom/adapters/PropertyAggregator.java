package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

/**
 * All {@link Adapter} that aggregates properties implements this interface, so that {@link Property} children
 * can be added to their parent forming a property tree (if any properties are present that is).
 */
public interface PropertyAggregator {
	/**
	 * Implementations decide whether the property is added itself or flattened into its children.
	 */
	public void addProperty(Property property);
}
