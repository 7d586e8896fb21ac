/*
 * Builds the delete command for a layout designer part by asking the parent part to delete this
 * child. The guideline handler comes from the active editor's selected page when that page is the
 * graphical layout editor; otherwise null is passed. The host's parent must be an AbstractPart and
 * the active editor a MultiPageEditorPart, or the casts fail.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.MultiPageEditorPart;

public class LayoutDesignerEditPolicy extends ComponentEditPolicy
{
    /**
     * @see org.eclipse.gef.editpolicies.ComponentEditPolicy#createDeleteCommand(org.eclipse.gef.requests.GroupRequest)
     */
    protected Command createDeleteCommand(GroupRequest deleteRequest)
    {
        AbstractPart thisPart = (AbstractPart)this.getHost();
        AbstractPart parent = (AbstractPart)thisPart.getParent();
        GuidelineHandler guidelineHandler = null;
        final MultiPageEditorPart editor = (MultiPageEditorPart)Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        final Object selectedPage = editor.getSelectedPage();
        if(selectedPage instanceof LayoutDesignerGraphicalEditor)
        {
            guidelineHandler = ((LayoutDesignerGraphicalEditor)selectedPage).getGuidelineHandler();
        }
        return parent.createDeleteChildCommand(thisPart.getModelProvider(), thisPart.getPageProvider(), thisPart, guidelineHandler);
    }
}
