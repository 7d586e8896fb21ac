/*
 * Action on a ResponsiveLayoutDesigner that removes the responsive layout shown on the designer's
 * selected page. The designer supplies the ResponsiveLayouts collection, and the selected
 * graphical editor page supplies the ResponsiveLayout. Both go into a
 * RemoveResponsiveLayoutCommand, which is executed on the command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RemoveResponsiveLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesigner;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for removing the responsive layout of the selected page
 */
public class RemoveResponsiveLayoutAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.RemoveResponsiveLayoutAction";

    public RemoveResponsiveLayoutAction(final ResponsiveLayoutDesigner responsiveLayoutDesigner) {
        super(responsiveLayoutDesigner);
        // The label comes from this plugin's bundle. Enablement is computed eagerly, and
        // calculateEnabled returns true in every case.
        setText(Messages.getString("RemoveResponsiveLayoutAction.Label"));
        setLazyEnablementCalculation(false);
    }

    @Override
    protected boolean calculateEnabled() {
        return true;
    }

    @Override
    public void run() {
    	ResponsiveLayoutDesigner resposiveLayoutDesigner = (ResponsiveLayoutDesigner) getWorkbenchPart();
        // The page is read at run time, so the layout removed is the one on display when the
        // action fires.
        Object activePage = resposiveLayoutDesigner.getSelectedPage();
        // Any page that is not a ResponsiveLayoutDesignerGraphicalEditor has no layout to remove,
        // so in that case run does nothing.
        if (activePage instanceof ResponsiveLayoutDesignerGraphicalEditor) {
        	// The layout is taken from the selected page's adapter and is removed from the
        	// designer's own ResponsiveLayouts adapter.
        	Command addRegionCommand = new RemoveResponsiveLayoutCommand(resposiveLayoutDesigner.getAdapter(ResponsiveLayouts.class), (ResponsiveLayout) ((ResponsiveLayoutDesignerGraphicalEditor) activePage).getAdapter(ResponsiveLayout.class));
        	execute(addRegionCommand);
        }
    }
}
