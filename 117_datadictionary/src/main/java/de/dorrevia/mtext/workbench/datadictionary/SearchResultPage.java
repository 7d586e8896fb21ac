package de.dorrevia.mtext.workbench.datadictionary;

import de.dorrevia.mtext.workbench.common.views.AbstractSelectionProvider;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableOccurrence;
import de.dorrevia.mtext.workbench.datadictionary.searchresult.FlatResultViewer;
import de.dorrevia.mtext.workbench.datadictionary.searchresult.TreeResultViewer;
import de.dorrevia.mtext.workbench.datadictionary.searchresult.VariableSearchResult;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.internal.ui.CopyToClipboardAction;
import org.eclipse.search.ui.IContextMenuConstants;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.search2.internal.ui.SearchView;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;

/**
 * Implementation of a page shown within the mText search view.
 */
public class SearchResultPage extends Page implements ISearchResultPage, ISearchResultListener
{
	/**
	 * Key under which saveState stores this page's layout choice and restoreState reads it back.
	 */
	private static final String MEMENTO_KEY_TREE_LAYOUT = "searchResultPage.treeLayout";

	// Layout indicator of this page; may be changed by the last opened page
	private static boolean TREE_LAYOUT = false;

	// Id of this page
	private String mId = SearchResultPage.class.getName();
	// Result of the variable search
	private VariableSearchResult mInput;
	// Returned Composite containing all relevant controls, e.g. viewers and buttons
	private Composite mViewerContainer;
	// The currently active viewer, either a tree or table viewer
	private StructuredViewer mActiveViewer;
	// Search view part containing this page
	private ISearchResultViewPart mViewPart;
	// Indicator whether the current layout is a tree layout (true) or flat layout (false)
	private boolean mTreeLayout;

	// Switch to flat layout
	private Action fFlatAction;
	// Switch to tree layout
	private Action fHierarchicalAction;
	// Default handling of double clicks
	private Action doubleClickAction;
	// Copy selection to clipboard
	private CopyToClipboardAction mCopyToClipboardAction;

	// Our selection provider which provides the content of the currently active viewer
	private SelectionProviderAdapter fViewerAdapter;

	// Popup menu
	private MenuManager mPopupMenu;


	/**
	 * Creates a new page for displaying the result of a variable search.
	 */
	public SearchResultPage()
	{
		// The actions are built here because init adds the layout actions to the view menu and
		// createControl hands the copy action to the first viewer, and both run after
		// construction.
		createLayoutActions();
	}

	@Override public void init(IPageSite pageSite)
	{
		super.init(pageSite);
		// The layout actions are appended to the view menu's "group.viewerSetup" group, so that
		// group must already exist in the menu manager.
		IMenuManager menuManager = pageSite.getActionBars().getMenuManager();
		addLayoutActions(menuManager);
	}

	@Override public void createControl(Composite parent)
	{
		// FillLayout lets the single active viewer take the whole container; each viewer is
		// created as a child of it and replaced when the layout changes.
		mViewerContainer = new Composite(parent, SWT.NONE);
		mViewerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
		mViewerContainer.setSize(100, 100);
		mViewerContainer.setLayout(new FillLayout());

		IToolBarManager tbm = getSite().getActionBars().getToolBarManager();
		// Clears whatever the toolbar holds and recreates the search view's standard groups before
		// this page adds its own entries.
		tbm.removeAll();
		SearchView.createToolBarGroups(tbm);
		fillToolbar(tbm);
		tbm.update(false);

		mPopupMenu = new MenuManager("#PopUp");
		// The menu is emptied each time it is shown, so the listener must recreate the groups
		// before items are appended to them.
		mPopupMenu.setRemoveAllWhenShown(true);
		mPopupMenu.setParent(getSite().getActionBars().getMenuManager());
		mPopupMenu.addMenuListener(new IMenuListener()
		{
			@Override public void menuAboutToShow(IMenuManager mgr)
			{
				SearchView.createContextMenuGroups(mgr);
				fillContextMenu(mgr);
				// mViewPart must be set through setViewPart before createControl, because it is
				// also used for the context menu registration below.
				mViewPart.fillContextMenu(mgr);
			}
		});

		// The adapter forwards to whichever viewer is active at call time, so the site needs it
		// registered only once even though viewers are replaced.
		fViewerAdapter = new SelectionProviderAdapter();
		getSite().setSelectionProvider(fViewerAdapter);

		getSite().registerContextMenu(mViewPart.getViewSite().getId(), mPopupMenu, fViewerAdapter);

		// The initial layout comes from mTreeLayout, which restoreState may have set before the
		// control exists.
		setActiveViewer(mTreeLayout ? createTreeViewer() : createTableViewer());
		fFlatAction.setChecked(!mTreeLayout);
		fHierarchicalAction.setChecked(mTreeLayout);

		// The listener sits on the viewer itself, so it has to be hooked again after every viewer
		// replacement.
		hookDoubleClickAction();
	}

	/**
	 * Set the active viewer.
	 *
	 * @param viewer The viewer to be made active and visible.
	 */
	private void setActiveViewer(StructuredViewer viewer)
	{
		mActiveViewer = viewer;

		// The copy action and the context menu follow the active viewer; a new viewer must go
		// through here or copy would still target the disposed one and the new control would have
		// no menu.
		mCopyToClipboardAction.setViewer(viewer);

		Menu menu = mPopupMenu.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}

	/**
	 * This template method allows subclasses to provide a new table viewer to be displayed by this view.
	 *
	 * @return Returns the created table viewer
	 */
	StructuredViewer createTableViewer()
	{
		FlatResultViewer result = new FlatResultViewer(mViewerContainer);

		return result;
	}

	/**
	 * This template method allows subclasses to provide a new tree viewer to be displayed by this view.
	 *
	 * @return Returns the created tree viewer.
	 */
	StructuredViewer createTreeViewer()
	{
		TreeResultViewer result = new TreeResultViewer(mViewerContainer);

		return result;
	}

	/**
	 * Dispose the active viewer.
	 */
	private void disposeActiveViewer()
	{
		if (mActiveViewer != null)
		{
			// The input is detached before the control is disposed; clearing the field makes a
			// second call do nothing.
			mActiveViewer.setInput(null);
			mActiveViewer.getControl().dispose();
			mActiveViewer = null;
		}
	}

	/**
	 * Add layout specific actions to the specified menu manager.
	 *
	 * @param menuManager The menu manager to be extended.
	 */
	private void addLayoutActions(IMenuManager menuManager)
	{
		if (fFlatAction != null)
			menuManager.appendToGroup("group.viewerSetup", fFlatAction);
		if (fHierarchicalAction != null)
			menuManager.appendToGroup("group.viewerSetup", fHierarchicalAction);
	}




	public IViewSite getViewSite()
	{
		return getViewPart().getViewSite();
	}

	public Control getControl()
	{
		return mViewerContainer;
	}

	public void setFocus()
	{
		// Only valid after createControl; before that the container is null.
		getControl().setFocus();
	}

	public String getID()
	{
		return mId;
	}

	public String getLabel()
	{
		Localizator loc = DataDictionary.getDefault().getLocalizator();
		// Needs an input; mInput stays null until setInput has been called.
		return loc
				.formatString("VARIABLE_SEARCH", new Object[] { mInput.getSearchVariables(), mInput.getResultCount() });
	}

	public Object getUIState()
	{
		return null;
	}

	public void restoreState(IMemento memento)
	{
		// A memento without the key leaves the current layout; with no memento at all, the layout
		// last chosen on any page (the static flag) is used.
		if (memento != null)
		{
			Boolean treeLayout = memento.getBoolean(MEMENTO_KEY_TREE_LAYOUT);
			if (treeLayout != null)
				setTreeLayout(treeLayout);
		} else
			setTreeLayout(TREE_LAYOUT);
	}

	public void saveState(IMemento memento)
	{
		memento.putBoolean(MEMENTO_KEY_TREE_LAYOUT, isTreeLayout());
	}

	public void setID(String id)
	{
		mId = id;
	}

	/**
	 * search must be a VariableSearchResult or null; any other type fails the cast before the
	 * viewer is touched. The listener moves from the old result to the new one so only the current
	 * input updates the label.
	 */
	public void setInput(ISearchResult search, Object uiState)
	{
		if (mInput != null)
			mInput.removeListener(this);

		mInput = (VariableSearchResult) search; // We know the type
		mActiveViewer.setInput(search);

		if (mInput != null)
			mInput.addListener(this);
	}

	@Override public void dispose()
	{
		if (mInput != null)
			mInput.removeListener(this);
		super.dispose();
	}

	public void searchResultChanged(SearchResultEvent e)
	{
		// The label update is posted to the UI thread, so this listener may be called from any
		// thread.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				getViewPart().updateLabel();
			}
		});
	}



	/**
	 * Set the search view part containing this page.
	 *
	 * @param part The view part to set.
	 */
	public void setViewPart(ISearchResultViewPart part)
	{
		mViewPart = part;
	}

	/**
	 * Get the search view part of this page.
	 *
	 * @return Returns the view part for this page.
	 */
	public ISearchResultViewPart getViewPart()
	{
		return mViewPart;
	}

	/**
	 * Create the layout actions.
	 */
	private void createLayoutActions()
	{
		Localizator localizator = DataDictionary.getDefault().getLocalizator();

		// Create action switching to the flat search result layout.
		fFlatAction = new Action("", IAction.AS_RADIO_BUTTON)
		{
			@Override
			public void run()
			{
				// This will cause the switch to the flat layout if we are the currently active selection
				setTreeLayout(false);
			}
		};
		localizator.setupAction("FLAT_SEARCH_RESULTS", fFlatAction);

		// Create action switching to the tree search result layout
		fHierarchicalAction = new Action("", IAction.AS_RADIO_BUTTON)
		{
			@Override
			public void run()
			{
				// This will cause the switch to the tree layout if we are the currently active selection
				SearchResultPage.this.setTreeLayout(true);
			}
		};
		localizator.setupAction("HIERARCHICAL_SEARCH_RESULTS", fHierarchicalAction);

		// Double click handling
		doubleClickAction = new Action()
		{
			@Override
			public void run()
			{
				// Occurrences open an editor; any other node is expanded or collapsed one level in
				// the tree layout, and in the flat layout nothing happens.
				ISelection selection = mActiveViewer.getSelection();
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof VariableOccurrence)
					showOccurrence((VariableOccurrence) obj);
				else
				{
					if (mActiveViewer instanceof TreeViewer)
					{
						TreeViewer treeViewer = (TreeViewer) mActiveViewer;
						if (treeViewer.getExpandedState(obj))
							treeViewer.collapseToLevel(obj, 1);
						else
							treeViewer.expandToLevel(obj, 1);
					}
				}
			}
		};

		// Copy to clipboard
		mCopyToClipboardAction = new CopyToClipboardAction();
		// Binds the action to the workbench's standard copy command so that command's key binding
		// reaches it.
		mCopyToClipboardAction.setActionDefinitionId("org.eclipse.ui.edit.copy");
	}


	/**
	 * Fill the context menu with the required items.
	 *
	 * @param mgr The menu manager.
	 */
	protected void fillContextMenu(IMenuManager mgr)
	{
		// GROUP_EDIT exists because the menu listener creates the search view's context menu
		// groups before calling this.
		mgr.appendToGroup(IContextMenuConstants.GROUP_EDIT, mCopyToClipboardAction);
	}

	/**
	 * Hook the double click handling.
	 */
	private void hookDoubleClickAction()
	{
		mActiveViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Open an editor for the specified occurrence.
	 *
	 * @param occ The occurrence to show.
	 */
	private void showOccurrence(VariableOccurrence occ)
	{
		try
		{
			IFile file = occ.getFile();
			int pos = occ.getPosition();
			// A temporary text marker carries the character range that IDE.openEditor selects. For
			// position 120 and the name "Customer", the range is 120 to 128. The marker is deleted
			// once opening the editor has finished or failed.
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put(IMarker.CHAR_START, pos);
			map.put(IMarker.CHAR_END, pos + occ.getMTextVariableName().length());
			IMarker marker = file.createMarker(IMarker.TEXT);
			try
			{
				marker.setAttributes(map);
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, marker);
			} finally
			{
				marker.delete();
			}
		} catch (PartInitException e)
		{
			e.printStackTrace();
		} catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check whether the current layout is a tree layout (true) or a flat layout (false).
	 *
	 * @return Returns true if this page uses a tree layout, otherwise false.
	 */
	public boolean isTreeLayout()
	{
		return mTreeLayout;
	}

	/**
	 * Set the new layout type.
	 *
	 * @param value Set the new layout type. True for tree layout, false for flat layout.
	 */
	private void setTreeLayout(boolean value)
	{
		// The static flag is written even when nothing changes, so new pages restored without a
		// memento follow the latest choice. Before the control exists, only the flag changes and
		// createControl builds the matching viewer.
		TREE_LAYOUT = value;
		if (mTreeLayout != value)
		{
			mTreeLayout = value;

			if (mViewerContainer == null)
				return; // The control hasn't been created yet so change of viewer is currently not possible

			// The old control is disposed first so the container holds one child; the new viewer
			// gets the input back and the container is laid out again to size it.
			disposeActiveViewer();

			setActiveViewer(value ? createTreeViewer() : createTableViewer());
			mActiveViewer.setInput(mInput);
			mViewerContainer.layout(true);
			getViewPart().updateLabel();

			// After the control exists, the radio states are synced here on a real change.
			fFlatAction.setChecked(!value);
			fHierarchicalAction.setChecked(value);

			hookDoubleClickAction();
		}
	}

	/**
	 * Fill the toolbar.
	 *
	 * @param tbm Toolbar manager of the search view.
	 */
	protected void fillToolbar(IToolBarManager tbm)
	{
		IActionBars actionBars = getSite().getActionBars();
		// No toolbar items are added; this only registers the copy action as the global Copy
		// handler.
		if (actionBars != null)
		{
			actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), mCopyToClipboardAction);
		}

	}

	/**
	 * Selection provider adapter delegating all selection requests to the currently active viewer.
	 */
	private class SelectionProviderAdapter extends AbstractSelectionProvider implements ISelectionProvider,
			ISelectionChangedListener
	{
		@Override
		public ISelection getSelection()
		{
			return mActiveViewer.getSelection();
		}

		@Override
		public void setSelection(ISelection selection)
		{
			mActiveViewer.setSelection(selection);
		}
	}
}
