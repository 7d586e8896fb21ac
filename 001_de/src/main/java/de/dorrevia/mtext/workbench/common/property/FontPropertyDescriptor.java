package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for a font, edited in the font selection dialog (FontInformation values).
 */
public class FontPropertyDescriptor extends PropertyDescriptor
{
    public FontPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        return new FontCellEditor(parent);
    }
}
