package de.dorrevia.mtext.workbench.forms.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The action to combine two or more text fields into one, separated by spaces.
 */
public class CombineTextFieldsWithSpaces extends AbstractCombineTextFieldsAction {    

    public CombineTextFieldsWithSpaces(IWorkbenchPart part) {
        // true: the combined fields are separated by spaces.
        super(part, true);
    }
    
    public CombineTextFieldsWithSpaces(IWorkbenchPart part, int style) {
        super(part, style, true);
    }
    
    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
     */
    @Override
    String getActionId() {
        return FormsActionsFactory.COMBINE_TEXT_FIELDS_WITH_SPACES.getId();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
     */
    @Override
    String getResourceId() {
        // Forms the label key "ac_COMBINE_TEXT_FIELDS_WITH_SPACES".
        return "COMBINE_TEXT_FIELDS_WITH_SPACES";
    }
            
}
