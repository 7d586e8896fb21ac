package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Action that shows the tree search composite of a searchable tree data provider.
 */
public class ShowDataTreeSearchAction extends Action {

	private static final String SEARCH_ACTION_ID = "search"; //$NON-NLS-1$
	private static final String SEARCH_TEXT_MSG_KEY = "DataView.SearchAction.Text"; //$NON-NLS-1$
	
	private ActionHandler mHandler;
	/**
	 * Must be set through setTree before run, which reads the shell from it.
	 */
	private TreeViewer mDataTree;
	private ISearchableTreeDataProvider mSearchableTreeDataProvider;
	
	
	/*
	 * Creates the action for the given provider, bound to the given action definition id.
	 */
	public ShowDataTreeSearchAction(ISearchableTreeDataProvider searchableTreeDataProvider, String dataTreeSearchActionId) {
		// The action definition id links the action to a command, so key bindings for that id can
		// trigger it.
		setActionDefinitionId(dataTreeSearchActionId);
		setText(Messages.getString(SEARCH_TEXT_MSG_KEY));
		setId(SEARCH_ACTION_ID);
		setImageDescriptor(CommonPlugin.getImageDescriptor("icons/search.gif")); //$NON-NLS-1$
		mSearchableTreeDataProvider = searchableTreeDataProvider;
	}
	
	
	/**
	 * Shows the tree search composite while displaying a busy indicator.
	 */
	@Override
	public void run() {
		final Shell shell = mDataTree.getTree().getShell();
		// showWhile runs the runnable synchronously on the calling thread and shows the busy
		// cursor on the display until it returns.
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			@Override
			public void run() {
				mSearchableTreeDataProvider.showTreeSearchComposite ();
			}
		});

	}
	
	
	/**
	 * Sets the data tree viewer whose display is used for the busy indicator.
	 * @param dataTree data tree viewer to be set.
	 */
	public void setTree(TreeViewer dataTree) {

		mDataTree = dataTree;
	}
	

	/**
	 * Returns the handler wrapping this action, creating it on first use.
	 * @return handler of this action.
	 */
	public ActionHandler getActionHandler() {
		// Created on first use and reused, so repeated calls return the same handler.
		if (mHandler == null) {
			mHandler = new ActionHandler(this);
		}
		return mHandler;
	}
}
