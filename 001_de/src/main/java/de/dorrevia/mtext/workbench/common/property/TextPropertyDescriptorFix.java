package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * A text property descriptor whose cell editor also takes a property that is not set: the
 * TextCellEditor of the base class accepts only strings, so a null value is shown as an empty
 * text.
 */
public class TextPropertyDescriptorFix extends TextPropertyDescriptor
{
    public TextPropertyDescriptorFix(Object id, String displayName)
    {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new TextCellEditor(parent)
        {
            @Override
            protected void doSetValue(Object value)
            {
                super.doSetValue(value == null ? "" : value); //$NON-NLS-1$
            }
        };
        if (getValidator() != null)
        {
            editor.setValidator(getValidator());
        }
        return editor;
    }
}
