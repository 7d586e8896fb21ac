/*
 * Builds property-sheet descriptors whose cell editor is a ModificationRightsPropertyCellEditor,
 * offered only for part elements. The three-argument form supplies a label provider that renders
 * every value as the empty string and hands off to the four-argument form. The four-argument form
 * wraps the given label provider in an anonymous PropertyDescriptor. Its createPropertyEditor
 * resolves the model when editing starts: a DocumentObject is replaced by its parent, and only a
 * PartObject or RootPartObject gets an editor. Any other model yields null, so that row cannot be
 * edited.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootPartObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Creates the property descriptor for the modification rights property.
 */
public class ModificationRightsPropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	/**
	 * Constructur.
	 */
	public ModificationRightsPropertyDescriptorFactory()
	{
	}

	public IPropertyDescriptor createPropertyDescriptor(final Object model, Property property, String displayName)
	{
		// Default provider that returns "" for any element, so the row shows no value text.
		LabelProvider labelProvider = new LabelProvider()
		{
			public String getText(Object element)
			{
				return "";
			}
		};
		return createPropertyDescriptor(model, property, displayName, labelProvider);
	}

	/**
	 * Creates the property descriptor.
	 */
	public IPropertyDescriptor createPropertyDescriptor(final Object model, Property property, String displayName, ILabelProvider labelProvider)
	{
		PropertyDescriptor result = new PropertyDescriptor(property, displayName)
		{
			public CellEditor createPropertyEditor(Composite parent)
			{
				// A DocumentObject stands in for its parent element here. Any other model must be
				// an AbstractObject, or this cast throws ClassCastException.
				AbstractObject object = model instanceof DocumentObject ? ((DocumentObject) model).getParent() : (AbstractObject) model;
				boolean showModificationRightsEditor = object instanceof PartObject || object instanceof RootPartObject;

				// getLabelProvider() returns the provider set below, so the cell editor's
				// updateContents shows the same text as the property row.
				return showModificationRightsEditor ? new ModificationRightsPropertyCellEditor(parent, (AbstractElementObject) object, getLabelProvider()) : null;
			}
		};
		// Set after construction but before any editor exists, because createPropertyEditor runs
		// only later, when the user edits the cell.
		result.setLabelProvider(labelProvider);
		return result;
	}
}
