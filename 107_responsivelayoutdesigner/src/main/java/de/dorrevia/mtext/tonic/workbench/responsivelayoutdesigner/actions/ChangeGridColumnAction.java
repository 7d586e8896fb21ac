/*
 * Action that replaces the properties of one grid column. It keeps the existing GridColumn and a
 * GridColumn that carries the new values. On run it asks the editor's
 * ResponsiveLayoutModelCommandProvider adapter for a change command built from both and executes
 * that command on the command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for change properties of grid columns in grid layouts
 */
public class ChangeGridColumnAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.ChangeGridColumnAction";

    /**
     * The column being changed. It is passed together with mNewColumn to the provider on every
     * run.
     */
    private GridColumn mColumn;
    /**
     * Holds the values to apply. The reference is stored exactly as the caller gave it.
     */
    private GridColumn mNewColumn;

    public ChangeGridColumnAction(ResponsiveLayoutDesignerGraphicalEditor part, GridColumn column, GridColumn newColumn) {
        super(part);
        setId(ID);
        mColumn = column;
        mNewColumn = newColumn;
    }

    // Todo text + description

    @Override
    protected boolean calculateEnabled() {
        // No check is made here. The pair given at construction is always offered.
        return true;
    }

    @Override
    public void run() {
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor) (super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        // If the editor has no provider adapter, run does nothing.
        if (provider != null) {
            Command addColumnCommand = provider.getChangeGridColumnCommand(mColumn, mNewColumn);
            execute(addColumnCommand);
        }
    }
}
