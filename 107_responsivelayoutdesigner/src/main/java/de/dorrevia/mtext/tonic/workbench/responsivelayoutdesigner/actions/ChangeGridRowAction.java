/*
 * Action that replaces the properties of one grid row. It stores the existing GridRow and a
 * GridRow with the new values, then on run has the editor's ResponsiveLayoutModelCommandProvider
 * adapter build a change command from both and executes it.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for change properties of grid rows in grid layouts
 */
public class ChangeGridRowAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.ChangeGridRowAction";

    /**
     * The row being changed. It is passed with mNewRow to the provider on every run.
     */
    private GridRow mRow;
    /**
     * Holds the values to apply. The reference is stored as the caller gave it.
     */
    private GridRow mNewRow;

    public ChangeGridRowAction(ResponsiveLayoutDesignerGraphicalEditor part, GridRow row, GridRow newRow) {
        super(part);
        setId(ID);
        mRow = row;
        mNewRow = newRow;
    }

    // Todo text + description

    @Override
    protected boolean calculateEnabled() {
        // No check is made here.
        return true;
    }

    @Override
    public void run() {
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor) (super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        // If the editor has no provider adapter, run does nothing.
        if (provider != null) {
            Command addColumnCommand = provider.getChangeGridRowCommand(mRow, mNewRow);
            execute(addColumnCommand);
        }
    }
}
