/*
 * String-valued child entry in a property value tree, asking CellEditorFactories for a String cell
 * editor; its name is what parents such as TabValueObject.changeValue compare against.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class StringValueObject extends PropertyValueObject<String>
{
	public StringValueObject(PropertyValueObjectParent parent, String value, String name)
	{
		super(parent, value, name);
	}

	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(String.class, parent, null);
	}
}
