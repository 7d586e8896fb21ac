/*
 * A property descriptor for PDF fields whose label is always "[]", whatever the value. Its editor
 * is a PdfFieldsDialogCellEditor bound to the model given at construction, and the tree dialog
 * opened from it supplies the actual content.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class PdfFieldsPropertyDescriptor extends PropertyDescriptor implements IPropertyDescriptor
{
	private AbstractObject mModel;

	public PdfFieldsPropertyDescriptor(Object id, String displayName, AbstractObject model)
	{
		super(id, displayName);
		this.mModel = model;
	}

	@Override
	public ILabelProvider getLabelProvider()
	{
		// A new label provider is created on each call; none is cached.
		return new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return "[]"; //$NON-NLS-1$
			}
		};
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		return new PdfFieldsDialogCellEditor(parent, mModel);
	}
}
