package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IActionBars2;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Swaps per-page menu, toolbar and status line contributions when the active page changes. It also
 * binds global action handlers from the page or the delegates.
 */
public abstract class AbstractMultipageEditorContributor extends MultiPageEditorActionBarContributor {

	/**
	 * Keyed by editor class, and findContributor also matches superclasses of the page's class.
	 */
	private final HashMap<Class, SinglePageActionBarContributor> mContributorRegistry = new HashMap<Class, SinglePageActionBarContributor>();

	/**
	 * The current active editor part.
	 */
	protected IEditorPart mActiveEditorPart;

	/**
	 * List of retarget actions.
	 */
	protected List<RetargetAction> mRetargetActions = new ArrayList<RetargetAction>();

	/**
	 * Set of action keys that are associated with this editor (and hence shouldn't be enabled when the editor loses
	 * focus.
	 */
	protected Set<String> mActionKeys = new HashSet<String>();

	/**
	 * Central registry of View-scoped actions.
	 */
	protected ActionRegistry mRegistry = new ActionRegistry();

	/**
	 * Flag that indicates if the toolbar is in need of an update.
	 */
	private boolean mToolbarDirty;

	/**
	 * Delegates are called in the order they were added, and they must be added before init or
	 * their actions are never built.
	 */
	private final ArrayList<AbstractMultipageEditorContributorDelegate> mDelegates = new ArrayList<AbstractMultipageEditorContributorDelegate>();

	/**
	 * Adds the given actionKey to this plug-in's global key action bar.
	 * 
	 * @param key
	 *            the Action key
	 */
	public void addActionKey(String key) {
		mActionKeys.add(key);
	}

	/**
	 * Adds the given action to this editor's interest list and as a part listener to the current Page.
	 * 
	 * @param action
	 *            the retarget action
	 */
	public void addRetargetAction(RetargetAction action) {
		// Registered for lookup, kept so dispose can remove the part listener, and bound as a
		// global key.
		addAction(action);
		mRetargetActions.add(action);
		getPage().addPartListener(action);
		addActionKey(action.getId());
	}

	/**
	 * Text and visual editors supply their own actions. Only other editors go to the delegates,
	 * and the first non-null result wins.
	 */
	protected IAction getAction(IEditorPart editor, String actionID) {
		if (editor instanceof ITextEditor)
			return ((ITextEditor) editor).getAction(actionID);
		if (editor instanceof IVisualEditorPart)
			return ((IVisualEditorPart) editor).getAction(actionID);
		
		for (AbstractMultipageEditorContributorDelegate delegate: mDelegates) {
			IAction result = delegate.getAction(editor, actionID);
			if (result != null) {
				return result;
			}
		}
		
		return null;
	}

	protected ActionRegistry getActionRegistry() {
		return mRegistry;
	}

	protected void addAction(IAction action) {
		getActionRegistry().registerAction(action);
	}

	public IAction getAction(String id) {
		IAction result = null;

		IEditorPart active = getActiveEditorPart();
		if (active != null) {
			// The active editor's own registry takes precedence over this contributor's registry.
			ActionRegistry registry = active.getAdapter(ActionRegistry.class);
			if (registry != null) {
				result = registry.getAction(id);
			}
		}

		if (result == null) {
			result = getActionRegistry().getAction(id);
		}

		return result;
	}

	public IEditorPart getActiveEditorPart() {
		return mActiveEditorPart;
	}

	/**
	 * Disposes this contributor and its contributions. The menu and toolbar contributions are removed.
	 */
	public void dispose() {
		IActionBars actionBars = getActionBars();
		if (actionBars != null) {
			// Global handlers are cleared while mActionKeys still holds the keys.
			deactivateEditorActions(actionBars);
			actionBars.clearGlobalActionHandlers();
			actionBars.getMenuManager().update();
		}

		for (RetargetAction action : mRetargetActions) {
			getPage().removePartListener(action);
		}

		// Must run before the contributors are disposed, because removing the current page's
		// contributions looks them up.
		setActiveEditor(null);
		setActivePage(null);

		disposeActionBarContributors();

		// After this, mActionKeys and mRetargetActions are null, so no action methods may be
		// called on a disposed contributor.
		mActiveEditorPart = null;
		mActionKeys = null;
		mRetargetActions = null;

		mRegistry.dispose();
		mRegistry = null;

		super.dispose();
	}

	/**
	 * @see org.eclipse.ui.part.MultiPageEditorActionBarContributor#contributeToMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void contributeToMenu(IMenuManager menuManager) {
		super.contributeToMenu(menuManager);

		for (AbstractMultipageEditorContributorDelegate delegate : mDelegates) {
			delegate.contributeToMenu(menuManager);
		}

		// HashMap order, so the order of contributions between different editor classes is
		// unspecified.
		for (Class clazz : mContributorRegistry.keySet()) {
			SinglePageActionBarContributor contributor = mContributorRegistry.get(clazz);
			contributor.makeInitialMenuContribution(this, menuManager);
		}
	}

	/**
	 * Adds actions to the global toolbar and sets them enabled based on their status.
	 */
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);

		for (Class clazz : mContributorRegistry.keySet()) {
			SinglePageActionBarContributor contributor = mContributorRegistry.get(clazz);
			contributor.makeInitialToolbarContribution(this, toolBarManager);
		}
	}

	/**
	 * @see org.eclipse.ui.part.MultiPageEditorActionBarContributor#contributeToStatusLine(org.eclipse.jface.action.IStatusLineManager)
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		super.contributeToStatusLine(statusLineManager);

		for (Class clazz : mContributorRegistry.keySet()) {
			SinglePageActionBarContributor contributor = mContributorRegistry.get(clazz);
			contributor.makeInitialStatusLineContribution(this, statusLineManager);
		}
	}

	/**
	 * Registers an action bar contributor for a specific editor class.
	 */
	public void registerActionBarContributor(Class editorClass, SinglePageActionBarContributor contributor) {
		mContributorRegistry.put(editorClass, contributor);
	}

	private void disposeActionBarContributors() {
		for (SinglePageActionBarContributor contributor : mContributorRegistry.values()) {
			if (contributor instanceof IEditorActionBarContributor) {
				((IEditorActionBarContributor) contributor).dispose();
			} else if (contributor instanceof IDisposable) {
				((IDisposable) contributor).dispose();
			}
		}

		mContributorRegistry.clear();
	}

	/**
	 * @see org.eclipse.ui.part.MultiPageEditorActionBarContributor#init(org.eclipse.ui.IActionBars)
	 */
	public void init(IActionBars bars) {
		// The registry must be filled and the delegate actions built before super.init, which
		// makes the initial menu, toolbar and status line contributions. Contributors build their
		// own actions only after that.
		CommonPlugin.getInstance().createSinglePageActionBarContributors(this);

		buildActions();

		super.init(bars);

		for (Class clazz : mContributorRegistry.keySet()) {
			SinglePageActionBarContributor contributor = mContributorRegistry.get(clazz);
			contributor.buildActions(this);
		}
	}

	private SinglePageActionBarContributor findContributor(Class clazz) {
		SinglePageActionBarContributor result = mContributorRegistry.get(clazz);
		// Walks up the superclass chain, so a subclass uses its nearest registered ancestor's
		// contributor. Interfaces are not searched.
		while (result == null && clazz != null) {
			clazz = clazz.getSuperclass();
			result = mContributorRegistry.get(clazz);
		}
		return result;
	}

	/**
	 * Makes the specified part the active editor for this contributor. In response, toolbar buttons and menu entries
	 * are replaced by this part's specific buttons and entries.
	 */
	public void setActivePage(IEditorPart part) {
		for (AbstractMultipageEditorContributorDelegate delegate : mDelegates) {
			delegate.setActivePage(part);
		}
		
		// Reactivating the same page only reactivates its contributor and refocuses it, without
		// rebuilding contributions.
		if (mActiveEditorPart == part) {
			if (part == null) {
				return;
			}

			SinglePageActionBarContributor contributor = findContributor(part.getClass());
			if (contributor != null) {
				contributor.activate(part);
			}

			if (part instanceof IAbstractDocumentEditor) {
				// force the editor to activate itself
				((IAbstractDocumentEditor) part).forceFocus();
			}

			return;
		}

		IActionBars actionBars = getActionBars();
		IMenuManager menuManager = actionBars.getMenuManager();
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		IStatusLineManager statusLineManager = actionBars.getStatusLineManager();

		// The old page's contributions are removed and its contributor deactivated before the new
		// page's are added.
		if (mActiveEditorPart != null) {
			SinglePageActionBarContributor contributor = findContributor(mActiveEditorPart.getClass());
			if (contributor != null) {
				contributor.removeMenuContribution(this, menuManager);
				contributor.removeToolbarContribution(this, toolBarManager);
				contributor.removeStatusLineContribution(this, statusLineManager);
				contributor.deactivate(mActiveEditorPart);
			}
		}

		mActiveEditorPart = part;

		if (mActiveEditorPart != null) {
			SinglePageActionBarContributor contributor = findContributor(mActiveEditorPart.getClass());
			if (contributor != null) {
				contributor.makeMenuContribution(this, menuManager);
				contributor.makeToolbarContribution(this, toolBarManager);
				contributor.makeStatusLineContribution(this, statusLineManager);
				contributor.activate(part);
			}
		}

		toolBarManager.update(true);

		// Menus are updated only while the page has an active part.
		if (getPage().getActivePart() != null) {
			menuManager.updateAll(true);
		}

		// Set by setActiveEditor, so the cool bar is marked dirty once, on the first non-null page
		// after an editor switch.
		if (mToolbarDirty && part != null) {
			mToolbarDirty = false;
			if (actionBars instanceof IActionBars2) {
				ICoolBarManager coolBar = ((IActionBars2) actionBars).getCoolBarManager();
				coolBar.markDirty();
			}
		}

		// Runs for a null part too, and each key then gets whatever the delegates return for a
		// null editor.
		activateEditorActions(part, actionBars);
	}

	/**
	 * Plug up the actions.
	 * 
	 * @param editor
	 *            IEditorPart
	 * @param actionBars
	 *            IActionBars
	 */
	protected void activateEditorActions(IEditorPart editor, IActionBars actionBars) {
		// Every key is rebound, and a null handler disables that global action for this editor.
		for (String actionKey : mActionKeys) {
			actionBars.setGlobalActionHandler(actionKey, getAction(editor, actionKey));
		}
		actionBars.updateActionBars();
	}

	/**
	 * Clear the actions.
	 * 
	 * @param actionBars
	 *            IActionBars
	 */
	protected void deactivateEditorActions(IActionBars actionBars) {
		for (String actionKey : mActionKeys) {
			actionBars.setGlobalActionHandler(actionKey, null);
		}
		actionBars.updateActionBars();
	}

	/**
	 * Creates actions for the menubar, toolbar and other controls by delegating to the registered contributor
	 * delegates.
	 */
	protected void buildActions() {
		for (AbstractMultipageEditorContributorDelegate delegate : mDelegates) {
			delegate.buildActions(this);
		}
	}

	/**
	 * Sets the active editor for this contributor. In response, toolbar buttons and menu entries are replaced by this
	 * part's specific buttons and entries.
	 */
	public void setActiveEditor(IEditorPart part) {
		for (AbstractMultipageEditorContributorDelegate delegate : mDelegates) {
			delegate.setActiveEditor(part);
		}
		
		// Designer editors get a reference back to this contributor.
		if (part instanceof MTextDesignerEditor) {
			((MTextDesignerEditor) part).setActionContributor(this);
		}
		
		// The cool bar refresh is deferred to the next setActivePage with a non-null part.
		mToolbarDirty = true;
		super.setActiveEditor(part);
	}
	
	/**
	 * Add a class that has to be called when specific methods are called.
	 */
	public void addContributorDelegate(AbstractMultipageEditorContributorDelegate delegate) {
		mDelegates.add(delegate);
	}
	
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public Iterable<AbstractMultipageEditorContributorDelegate> getDelegates() {
		return mDelegates;
	}
}
