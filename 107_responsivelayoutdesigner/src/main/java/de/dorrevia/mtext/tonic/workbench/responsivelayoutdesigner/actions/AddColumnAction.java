/*
 * Editor action that adds a column to the layout shown in a responsive layout graphical editor. It
 * keeps no model state. Each run asks the editor for its ResponsiveLayoutModelCommandProvider
 * adapter, takes the add-column command from it and passes that command to execute, so the change
 * goes through the part's command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for adding columns in container region responsive layouts
 */
public class AddColumnAction extends WorkbenchPartAction {

    /**
     * Assigned as the action id in the constructor, so other code can find the action under this
     * key.
     */
    public static String ID = "ResponsiveLayoutDesigner.AddColumnAction";

    public AddColumnAction(final ResponsiveLayoutDesignerGraphicalEditor part) {
        super(part);
        setId(ID);
    }

    // Todo text + description

    @Override
    protected void init() {
        // WorkbenchPartAction calls init from its own constructor, so the icon is set before this
        // class's constructor assigns the id.
        super.init();
        setImageDescriptor(TonicCommonPlugin.getImageDescriptor("icons/insert.gif"));
    }

    @Override
    protected boolean calculateEnabled() {
        // No check is made here, and the provider's command is executed as it is returned.
        return true;
    }    

    @Override
    public void run() {
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor)(super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        // If the editor has no provider adapter, run does nothing.
        if (provider != null) {
            Command addColumnCommand = provider.getAddColumnCommand();
            execute(addColumnCommand);
        }
    }
}
