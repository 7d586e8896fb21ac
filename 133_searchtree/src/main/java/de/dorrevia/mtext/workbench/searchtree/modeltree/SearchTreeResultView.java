/*
 * Eclipse view that hosts a search tree result panel built on the workbench resource provider, and
 * offers a refresh action both in its toolbar and as the global Refresh handler. createPartControl
 * builds the panel before the actions because the refresh action and setFocus both delegate to
 * that panel.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class SearchTreeResultView extends ViewPart
{
	private SearchTreeResultPanel	mSearchTreeResultPanel;

	private RefreshAction			mRefreshAction;

	public SearchTreeResultView()
	{
	}

	public void createPartControl(Composite parent)
	{
		IResourceProvider provider = getResourceProvider();
		mSearchTreeResultPanel = new SearchTreeResultPanel(parent, SWT.NONE, provider);
		makeActions();
		contributeToActionBars();
	}

	private IResourceProvider getResourceProvider()
	{
		return CommonPlugin.getWorkbenchResourceProvider();
	}

	public void setFocus()
	{
		mSearchTreeResultPanel.setFocus();
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		// Registering under the global refresh id lets the workbench's standard Refresh command
		// run this same action while the view is active, and updateActionBars makes the new
		// handler take effect.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mRefreshAction);
		bars.updateActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(mRefreshAction);
	}

	private void makeActions()
	{
		mRefreshAction = new RefreshAction()
		{
			public void run()
			{
				refresh();
			}
		};
	}

	private void refresh()
	{
		mSearchTreeResultPanel.refresh();
	}

}
