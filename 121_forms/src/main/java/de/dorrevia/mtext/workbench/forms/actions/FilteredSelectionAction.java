package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.selection.AbstractSelectionUtil;
import de.dorrevia.mtext.workbench.forms.selection.EditorPartSelectionUtil;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A {@link SelectionAction} that filters the selected edit parts.
 * 
 *
 */
public abstract class FilteredSelectionAction extends SelectionAction {

	/** selection filter utility */
	private AbstractSelectionUtil selectionFilter = new EditorPartSelectionUtil();

	/**
	 * Constructor
	 * 
	 * @param part  the part
	 */
	public FilteredSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectionAction#getSelectedObjects()
	 */
	protected List getSelectedObjects() {
		// Overriding here means the inherited enablement and run logic in subclasses see the list
		// only after excludeGroupChildren; each action owns its own EditorPartSelectionUtil.
		return selectionFilter.excludeGroupChildren(super.getSelectedObjects());
	}
}
