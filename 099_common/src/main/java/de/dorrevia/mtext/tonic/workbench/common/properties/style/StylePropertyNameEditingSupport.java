package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractTemporaryPropertyObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * An editing support for the name column of the style tree: only the placeholder row of a style or
 * style variant (AbstractTemporaryPropertyObject) is edited there; the name typed or proposed in
 * its cell editor is inserted as a new property, child style or variant. Written the way
 * StylePropertyValueEditingSupport edits the value column: no part holds it.
 */
public class StylePropertyNameEditingSupport extends EditingSupport
{

    public StylePropertyNameEditingSupport(TreeViewer viewer)
    {
        super(viewer);
    }

    protected CellEditor getCellEditor(Object element)
    {
        if (element instanceof AbstractTemporaryPropertyObject)
        {
            return ((AbstractTemporaryPropertyObject)element).createCellEditor(((TreeViewer)getViewer()).getTree());
        }
        return null;
    }

    protected boolean canEdit(Object element)
    {
        return element instanceof AbstractTemporaryPropertyObject;
    }

    protected Object getValue(Object element)
    {
        return ""; //$NON-NLS-1$
    }

    protected void setValue(Object element, Object value)
    {
        if (element instanceof AbstractTemporaryPropertyObject)
        {
            ((AbstractTemporaryPropertyObject)element).insertProperty(value);
            getViewer().refresh();
        }
    }
}
