/*
 * Cuts the selection as one named compound command: a copy of all selected models, followed by a
 * delete of each one from its parent. The same builder serves enablement and run, so a cut is
 * offered only when the whole compound could run.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CutAction extends AbstractSelectionAction {
    public CutAction(IWorkbenchPart part) {
        super(part);
        setLazyEnablementCalculation(true);
    }

    /**
     * Runs the superclass setup first, then registers under the workbench's standard cut id with
     * the shared cut icons, and starts disabled.
     */
    @Override
    protected void init() {
        super.init();
        ISharedImages sharedImages = PlatformUI.getWorkbench()
                .getSharedImages();
        setText(Messages.getString("CutAction.Label")); //$NON-NLS-1$
        setId(ActionFactory.CUT.getId());
        setHoverImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setDisabledImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
        setEnabled(false);
    }

    /**
     * A GEF CompoundCommand can execute only when all of its commands can, so one delete that
     * cannot run disables the whole cut.
     */
    @Override
    protected boolean calculateEnabled() {
        Command cmd = createCommand();
        return cmd == null ? false : cmd.canExecute();
    }

    /**
     * Builds the command again against the current selection and returns without action when it
     * cannot run.
     */
    @Override
    public void run() {
        Command cmd = createCommand();
        if ((cmd == null) || !cmd.canExecute()) {
            return;
        }

        execute(cmd);
    }

    /**
     * Returns null when the copy step cannot be built or run, which covers an empty selection. The
     * copy is added first, so the compound, which runs its commands in order, copies the models
     * before it deletes them. The workbench part must be a LayoutDesignerGraphicalEditor, because
     * each DeleteCommand gets its guideline handler.
     */
    private Command createCommand() {
        @SuppressWarnings("rawtypes")
        List selectedObjects = getSelectedObjects();
        Command copy = CopyAction.createCopyCommand(selectedObjects,
                true);
        if ((copy == null) || !copy.canExecute()) {
            return null;
        }

        CompoundCommand result = new CompoundCommand(
                Messages.getString("CutAction.Name")); //$NON-NLS-1$
        result.add(copy);

        GuidelineHandler guidelineHandler = ((LayoutDesignerGraphicalEditor) getWorkbenchPart())
                .getGuidelineHandler();
        // Non-parts, parts without a parent and parts whose parent has no typed model get no
        // delete, though their models are still in the copy.
        for (Object object : selectedObjects) {
            if (object instanceof Part) {
                Part p = (Part) object;
                Part parent = p.getParent();
                if (parent != null) {
                    BasicModel model = p.getTypedModel();
                    BasicModel parentModel = parent.getTypedModel();
                    if (parentModel != null) {
                        result.add(new DeleteCommand(parentModel, p
                                .getModelProvider(), p.getPageProvider(),
                                model, guidelineHandler));
                    }
                }
            }
        }

        return result;
    }
}
