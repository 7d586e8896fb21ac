/*
 * Describes one read-only entry of the Eclipse properties view, using the Property object itself
 * as the descriptor ID and carrying a category for grouping.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.descriptors;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class XDomPropertyDescriptor extends TextPropertyDescriptor
{
	private final String mCategory;

	protected XDomPropertyDescriptor(Property property, String displayName, final String label, String category)
	{
		super(property, displayName);
		mCategory = category;
		// With a label, every element shows that fixed text instead of its own value; object()
		// passes the property's value here, while leaf() passes null so the default label provider
		// stays.
		if (label != null) {
			setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					return label;
				}
			});
		}
	}

	public static XDomPropertyDescriptor object(Property property, String category)
	{
		return new XDomPropertyDescriptor(property, property.getPropertyName(), property.getPropertyValue(), category);
	}

	public static XDomPropertyDescriptor leaf(Property property, String category)
	{
		return new XDomPropertyDescriptor(property, property.getPropertyName(), null, category);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		// Returning null gives the properties view no cell editor, so the entry cannot be edited.
		return null;
	}

	@Override
	public String getCategory()
	{
		return mCategory;
	}

	@Override
	public String toString()
	{
		return String.format("%s[ID=%s, DIS=%s, CAT=%s]", this.getClass().getSimpleName(), getId(), getDisplayName(), mCategory);
	}
}
