/*
 * Action that adds a responsive region using the command supplied by the editor's
 * ResponsiveLayoutModelCommandProvider adapter. Its enablement follows that provider:
 * calculateEnabled and run each fetch the adapter and ask it for the add-region command on their
 * own. The action counts as enabled only while a non-null command comes back.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for adding a responsive region
 */
public class AddRegionAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.AddRegionAction";

    public AddRegionAction(final ResponsiveLayoutDesignerGraphicalEditor part) {
        super(part);
        setId(ID);
    }

    // Todo text + description

    @Override
    protected void init() {
        // Runs inside the superclass constructor and sets the insert icon shared with the row and
        // column actions.
        super.init();
        setImageDescriptor(TonicCommonPlugin.getImageDescriptor("icons/insert.gif"));
    }

    @Override
    protected boolean calculateEnabled() {
        // Enabled only when both the adapter and its add-region command exist. A missing provider
        // or a null command disables the action.
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor)(super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        if (provider != null) {
            Command addRegionCommand = provider.getAddRegionCommand();
            if (addRegionCommand != null) {
                return true;
            }
        }
        return false;
    }    

    @Override
    public void run() {
        // The command is requested again instead of being reused from calculateEnabled, so it
        // reflects the editor's state at the moment the action runs.
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor)(super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        if (provider != null) {
            Command addRegionCommand = provider.getAddRegionCommand();
            execute(addRegionCommand);
        }
    }
}
