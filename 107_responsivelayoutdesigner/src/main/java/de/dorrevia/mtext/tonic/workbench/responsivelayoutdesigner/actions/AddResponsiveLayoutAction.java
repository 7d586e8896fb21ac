/*
 * Menu action that adds a responsive layout of one ResponsiveLayoutType to the layouts edited by a
 * ResponsiveLayoutDesigner. The type is fixed at construction and chooses the label. On every run
 * it goes into a new AddResponsiveLayoutCommand, built against the designer's ResponsiveLayouts
 * adapter and executed on the command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.AddResponsiveLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesigner;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Adds responsive layout screen type
 */
public class AddResponsiveLayoutAction extends WorkbenchPartAction {

    public static String ID = "ResponsiveLayoutDesigner.AddResponsiveLayoutAction";

    private ResponsiveLayoutType mType;
    
    public AddResponsiveLayoutAction(ResponsiveLayoutDesigner responsiveLayoutDesigner, ResponsiveLayoutType type) {
        super(responsiveLayoutDesigner);
        mType = type;
        // The label key is "ResponsiveLayoutType." followed by the type's toString. For CUSTOM the
        // key is looked up in this plugin's bundle, and for every other type in the common
        // workbench bundle. type must not be null, because toString is called on it.
        String text = "";
        if (ResponsiveLayoutType.CUSTOM.equals(type)) {
            text = Messages.getString("ResponsiveLayoutType." + mType.toString());
        } else {
            text = de.dorrevia.mtext.tonic.workbench.common.Messages.getString("ResponsiveLayoutType." + mType.toString());
        }
        setText(text);
        // Enablement is computed eagerly by refresh instead of on each isEnabled call.
        // calculateEnabled returns true in every case.
        setLazyEnablementCalculation(false);
    }

    @Override
    protected boolean calculateEnabled() {
        return true;
    }

    @Override
    public void run() {
        // A new command is created on each run, so running the action twice adds two layouts of
        // the same type.
        Command addRegionCommand = new AddResponsiveLayoutCommand(((ResponsiveLayoutDesigner) getWorkbenchPart()).getAdapter(ResponsiveLayouts.class), mType);
        execute(addRegionCommand);
    }
    
    /**
     * Lets callers tell which layout type this instance adds.
     */
    public ResponsiveLayoutType getLayoutType() {
        return mType;
    }
}
