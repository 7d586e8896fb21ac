/*
 * Labels the name column of the data tree, taking the image and display name from the data node
 * object. The tooltip follows an order of precedence: a validation error message for the node,
 * then a notice that the node has a provided value, then the superclass tooltip. Validation errors
 * come from the ValidationManagerContext looked up in ContextRegistry, and that step is skipped
 * when none is registered.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.swt.graphics.Image;

/**
 * TODO all getText and getImage implementation except for validation errors can be moved into the AbstractDataNodeObject
 */
public class DataNodeNameLabelProvider extends AbstractDataNodeLabelProvider
{
    @Override
    protected Image getImage(Object element)
    {
        return element instanceof AbstractDataNodeObject ? ((AbstractDataNodeObject) element).getImage() : null;
    }

    @Override
    public String getText(Object element)
    {
        // Non-data elements and null display names both yield an empty string, never null.
        String result = null;
        if (element instanceof AbstractDataNodeObject)
        {
            result = ((AbstractDataNodeObject) element).getDisplayName();
        }
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    @Override
    public String getToolTipText(Object element)
    {
        ContentDesignerPage.ValidationManagerContext validationContext = (ContentDesignerPage.ValidationManagerContext) ContextRegistry
                .getInstance().get(ContentDesignerPage.ValidationManagerContext.class);
        // Only DataNodeObject rows are checked for validation errors; a missing or empty message
        // falls through to the next rule.
        if (validationContext != null && element instanceof DataNodeObject)
        {
            DataNode dataNode = ((DataNodeObject) element).getDataNode();
            if (dataNode != null)
            {
                if (validationContext.hasValidationError(dataNode))
                {
                    String msg = validationContext.getErrorMessage(dataNode);
                    if (msg != null && !msg.isEmpty())
                    {
                        return msg;
                    }
                }
            }
        }

        if (element instanceof AbstractDataNodeObject)
        {
            AbstractDataNodeObject dataNodeObject = (AbstractDataNodeObject) element;
            // Rows with a provided value get the default-value label instead of the superclass
            // tooltip.
            if (dataNodeObject.hasProvidedValue())
            {
                return Messages.getString("DataView.ProvidedDataNode.DefaultValueLabel");
            }
        }

        return super.getToolTipText(element);
    }
}
