/*
 * Creates property descriptors for inline image parameters. Their cell editor opens an
 * InlineImageParamsDialog with the current parameter list and the owning model, and wraps an OK
 * result in a new InlineImageParams. One shared label provider shows a fixed localized label when
 * at least one parameter exists, and an empty string otherwise.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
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

public class InlineImageParamsDescriptorFactory implements IPropertyDescriptorFactory
{
    public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
    {
        // The model must be an AbstractObject, or this cast throws.
        final AbstractObject mModel = (AbstractObject) model;
        return new PropertyDescriptor(id, displayName)
        {
            public CellEditor createPropertyEditor(Composite parent)
            {
                return new InlineImageParamsPropertyEditor(parent, mModel);
            }

            public ILabelProvider getLabelProvider()
            {
                return LABEL_PROVIDER;
            }
        };
    }

    public static class InlineImageParamsPropertyEditor extends DialogCellEditor
    {
        private AbstractObject mModel;

        public InlineImageParamsPropertyEditor(Composite parent, AbstractObject parentModel)
        {
            super(parent);
            mModel = parentModel;
        }

        protected Object openDialogBox(Control cellEditorWindow)
        {
            // With no current value, the dialog receives a null list.
            List<InlineImageParam> params = null;
            if (getValue() != null)
                params = ((InlineImageParams) getValue()).getParams();
            InlineImageParamsDialog dlg = new InlineImageParamsDialog(cellEditorWindow.getShell(), params, mModel);
            if (dlg.open() == Window.OK)
            {
                // The cast expects the dialog result to be a list of InlineImageParam.
                List<InlineImageParam> result = (List<InlineImageParam>) dlg.getDialogResult();
                return new InlineImageParams(result);
            }
            // Returning null on cancel tells DialogCellEditor to keep the current value.
            return null;
        }

        protected void updateContents(Object value)
        {
            // Uses the shared label text when the default label exists, and falls back to the
            // inherited display otherwise.
            Label defaultLabel = getDefaultLabel();
            if (defaultLabel != null)
                defaultLabel.setText(LABEL_PROVIDER.getText(value));
            else
                super.updateContents(value);
        }

    }

    public static final LabelProvider LABEL_PROVIDER = new LabelProvider()
    {
        public String getText(Object element)
        {
            // A null value, another type, or an empty parameter list all give an empty label.
            if (element instanceof InlineImageParams && ((InlineImageParams) element).getParams().size() > 0)
                return Messages.getString("InlineImageParamsDescriptorFactory.PropertyLabel");
            return "";
        }
    };

}
