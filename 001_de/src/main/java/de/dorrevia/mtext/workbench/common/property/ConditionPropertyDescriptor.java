package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for a condition, edited in the condition editor dialog (Condition values).
 */
public class ConditionPropertyDescriptor extends PropertyDescriptor
{
    public ConditionPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        return new ConditionCellEditor(parent);
    }
}
