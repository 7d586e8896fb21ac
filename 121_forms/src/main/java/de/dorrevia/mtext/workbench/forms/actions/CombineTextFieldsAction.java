package de.dorrevia.mtext.workbench.forms.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The action to combine two or more text fields into one.
 */
public class CombineTextFieldsAction extends AbstractCombineTextFieldsAction {
    
    public CombineTextFieldsAction(IWorkbenchPart part) {
        // false: the fields are combined without separating spaces.
        super(part, false);
    }
    
    public CombineTextFieldsAction(IWorkbenchPart part, int style) {
        super(part, style, false);
    }
    
    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
     */
    @Override
    String getActionId() {
        return FormsActionsFactory.COMBINE_TEXT_FIELDS.getId();
    }

    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
     */
    @Override
    String getResourceId() {
        // Forms the label key "ac_COMBINE_TEXT_FIELDS".
        return "COMBINE_TEXT_FIELDS";
    }
    
}
