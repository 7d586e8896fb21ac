/*
 * Action that adds a row to the responsive layout in a graphical editor. Each run fetches the
 * editor's ResponsiveLayoutModelCommandProvider adapter, takes the add-row command from it and
 * executes that command on the part's command stack. The action holds no model state.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for adding rows in responsive layouts
 */
public class AddRowAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.AddRowAction";

    public AddRowAction(final ResponsiveLayoutDesignerGraphicalEditor part) {
        super(part);
        setId(ID);
    }

    // Todo text + description

    @Override
    protected void init() {
        // Called from the superclass constructor, before setId in this class's constructor.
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
            Command addRowCommand = provider.getAddRowCommand();
            execute(addRowCommand);
        }
    }
}
