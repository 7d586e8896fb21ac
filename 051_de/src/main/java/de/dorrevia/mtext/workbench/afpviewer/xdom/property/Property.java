/*
 * One node of the property tree, giving its children, name, formatted value and an optional custom
 * descriptor for a category.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.property;

import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public interface Property {
	List<? extends Property> getProperties();

	boolean hasProperties();

	void createProperties();

	boolean addPropertiesToParent();

	String getPropertyName();

	String getPropertyValue(); // formatted

	boolean hasCustomPropertyDescriptor();

	IPropertyDescriptor getCustomPropertyDescriptor(String category);
}
