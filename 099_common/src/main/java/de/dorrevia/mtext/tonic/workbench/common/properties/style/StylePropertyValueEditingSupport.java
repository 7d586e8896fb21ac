/*
 * Connects the value column of the style tree to the property model. Each editing hook passes the
 * element on to an AbstractPropertyObject, which supplies its own cell editor, edit permission,
 * current value and change handling. Elements of any other type get no editor and no value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * An editing support, which is used to edit the value of properties.
 *
 */
public class StylePropertyValueEditingSupport extends EditingSupport
{

    public StylePropertyValueEditingSupport(TreeViewer viewer)
    {
        super(viewer);
    }

    protected CellEditor getCellEditor(Object element)
    {
        if (element instanceof AbstractPropertyObject)
        {
            return ((AbstractPropertyObject)element).createCellEditor(((TreeViewer)getViewer()).getTree());
        }

        return null;
    }

    /**
     * Elements that are not property objects report editable, but getCellEditor returns null for
     * them, so no editor is created.
     */
    protected boolean canEdit(Object element)
    {
        if (element instanceof AbstractPropertyObject)
        {
            return ((AbstractPropertyObject)element).canBeEdited();
        }
        return true;
    }

    protected Object getValue(Object element)
    {
        Object value = null;
        if (element instanceof AbstractPropertyObject)
        {
            value = ((AbstractPropertyObject)element).getValue();
        }

        return value;
    }

    protected void setValue(Object element, Object value)
    {
        if (element instanceof AbstractPropertyObject)
        {
            AbstractPropertyObject propertyObject = (AbstractPropertyObject)element;
            // A value is applied only if the property accepts it. The whole viewer is then
            // refreshed, not just this element.
            if (propertyObject.canChangeValue(value) )
            {
                propertyObject.changeValue(value);
                getViewer().refresh();
            }
        }
    }

}
