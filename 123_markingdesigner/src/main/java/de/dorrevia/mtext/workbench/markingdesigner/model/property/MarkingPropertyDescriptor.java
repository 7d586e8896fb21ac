/*
 * Describes a marking-valued property: it supplies a MarkingCellEditor bound to the configuration
 * handler and a label provider that shows marking names. The label provider wraps the one
 * inherited from PropertyDescriptor, forwarding listeners, label-property checks, disposal and
 * images to it while computing the text itself. A MarkingWrapper shows its own name, a
 * MarkingPropertySource shows its marking's name, and other values show their toString form.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class MarkingPropertyDescriptor extends PropertyDescriptor {
    
    MomsConfigurationHandler mHandler;
    
    public MarkingPropertyDescriptor(MomsConfigurationHandler handler, Object id, String displayName) {
        super(id, displayName);
        mHandler = handler;
    }

    public CellEditor createPropertyEditor(Composite parent) {
        // A fresh editor is built on each call, and the descriptor's validator, if one is set, is
        // handed on to it.
        CellEditor editor = new MarkingCellEditor(mHandler, parent);
        if (getValidator() != null)
            editor.setValidator(getValidator());
        return editor;
    }

    public ILabelProvider getLabelProvider() {
        // The inherited provider may be null, so each forwarding method below checks it and falls
        // back to false, null or no action.
        final ILabelProvider provider = super.getLabelProvider();
        return new ILabelProvider() {
        
            public void removeListener(ILabelProviderListener listener) {
                if (provider != null)
                    provider.removeListener(listener);
            }
        
            public boolean isLabelProperty(Object element, String property) {
                if (provider != null)
                    return provider.isLabelProperty(element, property);
                return false;
            }
        
            public void dispose() {
                if (provider != null)
                    provider.dispose();
            }
        
            public void addListener(ILabelProviderListener listener) {
                if (provider != null)
                    provider.addListener(listener);
            }
        
            public String getText(Object element) {
                // A null element yields null text rather than an empty string.
                String text = null;
                if (element instanceof MarkingWrapper)
                    text = ((MarkingWrapper)element).getName();
                else if (element instanceof MarkingPropertySource)
                    text = ((MarkingPropertySource)element).getMarkingWrapper().getMarking().getName();
                else if (element != null)
                    text = element.toString();
                return text;
            }
        
            public Image getImage(Object element) {
                if (provider != null)
                    return provider.getImage(element);
                else
                    return null;
            }
        
        };
    }

}
