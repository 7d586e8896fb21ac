/*
 * Shows attribute dictionaries and attribute definitions as a tree, where the user can add,
 * delete, move and filter them. createPartControl builds the tree viewer with a content provider
 * that uses this view's select method as its text filter. It then creates the actions and wires
 * them into the toolbar and into a context menu that is rebuilt each time it opens. updateUI
 * enables the add actions only when edits are allowed and the first selected object is a
 * dictionary. canDragTo and canMoveDict check moves by drag and drop, and performDrop carries them
 * out by rewriting the parent key property; updateReferences rewrites the same property when a
 * referenced dictionary gets a new key.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.client.impl.activation.MAttrDictionaryImpl;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAddOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.AttrDefsContentProvider;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.AttrDefsLabelProvider;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UserDictionarySorter;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UserObjectSelectionPanel;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.clipboard.MUserObjectDragSourceAdapter;
import de.dorrevia.mtext.workbench.muser.clipboard.MUserObjectDropTargetAdapter;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.PluginTransfer;

/**
 * View that displays the attribute definitions administration part.
 * It is nearly the same as the UsersObjectView, except that it contents handling and operations
 * were adapted.
 */
public class AttributeDefinitionsView extends UserBaseView implements IFilter
{
	/**
	 * Created in makeActions and null before it, so updateUI and the menu and toolbar fillers must
	 * not run earlier; createPartControl keeps that order.
	 */
	private Action mActionAddDict, mActionAddAttrDef, mActionToggleHideDeactivated;

	@Override
	protected void makeActions()
	{
		// The base actions are set up first, and the inherited remove action then gets this view's
		// Delete text, tooltip and icon.
		super.makeActions();
		mActionRemoveItem.setText(Messages.getString("AttributeDefinitionsView.Delete")); //$NON-NLS-1$
		mActionRemoveItem.setToolTipText(Messages.getString("AttributeDefinitionsView.Delete_tool")); //$NON-NLS-1$
		mActionRemoveItem.setImageDescriptor(getImageDescriptor("AttributeDefinitionsView.Delete_img")); //$NON-NLS-1$

		// Adds a new attribute definition below the first selected object; with an empty selection
		// it does nothing.
		mActionAddAttrDef = new Action()
		{
			public void run()
			{
				if (mSelectedUsers.size() > 0)
				{
					MUserObject parent = mSelectedUsers.get(0);
					// The second argument is passed as true to doAction, as for the dictionary
					// action below.
					doAction(new MUserAddOperation(parent, ObjectType.ATTRIBUTE_DEF), true);
				}
			}
		};
		mActionAddAttrDef.setText(Messages.getString("AttributeDefinitionsView.add_attr")); //$NON-NLS-1$
		mActionAddAttrDef.setToolTipText(Messages.getString("AttributeDefinitionsView.add_attr_tool")); //$NON-NLS-1$
		mActionAddAttrDef.setImageDescriptor(getImageDescriptor("AttributeDefinitionsView.add_attr_img")); //$NON-NLS-1$
		mActionAddAttrDef.setEnabled(true);

		// Same pattern as the attribute action, but the new object is a dictionary nested in the
		// first selected one.
		mActionAddDict = new Action()
		{
			public void run()
			{
				if (mSelectedUsers.size() > 0)
				{
					MUserObject parent = mSelectedUsers.get(0);
					doAction(new MUserAddOperation(parent, ObjectType.ATTR_DICTIONARY), true);
				}
			}
		};
		mActionAddDict.setText(Messages.getString("AttributeDefinitionsView.add_dictionary")); //$NON-NLS-1$
		mActionAddDict.setToolTipText(Messages.getString("AttributeDefinitionsView.add_dictionary_tool")); //$NON-NLS-1$
		mActionAddDict.setImageDescriptor(getImageDescriptor("AttributeDefinitionsView.add_dictionary_img")); //$NON-NLS-1$
		mActionAddDict.setEnabled(true);

		// A check box action. Its checked state is inverted before it reaches the content
		// provider, so checking it passes false to setShowDeactivated.
		mActionToggleHideDeactivated = new Action(null, IAction.AS_CHECK_BOX)
		{
			@Override
			public void run()
			{
				((AttrDefsContentProvider) mViewer.getContentProvider()).setShowDeactivated(
					!mActionToggleHideDeactivated.isChecked());
				// The provider flag alone does not change the tree; the refresh rebuilds the list
				// with the new setting.
				refreshView();
			}
		};
		mActionToggleHideDeactivated.setText(
			Messages.getString("AttributeDefinitionsView.showdeactivated")); //$NON-NLS-1$
		mActionToggleHideDeactivated.setToolTipText(
			Messages.getString("AttributeDefinitionsView.showdeactivated_tooltip")); //$NON-NLS-1$
		mActionToggleHideDeactivated.setImageDescriptor(
			getImageDescriptor("AttributeDefinitionsView.filter_inactive_icon")); //$NON-NLS-1$
		mActionToggleHideDeactivated.setEnabled(true);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		// Multi-selection tree; drag, drop and the add actions all work on the viewer's current
		// selection.
		mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);
		mViewer.setUseHashlookup(true);
		AttrDefsContentProvider provider = new AttrDefsContentProvider(this, true);
		// Registers this view as the filter, so the provider's filtering goes through select and
		// the current search string.
		provider.setFilter(this);
		mViewer.setContentProvider(provider);
		AttrDefsLabelProvider labelProvider = new AttrDefsLabelProvider(this);
		mViewer.setLabelProvider(labelProvider);
		// Sorts by name on column 0 and uses the label provider for the texts it compares.
		UserDictionarySorter sorter = new UserDictionarySorter(TypeViewerSorter.SORT_NAME,
			0, labelProvider);
		mViewer.setSorter(sorter);
		// Dragging offers both local selection and plug-in transfer, but drops are accepted only
		// as a local selection and only as moves.
		mViewer.addDragSupport(DND.DROP_MOVE,
			new Transfer[]
			{LocalSelectionTransfer.getTransfer(), PluginTransfer.getInstance()},
			new MUserObjectDragSourceAdapter(mViewer));
		mViewer.addDropSupport(DND.DROP_MOVE, new Transfer[]
		{LocalSelectionTransfer.getTransfer()}, new MUserObjectDropTargetAdapter(mViewer, this));
		// Level 2 expands the top level and its direct children when the input is set.
		getTreeViewer().setAutoExpandLevel(2);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 4;
		setControl(getTreeViewer().getTree());
		getTree().setLayoutData(gridData);
		createSearchText(parent);

		// The steps below depend on their order: the actions must exist before the action bars and
		// context menu are filled, and the list is loaded last.
		setDefaultSelectionProvider();
		makeActions();
		addListenerToShowProp();
		contributeToActionBars();
		hookContextMenu();
		refreshListInternal(false, false);
	}

	@Override
	protected void refreshViewContents()
	{
		// Each refresh resets the content description to the view title, then reloads the list
		// with the second flag set to true, unlike the initial load.
		StringBuffer s = new StringBuffer(
			Messages.getString("AttributeDefinitionsView.title")); //$NON-NLS-1$
		setContentDescription(s.toString());
		refreshListInternal(false, true);
	}

	@Override
	protected AbstractViewColumns getColumns()
	{
		// this view has no columns
		return null;
	}

	/**
	 * Both add actions share one condition. For example, if an attribute definition is selected
	 * first, the flag is false even when edits are allowed, because new objects can only be placed
	 * in a dictionary.
	 */
	protected void updateUI()
	{
		boolean addEnabled = isModificationAllowed() && mSelectedUsers.size() > 0
			&& mSelectedUsers.get(0) instanceof MUserDictionary;
		mActionAddDict.setEnabled(addEnabled);
		mActionAddAttrDef.setEnabled(addEnabled);
		mActionRemoveItem.setEnabled(canDeleteSelected());
		super.updateUI();
	}

	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection)
	{
		// The base class handles the selection first, so the enablement computed in updateUI
		// reflects the new selection.
		super.selectionChanged(sourcepart, selection);
		updateUI();
	}

	public void refreshView()
	{
		refreshViewContents();
	}

	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		// Binds the workbench's global Refresh command to this view's refresh action.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
	}

	/**
	 * Holds the same actions as the toolbar except expand and collapse all. The additions
	 * separator gives contributed menu entries a place.
	 */
	private void fillContextMenu(IMenuManager manager)
	{
		manager.add(mActionAddDict);
		manager.add(mActionAddAttrDef);
		manager.add(mActionRemoveItem);
		manager.add(new Separator());
		manager.add(mActionRefreshView);
		manager.add(mActionToggleHideDeactivated);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * Make context menu
	 */
	private void hookContextMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Because the menu is emptied before each showing, fillContextMenu runs every time it
		// opens and the entries are never duplicated.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		// Registering with the site lets other contributions add entries to this context menu.
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void fillLocalToolBar(IToolBarManager manager)
	{
		manager.add(mActionAddDict);
		manager.add(mActionAddAttrDef);
		manager.add(mActionRemoveItem);
		manager.add(new Separator());
		manager.add(mActionRefreshView);
		manager.add(mActionToggleHideDeactivated);
		manager.add(new Separator());
		manager.add(mExpandAllAction);
		manager.add(mCollapseAllAction);
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	public String getContributorId()
	{
		// A fixed id string that names the users object view rather than this class.
		return "de.dorrevia.mtext.workbench.muser.UsersObjectView"; //$NON-NLS-1$
	}

	protected void invalidateUsers(Set<MUserObject> users, boolean countChanged)
	{
		// The given set is ignored; the whole list is reloaded and only the count flag is passed
		// on.
		refreshListInternal(countChanged, false);
	}

	@Override
	public void removeFromList(MUserObject user)
	{
		// -1 marks an object that is neither an attribute definition nor a dictionary, and such
		// objects are not removed. An attribute definition is removed from its containing
		// dictionary, and a dictionary is removed from its parent dictionary.
		int dictKey = -1;
		if (user instanceof MUserAttributeDefinition)
		{
			dictKey = ((MUserAttributeDefinition) user).getDictionaryKey();
		}
		else if (user instanceof MUserDictionary)
		{
			dictKey = ((MUserDictionary) user).getParentKey();
		}
		if (dictKey != -1)
		{
			// The operation handler drops the new object from the dictionary found by that key.
			mOperationHandler.removeNewUserObject(user,
				mOperationHandler.getMUserHelper().getAttributeDictionaryByKey(dictKey));
		}
	}

	public void updateReferences(MUserObject userObj, Object newKey)
	{
		super.updateReferences(userObj, newKey);
		// Each pending change whose parent is the re-keyed object is pointed at the new key. For
		// example, if a dictionary with key 5 receives key 42, a dirty definition with dictionary
		// key 5 gets parent key 42.
		for (MUserObject user : mDirtyUserObjects.keySet())
		{
			// Only integer keys can be matched, because the dependent keys compared below are
			// ints.
			if (userObj.getKey() instanceof Integer)
			{
				int depKey;
				if (user instanceof MUserAttributeDefinition)
				{
					depKey = ((MUserAttributeDefinition) user).getDictionaryKey();
				}
				else
					depKey = ((MUserDictionary) user).getParentKey();
				if (depKey == ((Integer) userObj.getKey()).intValue())
					user.getUserProperties().setProperty(null, UserProperty.PARENTKEY, newKey);
			}
		}
	}

	@Override
	void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone)
	{
		// nothing to do here
	}

	/**
	 * Refuses a move that is not allowed or has no effect. A read-only dictionary cannot move, and
	 * moving a dictionary into the parent it already has is refused.
	 */
	private boolean canMoveDict(MUserDictionary parent, MUserDictionary element)
	{
		if (element.isReadOnly()) return false;
		if (element.getParentKey() == ((Integer) parent.getKey()).intValue()) return false;
		// Walks upward from the target through its parent keys until the lookup yields null.
		// Example: dragging E onto its own child C goes from C to E and stops with false. The
		// target itself is not compared; canDragTo already rejects dropping a dictionary onto
		// itself.
		MUserDictionary curr = parent;
		// a dictionary must not be moved below one of its own descendants
		while (curr != null)
		{
			int parentKey = curr.getParentKey();
			curr = getFromHelper(h -> h.getAttributeDictionaryByKey(parentKey), null);
			// The comparison is by identity.
			if (curr == element) return false;
		}
		return true;
	}

	@Override
	public boolean canDragTo(MUserObject target, MUserObject source, int location)
	{
		if (!isModificationAllowed())
			return false;
		switch (location)
		{
			// Dropping onto an item needs a dictionary as the target. The source must be a
			// writable attribute definition or any dictionary other than the root. Moves between
			// dictionaries must also pass canMoveDict.
			case ViewerDropAdapter.LOCATION_ON:
			{
				if (source == target) return false;
				if (!(target instanceof MAttrDictionaryImpl)) return false;
				if (!(source instanceof MUserAttributeDefinition)
					|| ((MUserAttributeDefinition) source).isReadOnly())
				{
					if (!(source instanceof MAttrDictionaryImpl) || ((MAttrDictionaryImpl) source)
						.equals(getFromHelper(h -> h.getAttributeDicitionaryRoot(), null)))
					{
						return false;
					}
				}
				if (source instanceof MUserDictionary && target instanceof MUserDictionary
					&& !canMoveDict((MUserDictionary) target, (MUserDictionary) source))
				{
					return false;
				}
				return true;
			}
			default:
				// Drops before or after an item are left to the base class.
				return super.canDragTo(target, source, location);
		}
	}

	@Override
	public boolean performDrop(IStructuredSelection selection, Object target)
	{
		// Each selected definition or dictionary is moved into the target by setting its parent
		// key. Other objects are skipped, and objects already in that dictionary keep their
		// property untouched. The result is true for any dictionary target, even if nothing
		// changed.
		if (target instanceof MAttrDictionaryImpl)
		{
			Integer key = (Integer) ((MAttrDictionaryImpl) target).getKey();
			for (Iterator iterator = selection.iterator(); iterator.hasNext();)
			{
				Object next = iterator.next();
				int oldKey = 0;
				if (next instanceof MUserAttributeDefinition)
				{
					oldKey = ((MUserAttributeDefinition) next).getDictionaryKey();
				}
				else if (next instanceof MAttrDictionaryImpl)
				{
					oldKey = ((MAttrDictionaryImpl) next).getParentKey();
				}
				else
					continue;
				if (oldKey != key.intValue())
				{
					((MUserObject) next).getUserProperties().setProperty(next,
						UserProperty.PARENTKEY, key);
				}
			}
			return true;
		}
		return super.performDrop(selection, target);
	}

	public boolean select(Object toTest)
	{
		// Callers must pass a String, since the object is cast directly; it is matched against the
		// current search text.
		return UserObjectSelectionPanel.matchingStringValues((String) toTest, mSearchStr);
	}
}
