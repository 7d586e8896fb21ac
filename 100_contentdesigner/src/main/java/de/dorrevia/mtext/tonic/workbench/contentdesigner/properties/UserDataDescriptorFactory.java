/*
 * Builds property-sheet descriptors for a list of UserData entries that are edited through
 * UserDataDialog. The descriptor captures the model object and passes it to each new cell editor,
 * which hands it on to the dialog when the cell's button is pressed. The sheet and the editor's
 * label both use the shared LABEL_PROVIDER. As a result, a non-empty list always reads as one
 * localized caption, and an empty list or a non-list value reads as blank.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class UserDataDescriptorFactory implements IPropertyDescriptorFactory
{
    /**
     * Shared and stateless. Any List with at least one element maps to one fixed caption, and an
     * empty list, null or a non-list value maps to an empty string; the entries themselves are
     * never listed.
     */
    public static final LabelProvider LABEL_PROVIDER = new LabelProvider()
    {
        public String getText(Object element)
        {
            if (element instanceof List && ((List) element).size() > 0)
                return Messages.getString("UserDataKeysDescriptorFactory.PropertyLabel");
            return "";
        }
    };
    
    public static class ContentDesignerUserDataPropertyEditor extends DialogCellEditor
    {
        /**
         * Model object handed to UserDataDialog, which binds the expression column's editor to it.
         */
        private AbstractObject mModel;

        public ContentDesignerUserDataPropertyEditor(Composite parent, AbstractObject parentModel)
        {
            super(parent);
            mModel = parentModel;
        }

        @Override
        protected Object openDialogBox(Control cellEditorWindow)
        {
            Object value = getValue();
            // On OK the dialog returns a newly built list. A non-list value or Cancel yields null,
            // which the dialog cell editor treats as no change.
            if (value instanceof List)
            {
                UserDataDialog dlg = new UserDataDialog(cellEditorWindow.getShell(), (List) value, mModel);
                if (dlg.open() == Window.OK)
                    return dlg.getDialogResult();
            }
            return null;
        }
        
        @Override
        protected void updateContents(Object value)
        {
            Label defaultLabel = getDefaultLabel();
            // Uses the shared caption when the default label exists, and otherwise falls back to
            // the base class behaviour.
            if (defaultLabel != null)
                defaultLabel.setText(LABEL_PROVIDER.getText(value));
            else
                super.updateContents(value);
        }
    }

    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
        // The model must be an AbstractObject, or the cast throws ClassCastException. It is held
        // in a final local so that the anonymous descriptor can pass it to every editor it
        // creates.
        final AbstractObject mModel = ((AbstractObject) model);
        return new PropertyDescriptor(id, displayName)
        {
            @Override
            public CellEditor createPropertyEditor(Composite parent)
            {
                return new ContentDesignerUserDataPropertyEditor(parent, mModel);
            }

            @Override
            public ILabelProvider getLabelProvider()
            {
                return LABEL_PROVIDER;
            }
        };
    }
}
