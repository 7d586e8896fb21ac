/*
 * Opens the content of one selected text frame in a separate editor instead of running a GEF
 * command. calculateEnabled allows exactly one selected TextFrameEditorPart. run checks that again
 * and builds a TextFrameContentEditorInput from the workbench part, the file behind the current
 * editor and a title. It also passes the frame model's syntax element. It then opens the plain
 * model editor on that input. createCommand returns null, so the command-based path of the base
 * class produces nothing here.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.TextFrameContentEditorInput;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.parts.TextFrameEditorPart;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class EditTextFrameContentAction extends SelectionManipulationAction {
    
    public EditTextFrameContentAction(IWorkbenchPart part) {
        super(part);
    }
    
    public EditTextFrameContentAction(IWorkbenchPart part, int style) {
        super(part, style);
    }
    
    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#calculateEnabled()
     */
    @Override
    protected boolean calculateEnabled() {
        List<Object> selection = getSelectedObjects();
        // Zero or several selected objects disable the action, even if all of them are text
        // frames.
        if (selection.size() != 1)
            return false;
        return selection.get(0) instanceof TextFrameEditorPart;
    }

    @Override
    public void run() {
        // Repeats the enablement check because run can be invoked directly; it keeps the cast on
        // the next line valid.
        if (!calculateEnabled())
            // invalid selection
            return;
        TextFrameEditorPart framePart = (TextFrameEditorPart)getSelectedObjects().get(0);
        DesignerObject frameModel = (DesignerObject)framePart.getModel();
        // The element is cast to TextFrameSyntax below; any other syntax type throws
        // ClassCastException there, which is not caught.
        ISyntaxElement frameSyntax = frameModel.getElement();
        IWorkbenchPart part = getWorkbenchPart();
        // Assumes the action sits on an editor whose input can be adapted to a workspace IFile.
        IEditorInput input = ((IEditorPart)part).getEditorInput();
        IFile modelFile = (IFile)input.getAdapter(IFile.class);
        String name = modelFile.getName();
        // The title is the model file name plus a localized suffix, for example "invoice.form"
        // followed by the suffix text.
        name += Messages.getString("EditTextFrameContentAction.TEXT_FRAME_EDITOR_TITLE");
        try {
            TextFrameContentEditorInput editorInput = new TextFrameContentEditorInput(
                part,
                modelFile, name,
                (TextFrameSyntax)frameSyntax);
            // Opens on the page of this editor's site, with the plain model editor chosen by its
            // id.
            IDE.openEditor(part.getSite().getPage(), editorInput,
                "de.dorrevia.mtext.workbench.plainmodel.PlainModelEditor");
        }
        catch (IOException e) {
            // An IOException is only logged; the user sees no message.
            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
        }
        catch (PartInitException e) {
            // A failure to open the editor is both logged and shown in an error dialog.
            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
            CommonPlugin.errorMessage(this.getClass(),
                Messages.getString("EditTextFrameContentAction.ERROR_TITLE"),
                e.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#createCommand(java.util.List)
     */
    @Override
    Command createCommand(List<Object> selectedObjects) {
        // not supported, see run() instead
        return null;
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
     */
    @Override
    String getActionId() {
        // Links this action to its entry in FormsActionsFactory.
        return FormsActionsFactory.EDIT_TEXT_FRAME_CONTENT.getId();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
     */
    @Override
    String getResourceId() {
        // Resource id used by the base class for this action.
        return "EDIT_TEXT_FRAME_CONTENT";
    }
    
}
