/*
 * Action that creates one field per data node that the user picks. Enablement is checked with a
 * probe request that has an empty data node, so no dialog opens. On run, a selection dialog lists
 * the data node definitions of the selected part's model, and every chosen node becomes its own
 * creation command inside one compound command.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Activator;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.DataNodePropertyDescriptorFactory;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class CreateFieldAction extends AbstractSelectionAction {
    public static final String CREATE_FIELD_ACTION_ID = "createField";

    public CreateFieldAction(IWorkbenchPart part) {
        super(part);

        setId(CREATE_FIELD_ACTION_ID);
        setImageDescriptor(Activator.getImageDescriptor("icons/new_field.gif"));
        setDisabledImageDescriptor(Activator.getImageDescriptor("icons/new_field_dis.gif"));
        setText(Messages.getString("CreateFieldAction.Title"));
        setEnabled(false);
    }

    protected boolean calculateEnabled() {
        // The empty data node only probes whether the selected part accepts field creation at all.
        if (createCommand("") == null || !super.calculateEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * The dialog opens here only, never during enablement checks, and cancelling it runs nothing.
     */
    public void run() {
        Command cmd = getCommand();
        if (cmd != null) {
            execute(cmd);
        }
    }

    /**
     * Like the probe, this gives a command only for exactly one selected part; the data node
     * travels inside the request.
     */
    private Command createCommand(String dataNode) {
        List selected = getSelectedObjects();
        if (selected.size() == 1) {
            Object part = selected.get(0);
            return ((AbstractEditPart) part).getCommand(new CreateNewFieldRequest(dataNode));
        }
        return null;
    }

    /**
     * The probe must succeed first, which also guarantees a single selected part for the get(0)
     * call.
     */
    private Command getCommand() {
        Command command = createCommand("");
        if (command != null) {
            Object part = getSelectedObjects().get(0);
            // The offered data nodes come from the selected part's model, so different parents can
            // offer different nodes.
            List<AbstractDataNodeDef> dataNodeDefs =
                    DataNodePropertyDescriptorFactory.getDataNodeDefs(((AbstractEditPart) part).getModel());
            Shell shell = getWorkbenchPart().getSite().getShell();
            DataNodeDialogObjectContainer container =
                    DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefs);
            DataNodeSelectionDialog dlg = new DataNodeSelectionDialog(shell, container, null, true);
            if (dlg.open() == Dialog.CANCEL) {
                return null;
            }
            // CompoundCommand.add ignores null, so a chosen node the part refuses is simply left
            // out of the result.
            CompoundCommand result = new CompoundCommand();
            for (String dataNode: dlg.getResultList()) {
                result.add(createCommand(dataNode));
            }
            return result;
        }
        return null;
    }
}
