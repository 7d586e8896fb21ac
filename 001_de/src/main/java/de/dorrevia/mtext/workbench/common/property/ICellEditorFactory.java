package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Lets callers supply cell editors without knowing their concrete class.
 */
public interface ICellEditorFactory
{
    /**
     * Creates a new cell editor.
     * 
     * @param parent the widget parent
     * 
     * @return the cell editor
     */
    public CellEditor createCellEditor(Composite parent);
}
