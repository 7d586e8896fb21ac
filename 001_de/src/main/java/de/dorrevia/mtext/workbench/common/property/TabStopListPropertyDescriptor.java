package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor that edits a TabStopList value through TabStopListCellEditor.
 */
public class TabStopListPropertyDescriptor extends PropertyDescriptor
{

    /**
     * Creates a property descriptor with the given id and display name.
     * 
     * @param id
     *            the id of the property
     * @param displayName
     *            the name to display for the property
     */
    public TabStopListPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // Each call creates a new cell editor under the given parent.
        return new TabStopListCellEditor(parent);
    }
}
