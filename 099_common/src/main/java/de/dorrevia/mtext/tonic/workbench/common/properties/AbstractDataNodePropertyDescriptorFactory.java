/*
 * Builds property-sheet descriptors whose cell editor lets the user pick a data-node dialog object
 * for a model. Subclasses supply the objects to offer, an element id and a URI owner for the
 * model; this class sorts the objects and passes them, with the filter and button flag, to a new
 * DataNodeDialogObjectPropertyEditor. Nothing is computed until the property sheet asks the
 * descriptor for its editor, so the subclass lookups run again each time an editor is opened.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract class AbstractDataNodePropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	/**
	 * Filter given at construction and passed unchanged to every editor this factory creates.
	 */
	protected DataNodeDialogObjectFilter mFilter;
	/**
	 * Passed to each editor as its show-button argument; true unless a subclass changes it before
	 * editors are created.
	 */
	protected boolean mShowButton = true;

	public AbstractDataNodePropertyDescriptorFactory(DataNodeDialogObjectFilter filter)
	{
		mFilter = filter;
	}

	protected abstract DataNodeDialogObjectContainer findDataNodeDialogObjects(Object model);

	protected abstract String getElementId(Object model);

	protected abstract String getUriOwner(Object model);

	/**
	 * Default returns null, and that null is handed on to the editor; subclasses override to
	 * supply a converter.
	 */
	protected DataNodeSelectionDialogPage.ValueConverter getValueConverter()
	{
		return null;
	}

	public IPropertyDescriptor createPropertyDescriptor(final Object model, final Property property, String displayName)
	{
		// The anonymous descriptor keeps the model and property, so the editor is built only when
		// the property sheet asks for it.
		return new PropertyDescriptor(property, displayName)
		{
			@Override
			public CellEditor createPropertyEditor(Composite parent)
			{
				return createDataNodeDefPropertyEditor(model, parent, property);
			}
		};
	}

	/**
	 * Creates a property editor for selecting an DataNodeDef.
	 * 
	 * @param model
	 *            the model for creating the cell editor. Must not be null.
	 * @param parent
	 *            the parent control. Must not be null.
	 * @param property
	 *            the property. Must not be null.
	 * @return a property editor for selecting an DataNodeDef.
	 */
	protected DataNodeDialogObjectPropertyEditor createDataNodeDefPropertyEditor(Object model, Composite parent,
			Property property)
	{
		DataNodeDialogObjectContainer container = findDataNodeDialogObjects(model);

		// Sorting happens before the container reaches the editor, so the editor receives the
		// objects already in sorted order.
		DataNodeDialogObjectUtils.sort(container);

		String elementId = getElementId(model);

		DataNodeSelectionDialogPage.ValueConverter valueConverter = getValueConverter();
		String uriOwner = getUriOwner(model);
		DataNodeDialogObjectPropertyEditor result = createEditor(parent, property, container, elementId, valueConverter,
				uriOwner);

		return result;
	}

	/**
	 * Separate from the lookup steps so a subclass can build a different editor from the same
	 * gathered values.
	 */
	protected DataNodeDialogObjectPropertyEditor createEditor(Composite parent, final Property property,
			DataNodeDialogObjectContainer container, String elementId,
			DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner)
	{
		DataNodeDialogObjectPropertyEditor result = new DataNodeDialogObjectPropertyEditor(parent, null, null, container,
				mFilter, elementId, property, mShowButton, valueConverter, uriOwner);
		return result;
	}
}
