package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Base class of property descriptors that can be switched to read-only with setReadOnly. While
 * read-only, no cell editor is created, so the value is shown but cannot be edited; subclasses
 * create their editors only when the property is editable.
 */
public class ReadOnlyPropertyDescriptor extends PropertyDescriptor implements IReadOnlyPropertyDescriptor
{
    private boolean mReadOnly;

    public ReadOnlyPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    public boolean isReadOnly()
    {
        return mReadOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        mReadOnly = readOnly;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        return mReadOnly ? null : super.createPropertyEditor(parent);
    }
}
