/*
 * Describes the page numbers property in a property sheet: editing goes through
 * PageNumbersCellEditor, which opens a dialog, and the cell text comes from the value's own
 * toString. The label provider wraps the one inherited from PropertyDescriptor and passes
 * listener, disposal and image calls to it when that provider exists.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Page positions property descriptor class.
 * 
 *
 */
public class PageNumbersPropertyDescriptor extends PropertyDescriptor
{
    /**
     * Creates the descriptor.
     * 
     * @param id The property id.
     * @param displayName The property name.
     */
    public PageNumbersPropertyDescriptor(Object id, String displayName)
    {
        super(id, displayName);
    }

    /**
     * Creates the property editor.
     * 
     * @param parent the parent composite.
     * @return The property editor.
     */
    public CellEditor createPropertyEditor(Composite parent)
    {
        CellEditor editor = new PageNumbersCellEditor(parent);

        // A new editor is created on each call, so a validator set on the descriptor reaches the
        // editor only through this step.
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }

        return editor;
    }

    /**
     * Gets the label provider.
     * 
     * @return The label provider.
     */
    public ILabelProvider getLabelProvider()
    {
        // Fetched once, so every call on the returned wrapper goes to the same inherited provider,
        // which may be null.
        final ILabelProvider provider = super.getLabelProvider();

        return new ILabelProvider() {
            public void removeListener(ILabelProviderListener listener)
            {
                if (provider != null) {
                    provider.removeListener(listener);
                }
            }

            public boolean isLabelProperty(Object element, String property)
            {
                if (provider != null) {
                    return provider.isLabelProperty(element, property);
                }

                // With no inherited provider, no property change forces a label update.
                return false;
            }

            public void dispose()
            {
                if (provider != null) {
                    provider.dispose();
                }
            }

            public void addListener(ILabelProviderListener listener)
            {
                if (provider != null) {
                    provider.addListener(listener);
                }
            }

            // The inherited provider isn't asked for text. A PageNumbersPropertyValue prints its
            // fix numbers and start/interval pairs sorted and comma separated, and a null element
            // shows as an empty cell.
            public String getText(Object element)
            {
                if (element != null) {
                    return element.toString();
                }
                return "";
            }

            public Image getImage(Object element)
            {
                if (provider != null) {
                    return provider.getImage(element);
                }
                return null;
            }
        };
    }

}
