/*
 * Action that renames a responsive region. It uses a ResponsiveRegionModelCommandProvider handed
 * in by the caller instead of one taken from the editor's adapter. Both the enablement check and
 * run create a fresh rename command through createCommand, and each requires that command to be
 * non-null and executable.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveRegionModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for changing the name of a responsive region
 */
public class ChangeResponsiveRegionNameAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.ChangeResponsiveRegionNameAction";
    private String mNewName;
    private ResponsiveRegionModelCommandProvider mCommandProvider;

    public ChangeResponsiveRegionNameAction(ResponsiveLayoutDesignerGraphicalEditor part, String newName, ResponsiveRegionModelCommandProvider commandProvider) {
        super(part);
        setId(ID);
        mNewName = newName;
        mCommandProvider = commandProvider;
    }

    @Override
    protected boolean calculateEnabled() {
        // A null command disables the action, and otherwise the command's canExecute decides.
        Command cmd = createCommand();
        return cmd == null ? false : cmd.canExecute();
    }

    @Override
    public void run() {
        // The command is built and checked again because the model may have changed since
        // enablement was computed. If the check fails, run does nothing.
        Command cmd = createCommand();
        if (cmd != null && cmd.canExecute()) {
            execute(cmd);
        }
    }

    /**
     * Each call returns a new command from the provider for mNewName. commandProvider must be
     * non-null.
     */
    private Command createCommand() {
        return mCommandProvider.createChangeResponsiveRegionNameCommand(mNewName);
    }
}
