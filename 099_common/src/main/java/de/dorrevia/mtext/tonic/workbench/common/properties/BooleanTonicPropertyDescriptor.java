/*
 * Property descriptor that edits a Boolean through a read-only combo box of "true" and "false",
 * with an optional empty first entry. The combo box works with label indices, so the anonymous
 * editor converts a Boolean to an index when a value is set and an index back to a Boolean when it
 * is read. The empty entry shifts the indices by one, held in emptyValueOffset.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class BooleanTonicPropertyDescriptor extends PropertyDescriptor
{
	private String[] mLabels;
	/**
	 * Is 1 when the empty entry is present and 0 otherwise; every index conversion is shifted by
	 * it.
	 */
	private int emptyValueOffset;

	public BooleanTonicPropertyDescriptor(Object id, String displayName, boolean allowEmptyValue)
	{
		super(id, displayName);
		emptyValueOffset = allowEmptyValue == true ? 1 : 0;
		initLabels(allowEmptyValue);
	}

	private void initLabels(boolean allowEmptyValue)
	{
		if (allowEmptyValue)
		{
			// The empty label comes first, so "true" and "false" move to indices 1 and 2.
			mLabels = new String[] { "", Boolean.TRUE.toString(), Boolean.FALSE.toString() };
		}
		else
		{
			mLabels = new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() };
		}
	}

	// combo box editor that converts between Boolean property values and label indices
	public CellEditor createPropertyEditor(Composite parent)
	{
		CellEditor editor = new ComboBoxCellEditor(parent, mLabels, SWT.READ_ONLY)
		{

			@Override
			protected void doSetValue(Object value)
			{
				super.doSetValue(propertyToEditor(value));
			}

			@Override
			protected Object doGetValue()
			{
				return editorToProperty(super.doGetValue());
			}
			
		};
		// Only installs a validator when one was set on this descriptor.
		ICellEditorValidator validator = getValidator();
		if (validator != null)
		{
			editor.setValidator(validator);
		}
		return editor;
	}

	public Object editorToProperty(Object value)
	{
		return integerToBoolean(value);
	}

	private Boolean integerToBoolean(Object value)
	{
		// The index minus the offset gives 0 for true and 1 for false; with the empty entry, index
		// 1 becomes 0 and gives TRUE, index 2 gives FALSE, and index 0 becomes -1 and gives null.
		if (value instanceof Integer)
			switch (((Number) value).intValue() - emptyValueOffset)
			{
				case 0:
					return Boolean.TRUE;
				case 1:
					return Boolean.FALSE;
			}
		return null;
	}

	public Object propertyToEditor(Object value)
	{
		return booleanToIndex(value);
	}

	private Integer booleanToIndex(Object value)
	{
		if (value instanceof Boolean)
		{
			boolean b = ((Boolean) value).booleanValue();
			// true maps to index offset and false to offset + 1, so with the empty entry true is 1
			// and false is 2.
			return b ? Integer.valueOf(emptyValueOffset) : Integer.valueOf(emptyValueOffset + 1);
		}
		else
		{
			// A non-Boolean value, such as null, gives index 0, the empty entry, when it exists;
			// without it the result is -1.
			return emptyValueOffset - 1;
		}

	}
}
