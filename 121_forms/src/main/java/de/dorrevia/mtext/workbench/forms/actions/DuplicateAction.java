/*
 * Duplicates the selection as one compound command: a copy step followed by a paste step into the
 * same editor. The copy step is a CopyCommand in DUPLICATE mode holding the models of the selected
 * simple-object parts, after children of selected groups are removed. The paste step is a
 * PasteCommand built on the FormsDesignerGraphicalEditor. The compound command always reports the
 * fixed duplicate caption as its label.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.CopyCommand;
import de.dorrevia.mtext.workbench.forms.model.command.PasteCommand;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;
import de.dorrevia.mtext.workbench.forms.selection.AbstractSelectionUtil;
import de.dorrevia.mtext.workbench.forms.selection.EditorPartSelectionUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Represents the duplicate action which actually is a copy and a paste of the selected elements.
 */
public class DuplicateAction extends SelectionManipulationAction {
	
	/**
	 * Used for filtering grouped elements.
	 */
	private AbstractSelectionUtil groupMultiselection = new EditorPartSelectionUtil();
		
    // instance creation
    public DuplicateAction(IWorkbenchPart part) {
        super(part);
        // With lazy enablement, GEF computes the enabled state when it is queried rather than on
        // every selection update.
        setLazyEnablementCalculation(true);
    }
    
    public DuplicateAction(IWorkbenchPart part, int style) {
        super(part, style);
        setLazyEnablementCalculation(true);
    }

	@Override
	Command createCommand(List<Object> selectedObjects) {
        // A null or empty selection gives no command.
        if (selectedObjects == null || selectedObjects.isEmpty())
            return null;
        // getLabel is overridden so the label stays the duplicate caption whatever the child
        // commands report.
        CompoundCommand cmd = new CompoundCommand() {            
            /*
             * (non-Javadoc)
             * @see org.eclipse.gef.commands.CompoundCommand#getLabel()
             */
            @Override
            public String getLabel() {
                return Messages.getString("DuplicateAction.CAPTION"); //$NON-NLS-1$
            }
            
        };
        CopyCommand copy = null;
        // filter sub-elements of groups
        List<Object> modifiedList = groupMultiselection.excludeGroupChildren(selectedObjects);        
        // The iteration runs over the filtered list, not the raw selection.
        Iterator<Object> it = modifiedList.iterator();
	    while (it.hasNext()) {
	        Object ep = it.next();
	        SimpleObjectEditorPart node;
	        if (ep instanceof SimpleObjectEditorPart && (node = (SimpleObjectEditorPart)ep) != null) {
	            // The copy command is added to the compound before its elements; later addElement
	            // calls still reach it because the compound holds the same object.
	            if (copy == null) {
		            copy = new CopyCommand(CopyCommand.CopyRelatedActions.DUPLICATE);
	                cmd.add(copy);
	            }
	            Object child = node.getModel();
	            copy.addElement((SimpleObject)child);
	        }
	    }
	    // Without any simple-object part, copy stays null and an empty compound command is
	    // returned.
	    if (copy != null) {
	        // append the paste part of the duplication
    	    IWorkbenchPart part = getWorkbenchPart();
    	    // If the part is not the forms editor, the command holds only the copy step and
    	    // nothing is pasted.
    	    if (part instanceof FormsDesignerGraphicalEditor) {
    	        FormsDesignerGraphicalEditor editorPart = (FormsDesignerGraphicalEditor)part;
    	        // An editor with no contents aborts the whole duplicate, including the copy step
    	        // already added.
    	        if (editorPart.getContents() == null)
    	            return null;
        	    // A ClassCastException from building the paste is logged only; the command is then
        	    // returned with just the copy step.
        	    try {
        	        cmd.add(new PasteCommand(editorPart));
        	    }
        	    catch (ClassCastException e) {
        	        // only log the error
        	        FormsEditorPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
        	    }
    	    }
	    }
	    return cmd;
	}

    /*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getActionId()
	 */
	@Override
	String getActionId() {
		// Links this action to its entry in FormsActionsFactory.
		return FormsActionsFactory.DUPLICATE.getId();
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.forms.actions.SelectionManipulationAction#getResourceId()
	 */
	@Override
	String getResourceId() {
		// Resource id used by the base class for this action.
		return "DUPLICATE";
	}
	
}
