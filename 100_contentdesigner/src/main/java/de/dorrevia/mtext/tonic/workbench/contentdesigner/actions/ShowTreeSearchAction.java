package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Action for showing the search composite in the content designer tree
 * view
 */
public class ShowTreeSearchAction extends AbstractTreeAction {

	/** Search action id */
	private static final String SEARCH_ACTION_ID = "search";

	/** search text message key. */
	private static final String SEARCH_TEXT_MSG_KEY = "SearchAction";

	/**
	 * the SearchableTreeDataProvider instance to provide the search results for
	 * the current navigator
	 */
	private ISearchableTreeDataProvider mSearchableTreeDataProvider;

	/**
	 * Constructor
	 * 
	 * @param treeViewer
	 *            the tree viewer to act on
	 * @param designer
	 *            the content designer to act on.
	 * @param searchableTreeDataProvider
	 *            the SearchableTreeDataProvider instance to provide search
	 *            results for the current navigator
	 */
	public ShowTreeSearchAction(TreeViewer treeViewer, ContentDesigner designer,
			ISearchableTreeDataProvider searchableTreeDataProvider,
			String actionDefinitionId) {
		super(treeViewer, designer);
		setActionDefinitionId(actionDefinitionId);
		setText(Messages.getString(SEARCH_TEXT_MSG_KEY));
		// "search" is distinct from the editor search action's "editor.search", so both can
		// coexist.
		setId(SEARCH_ACTION_ID);
		setImageDescriptor(CommonPlugin.getImageDescriptor("icons/search.gif")); //$NON-NLS-1$
		// Must not be null: run dereferences it without a check.
		mSearchableTreeDataProvider = searchableTreeDataProvider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		Shell shell = getShell();
		// Show the search composite in the nav tree
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			public void run() {
				// The provider shows the search composite in the navigator tree while a busy
				// cursor is displayed on the shell's display.
				mSearchableTreeDataProvider.showTreeSearchComposite();
			}
		});
	}

}
