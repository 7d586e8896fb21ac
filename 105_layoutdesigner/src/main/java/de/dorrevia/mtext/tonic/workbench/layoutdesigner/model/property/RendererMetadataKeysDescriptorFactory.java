/*
 * Builds a property-sheet descriptor for a list of Key values. The cell shows text from the shared
 * LABEL_PROVIDER, and its button opens RendererMetadataKeysDialog on the current list. When that
 * dialog ends with OK, the list it returns becomes the new property value.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Factory for {@link Key} descriptors.
 */
public class RendererMetadataKeysDescriptorFactory implements IPropertyDescriptorFactory {
	
    /**
     * Shared by the descriptor's label provider and by the cell editor's label, so both show the
     * same text for a value.
     */
    public final static LabelProvider LABEL_PROVIDER = new LabelProvider() {
        @SuppressWarnings("unchecked")
        public String getText(Object element) {
            // A non-empty list shows one fixed message instead of its keys. An empty list, null or
            // any non-list value shows an empty string.
            if (element instanceof List<?> && ((List<Key>)element).size() > 0) {
                return Messages.getString("RendererMetadataKeysDescriptorFactory.PropertyLabel"); 
            }
            return ""; 
        }
    };

	public static class RendererMetadataKeysPropertyEditor extends DialogCellEditor {
        public RendererMetadataKeysPropertyEditor(Composite parent) {
        	super(parent);
        }
        
        @SuppressWarnings("unchecked")
        protected Object openDialogBox(Control cellEditorWindow) {
            Object value = getValue();
            if (value instanceof List<?>) {
                RendererMetadataKeysDialog dlg = new RendererMetadataKeysDialog(
                		cellEditorWindow.getShell(), (List<Key>) value);
                if (dlg.open() == Window.OK) {
                    return dlg.getDialogResult();
                }
            }
            return null;
        }
        
        /**
         * Writes the shared label text into the editor's default label when there is one, and
         * otherwise falls back to the superclass rendering.
         */
        protected void updateContents(Object value) {
            Label defaultLabel = getDefaultLabel();
            if (defaultLabel != null) {
                defaultLabel.setText(LABEL_PROVIDER.getText(value));
            } else {
                super.updateContents(value);
            }
        }
    }
	
	@Override
	public PropertyDescriptor createPropertyDescriptor(BasicModel model, Property id, String displayName) {
	    return new PropertyDescriptor(id, displayName) {
	        public CellEditor createPropertyEditor(Composite parent) {
	            return new RendererMetadataKeysPropertyEditor(parent);
	        }
	        public ILabelProvider getLabelProvider() {
	            return LABEL_PROVIDER;
	        }
	    };
	}
}
