/*
 * Copies the models of the selected parts through a CopyCommand. The static createCopyCommand()
 * builds that command for both enablement and run here. CutAction reuses it to put a copy step
 * ahead of its deletes.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CopyCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CopyAction extends AbstractSelectionAction {
    public CopyAction(IWorkbenchPart part) {
        super(part);
        setLazyEnablementCalculation(true);
    }

    /**
     * Registers under the workbench's standard copy id with the shared copy icons, and starts
     * disabled until calculateEnabled() runs.
     */
    @Override
    protected void init() {
        ISharedImages sharedImages = PlatformUI.getWorkbench()
                .getSharedImages();
        setText(Messages.getString("CopyAction.Label")); //$NON-NLS-1$
        setId(ActionFactory.COPY.getId());
        setHoverImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setDisabledImageDescriptor(sharedImages
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        setEnabled(false);
    }

    /**
     * Builds a non-undoable command only to ask whether it could run; with no selection the
     * command is null, so the result is false.
     */
    @Override
    protected boolean calculateEnabled() {
        Command cmd = createCopyCommand(getSelectedObjects(), false);
        if (cmd == null) {
            return false;
        }
        return cmd.canExecute();
    }

    /**
     * Returns null for a null or empty selection. Otherwise it puts each part's typed model, in
     * selection order, into one CopyCommand. The undoable flag is passed on unchanged: this class
     * passes false, CutAction passes true.
     */
    static Command createCopyCommand(List<Part> selectedObjects,
            boolean undoable) {
        if ((selectedObjects == null) || selectedObjects.isEmpty()) {
            return null;
        }

        List<BasicModel> models = new ArrayList<BasicModel>();
        for (Part part : selectedObjects) {
            models.add(part.getTypedModel());
        }

        if (models.isEmpty()) {
            return null;
        }

        return new CopyCommand(models, undoable);
    }

    /**
     * Checks canExecute() again, then runs the command directly with cmd.execute() instead of the
     * inherited execute(...).
     */
    @Override
    public void run() {
        Command cmd = createCopyCommand(getSelectedObjects(), false);

        if ((cmd != null) && cmd.canExecute()) {
            cmd.execute();
        }
    }
}
