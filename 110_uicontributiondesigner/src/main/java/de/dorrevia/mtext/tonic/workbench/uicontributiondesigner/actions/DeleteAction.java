/*
 * Delete action for the designer that uses the workbench's standard delete id, command id, icons
 * and texts. On run, it asks each selected part's component edit policy for a delete command and
 * collects the answers into one compound command. It is enabled only when at least one selected
 * element is an AbstractPart, every selected AbstractPart allows deletion, and the base
 * editability check passes. getActionHandler wraps the action in an ActionHandler for binding to
 * the delete command.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.TonicCompoundCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

public class DeleteAction extends AbstractSelectionAction {
    /**
     * Created on first request and reused after that, so every caller gets the same handler.
     */
    private ActionHandler mHandler;

    public DeleteAction(IWorkbenchPart part) {
        super(part);
        setId(ActionFactory.DELETE.getId());
        setActionDefinitionId(ActionFactory.DELETE.getCommandId());
        // Icons come from the workbench's shared images so they match the platform's delete
        // buttons.
        ISharedImages sharedImages = Workbench.getInstance().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        setToolTipText(WorkbenchMessages.Workbench_deleteToolTip);
        setText(WorkbenchMessages.Workbench_delete);
        setEnabled(false);
    }

    /**
     * Parts without a component policy, or whose policy returns no delete command, are skipped
     * instead of failing the whole delete.
     */
    public void run() {
        List selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return;
        }
        CompoundCommand result = new TonicCompoundCommand(getWorkbenchPart());
        for (Object part: selected) {
            if (part instanceof AbstractEditPart) {
                EditPolicy policy = ((AbstractEditPart) part).getEditPolicy(EditPolicy.COMPONENT_ROLE);
                if (policy != null) {
                    Command command = policy.getCommand(new GroupRequest(RequestConstants.REQ_DELETE));
                    if (command != null) {
                        result.add(command);
                    }
                }
            }
        }
        // unwrap hands over the single command directly when only one part gave one.
        execute(result.unwrap());
    }

    /**
     * For example, with two selected parts where one reports canDelete false, the method returns
     * false at once. A selection without any AbstractPart also leaves it disabled.
     */
    protected boolean calculateEnabled() {
        List sel = getSelectedObjects();
        boolean result = false;
        if (!sel.isEmpty()) {
            for (Object o: sel) {
                if (o instanceof AbstractPart) {
                    if (!((AbstractPart) o).canDelete()) {
                        return false;
                    }
                    result = true;
                }
            }
        }
        if (!result || !super.calculateEnabled()) {
            return false;
        }
        return true;
    }

    public ActionHandler getActionHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(this);
        }
        return mHandler;
    }
}
