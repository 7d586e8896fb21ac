/*
 * Detaches the selected regions from the editor's guidelines with a single
 * DetachFromGuidelinesCommand. createCommand() puts every selected RegionPart into that command
 * and is used both for enablement and for running.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.DetachFromGuidelinesCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.RegionPart;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

public class DetachFromGuidelinesAction extends AbstractSelectionAction {
    public DetachFromGuidelinesAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * The style is passed to the superclass unchanged.
     */
    public DetachFromGuidelinesAction(IWorkbenchPart part, int style) {
        super(part, style);
    }

    /**
     * Returns null for a null or empty selection, when no RegionPart is selected, or when
     * addElement() returned false for every region. Otherwise it returns the command after all
     * RegionParts have been passed to addElement(). The command is created at the first
     * RegionPart, so a selection of only non-region parts never creates it. Example: two regions
     * where only the second addElement() returns true give result false, then true, and the
     * command is returned.
     */
    Command createCommand(List<Part> selectedObjects) {
        if ((selectedObjects == null) || selectedObjects.isEmpty()) {
            return null;
        }

        // The cast requires the workbench part to be a LayoutDesignerGraphicalEditor.
        GuidelineHandler guidelineHandler = ((LayoutDesignerGraphicalEditor) getWorkbenchPart())
                .getGuidelineHandler();

        DetachFromGuidelinesCommand cmd = null;
        Iterator<Part> it = selectedObjects.iterator();
        boolean result = false;
        while (it.hasNext()) {
            Object part = it.next();
            if (part instanceof RegionPart) {
                RegionPart node = (RegionPart) part;
                if (cmd == null) {
                    cmd = new DetachFromGuidelinesCommand(
                            Messages.getString("DetachFromGuidelinesAction.Title"), //$NON-NLS-1$
                            guidelineHandler);
                }
                // The OR-assignment keeps result true once any addElement() call has returned
                // true.
                result |= cmd.addElement(node);
            }
        }

        return result ? cmd : null;
    }

    String getActionId() {
        return LayoutDesignerActionFactory.DETACH_GUIDELINES.getId();
    }

    /**
     * Returns a constant key for this action, separate from the id that getActionId() returns.
     */
    String getResourceId() {
        return "DETACH_GUIDELINES"; //$NON-NLS-1$
    }

    /**
     * Disabled when createCommand() gives null or a command that cannot execute.
     */
    @Override
    protected boolean calculateEnabled() {
        Command cmd = createCommand(getSelectedObjects());
        return cmd == null ? false : cmd.canExecute();
    }

    @Override
    public void run() {
        Command cmd = createCommand(getSelectedObjects());
        execute(cmd);
    }

    /**
     * Sets the id from the action factory and a localized title, and starts disabled.
     */
    @Override
    protected void init() {
        super.init();
        setId(getActionId());
        setText(Messages.getString("DetachFromGuidelinesAction.Title")); //$NON-NLS-1$
        setEnabled(false);
    }
}
