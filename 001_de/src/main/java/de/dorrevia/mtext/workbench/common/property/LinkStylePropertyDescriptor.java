package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for a link style, edited in the link style dialog (LinkStyle values).
 */
public class LinkStylePropertyDescriptor extends PropertyDescriptor
{
    public LinkStylePropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        return new LinkStyleCellEditor(parent);
    }
}
