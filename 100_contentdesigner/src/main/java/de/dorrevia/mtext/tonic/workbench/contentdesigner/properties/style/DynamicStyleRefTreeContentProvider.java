/*
 * Gives the tree its shape: a DynamicStyleRefObject input yields its property objects both as
 * top-level elements and as children, so the tree is one level deep. Only that root reports
 * children, and each property object maps back to its own parent.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefObject;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider for properties of a {@link DynamicStyleRef}.
 * 
 *
 */
public class DynamicStyleRefTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof DynamicStyleRefObject) {
            return ((DynamicStyleRefObject) inputElement).getPropertyObjects().toArray();
        }
        // Any other input returns null, not an empty array.
        return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof DynamicStyleRefObject) {
            return ((DynamicStyleRefObject) parentElement).getPropertyObjects().toArray();
        }
        return null;
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof AbstractDynamicStyleRefPropertyObject) {
            return ((AbstractDynamicStyleRefPropertyObject) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof DynamicStyleRefObject) {
            // The root reports children even when its property list is empty, in which case the
            // tree shows an expander with nothing beneath it.
            return true;
        }
        return false;
    }
}
