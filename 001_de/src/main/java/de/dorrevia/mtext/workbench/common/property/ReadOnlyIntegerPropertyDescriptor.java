/*
 * Integer property descriptor whose editing can be switched off at runtime. While mReadOnly is
 * set, createPropertyEditor returns no cell editor, so the sheet shows the value but offers
 * nothing to edit it with.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * IntegerPropertyDescriptor, das mit setReadOnly festlegt, ob die Elemente ganzzahlige Eigenschaftswert ändern können.
 */
public class ReadOnlyIntegerPropertyDescriptor extends IntegerPropertyDescriptor implements IReadOnlyPropertyDescriptor
{

	public boolean mReadOnly;

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName)
	{
		// Spans the whole int range, so the bounds reject no integer.
		super(id, displayName, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final int min, final int max)
	{
		// Empty input is not allowed, and Integer.MAX_VALUE is passed in the default-value
		// position.
		super(id, displayName, min, max, false, Integer.MAX_VALUE);
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final int min, final int max, final boolean allowEmpty)
	{
		super(id, displayName, min, max, allowEmpty, Integer.MAX_VALUE);
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final int min, final int max, final boolean allowEmpty, final int defaultValue)
	{
		super(id, displayName, min, max, allowEmpty, defaultValue);
	}

	public boolean isReadOnly()
	{
		return mReadOnly;
	}

	public void setReadOnly(final boolean readOnly)
	{
		mReadOnly = readOnly;
	}

	public CellEditor createPropertyEditor(final Composite parent)
	{
		// The flag is read on each call, so setReadOnly affects the next editor created, not one
		// that is already open.
		return mReadOnly ? null : super.createPropertyEditor(parent);
	}
}
