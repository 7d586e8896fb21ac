/*
 * Closes a TreeSearchComposite through the action framework, so the close tool button and the
 * command bound to its definition id lead to the same close.
 */
package de.dorrevia.mtext.workbench.common.composites;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;

import org.eclipse.swt.custom.BusyIndicator;

public class CloseSearchCompositeAction extends AbstractAction {

	private static final String CLOSE_SEARCH_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.common.tree.closeSearch";
	private static final String CLOSE_SEARCH_ACTION_ID = "closeSearch";
	private static final String CLOSE_SEARCH_TEXT_MSG_KEY = "TreeSearchComposite.CloseAction";
	private TreeSearchComposite mSearchComposite;

	public CloseSearchCompositeAction(TreeSearchComposite searchComposite) {
		// The composite registers its actions with the handler service under their definition ids,
		// so this id is what routes the close command here.
		setActionDefinitionId(CLOSE_SEARCH_ACTION_DEFINITION_ID);
		setText(Messages.getString(CLOSE_SEARCH_TEXT_MSG_KEY));
		setId(CLOSE_SEARCH_ACTION_ID);
		mSearchComposite = searchComposite;
	}

	@Override
	public void run() {
		// Shows a busy cursor on the composite's display while close runs; close itself also
		// hides, restores the tree's label provider and disposes the composite.
		BusyIndicator.showWhile(mSearchComposite.getShell().getDisplay(), new Runnable() {

			@Override
			public void run() {
				mSearchComposite.close();
			}
		});
	}

}
