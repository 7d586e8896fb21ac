/*
 * Connects a toggle command to the flattened display of the resource hierarchy view, passing the
 * command and state identifiers to the base toggle handler.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import de.dorrevia.mtext.workbench.common.handlers.AbstractToggleStateHandler;
import de.dorrevia.mtext.workbench.datadictionary.search.ui.ResourceHierarchyView;

import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchPart;

public class ToggleFlattenedReferenceViewHandler extends AbstractToggleStateHandler implements IHandler
{
    public ToggleFlattenedReferenceViewHandler()
    {
        super("de.dorrevia.mtext.workbench.datadictionary.commands.ToggleFlattenedReferenceView", "de.dorrevia.mtext.workbench.datadictionary.toggleFlattenedReferenceView");
    }

    @Override
    protected boolean checkActivePart(IWorkbenchPart activePart)
    {
        // Accepts only the hierarchy view; setValue casts the part to that view and so relies on
        // the part having passed this check.
        return activePart instanceof ResourceHierarchyView;
    }

    @Override
    protected void setValue(IWorkbenchPart activePart, boolean value)
    {
        ResourceHierarchyView variableView = (ResourceHierarchyView)activePart;
        variableView.setFlattened(value);
    }
}
