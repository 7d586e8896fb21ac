/*
 * Connects the value column of the dynamic style reference tree to its property objects. Each
 * property object builds its own cell editor on the tree, getValue reads the object's current
 * value, and setValue writes back through changeValue only when the value really differs, then
 * refreshes the viewer. Elements of any other type get no editor and a null value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * {@link EditingSupport} for {@link AbstractDynamicStyleRefPropertyObject}s.
 * Create value cell editor at {@link #getCellEditor(Object)} for <code>element</code>.
 * Method {@link #canEdit(Object)} return always true.
 * 
 */
public class DynamicStyleRefPropertyValueEditingSupport extends EditingSupport {

    public DynamicStyleRefPropertyValueEditingSupport(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            // The editor's parent is the viewer's Tree, so this needs the viewer to be a
            // TreeViewer; any other viewer fails the cast.
            return ((AbstractDynamicStyleRefPropertyObject) element).createCellEditor(((TreeViewer)getViewer()).getTree());
        }
        return null;
    }

    @Override
    protected boolean canEdit(Object element) {
        // Returning true for every element is harmless here, because other element types get a
        // null editor from getCellEditor and so are not edited.
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        Object value = null;
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            AbstractDynamicStyleRefPropertyObject propertyObject = (AbstractDynamicStyleRefPropertyObject) element;
            value = propertyObject.getValue();
        }
        return value;
    }

    @Override
    protected void setValue(Object element, Object value) {
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            AbstractDynamicStyleRefPropertyObject propertyObject = (AbstractDynamicStyleRefPropertyObject) element;
            Object propertyObjectValue = propertyObject.getValue();
            // This is a null-safe change test. Null to null is skipped; null to "x" is a change;
            // equal values are skipped, so an edit that leaves the value unchanged does not call
            // changeValue or refresh.
            if (((propertyObjectValue != null || value != null) && (propertyObjectValue == null || !propertyObjectValue
                    .equals(value)))) {
                propertyObject.changeValue(value);
                // The whole viewer is refreshed so every label shows the new value.
                getViewer().refresh();
            }

        }
    }

}
