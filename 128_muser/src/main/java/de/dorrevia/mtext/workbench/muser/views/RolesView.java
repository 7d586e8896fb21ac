/*
 * Tree view of role dictionaries and roles. It builds a multi-select TreeViewer whose roles
 * content provider uses this view's select() to match entries against the search text. The view
 * also supports move-only drag and drop. Toolbar and context menu actions add a dictionary or role
 * under the selected dictionary, delete, refresh, and toggle deactivated entries, and updateUI
 * recalculates their enabled state on each selection change. A drop onto a dictionary re-parents
 * roles and dictionaries by setting their PARENTKEY property. canDragTo and canMoveDict reject
 * read-only sources, the root dictionary, and moves into a dictionary's own subtree.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.client.impl.activation.MRoleDictionaryImpl;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAddOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesLabelProvider;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesViewContentProvider;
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

public class RolesView extends UserBaseView implements IFilter{
  /**
   * Check-box action where checked means hide: the provider is told to show deactivated entries
   * only while it is unchecked.
   */
  private Action mActionToggleHideDeactivated;
  private Action mActionAddDict;
  private Action mActionAddRole;
  /**
   * The constructor.
   */
  public RolesView() {
    super();
  }
  
  protected void makeActions()
  {
    super.makeActions();
    
    mActionRemoveItem.setText(Messages.getString("RolesView.Delete"));              //$NON-NLS-1$
    mActionRemoveItem.setToolTipText(Messages.getString("RolesView.Delete_tool"));    //$NON-NLS-1$
    mActionRemoveItem.setImageDescriptor(getImageDescriptor("RolesView.Delete_img")); //$NON-NLS-1$
    mActionRemoveItem.setEnabled(true);

    mActionAddRole = new Action() {
      public void run() {
        // Only the first selected object becomes the parent, and an empty selection does nothing.
        // updateUI enables this action only when that first object is a dictionary and
        // modification is allowed.
        if(mSelectedUsers.size() > 0) {
          MUserObject parent = mSelectedUsers.get(0);
          doAction(new MUserAddOperation(parent, ObjectType.ROLE), true);
        }
      }
    };
    mActionAddRole.setText(Messages.getString("RolesView.add_role"));                //$NON-NLS-1$
    mActionAddRole.setToolTipText(Messages.getString("RolesView.add_role_tool"));      //$NON-NLS-1$
    mActionAddRole.setImageDescriptor(getImageDescriptor("RolesView.add_role_img"));   //$NON-NLS-1$
    // This enabled state is only the starting value; updateUI recalculates it whenever the
    // selection changes.
    mActionAddRole.setEnabled(true);
    
    mActionAddDict = new Action() {
      public void run() {
        if(mSelectedUsers.size() > 0) {
          MUserObject parent = mSelectedUsers.get(0);
          doAction(new MUserAddOperation(parent, ObjectType.ROLE_DICTIONARY), true);
        }
      }
    };
    mActionAddDict.setText(Messages.getString("RolesView.add_dictionary"));            //$NON-NLS-1$
    mActionAddDict.setToolTipText(Messages.getString("RolesView.add_dictionary_tool"));  //$NON-NLS-1$
    mActionAddDict.setImageDescriptor(getImageDescriptor("RolesView.add_dictionary_img")); //$NON-NLS-1$
    mActionAddDict.setEnabled(true);
    
    // Remove enable action will be set or reset in updateUI()
    mActionToggleHideDeactivated = new Action(null, IAction.AS_CHECK_BOX) { 
      // The check state has already flipped when run is called, so the negated value is passed,
      // and the whole view is reloaded.
      public void run() {
        ((RolesViewContentProvider) mViewer.getContentProvider()).
      setShowDeactivated(!mActionToggleHideDeactivated.isChecked());
        refreshView();
      }
    };
    mActionToggleHideDeactivated.setText(Messages.getString("RolesView.showdeactivated"));                         //$NON-NLS-1$
    mActionToggleHideDeactivated.setToolTipText(Messages.getString("RolesView.showdeactivated_tooltip"));            //$NON-NLS-1$
    mActionToggleHideDeactivated.setImageDescriptor(getImageDescriptor("RolesView.filter_inactive_icon"));            //$NON-NLS-1$
    mActionToggleHideDeactivated.setEnabled(true);
  }

  /**
   * This is a callback that will allow us
   * to create the viewer and initialize it.
   */
  public void createPartControl(Composite parent) {
    super.createPartControl(parent);

    // The viewer is created here, after the superclass part. SWT.MULTI lets several objects be
    // selected for deleting or dragging.
    mViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    GridLayout layout = new GridLayout(2, false);
    parent.setLayout(layout);

    // Hash lookup maps elements to tree items by equals and hashCode, so model objects need
    // consistent implementations of both.
    mViewer.setUseHashlookup(true);

    // The view is passed to the provider and also set as its filter, so select() below decides
    // which entries match the search string.
    RolesViewContentProvider provider = new RolesViewContentProvider(this, true, true, this);
    provider.setFilter(this);
    mViewer.setContentProvider(provider);
    RolesLabelProvider labelProvider = new RolesLabelProvider(this);
    mViewer.setLabelProvider(labelProvider);
    final UserDictionarySorter sorter = new UserDictionarySorter(TypeViewerSorter.SORT_NAME, 0, labelProvider);
    // Only moves are allowed. Drags export both local selection and plugin transfer, but drops
    // accept only local selection, so drops come from within the same workbench.
    int ops = DND.DROP_MOVE;
    mViewer.addDragSupport(ops, new Transfer[] { LocalSelectionTransfer.getTransfer(), PluginTransfer.getInstance() }, new MUserObjectDragSourceAdapter(mViewer));
    mViewer.addDropSupport(ops, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new MUserObjectDropTargetAdapter(mViewer, this));
    mViewer.setSorter(sorter);
    // The first two tree levels are shown expanded when input is set.
    getTreeViewer().setAutoExpandLevel(2);
    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalSpan = 4;
    setControl(getTreeViewer().getTree());
    getTree().setLayoutData(gridData);
    createSearchText(parent);
    setDefaultSelectionProvider();

    // Actions must exist before the toolbar and context menu add them. The list is loaded last,
    // after every handler is in place.
    makeActions();
    contributeToActionBars();
    hookContextMenu();
    addListenerToShowProp();

    refreshListInternal(false, false);
  }

  protected void refreshViewContents() {
    // Resets the description to the localized title, then reloads with the second flag set to
    // true, unlike the initial load in createPartControl.
    StringBuffer s = new StringBuffer(Messages.getString("RolesView.title"));         //$NON-NLS-1$
    setContentDescription(s.toString());
    refreshListInternal(false, true);
  }

  protected AbstractViewColumns getColumns() {
    return null;
  }

  protected void updateUI() {
    // Both add actions need modification rights and a dictionary as the first selected object.
    // Delete follows canDeleteSelected, and the superclass update runs last.
    boolean addEnabled = isModificationAllowed() && mSelectedUsers.size() > 0 
      && mSelectedUsers.get(0) instanceof MUserDictionary;
    mActionAddDict.setEnabled(addEnabled);
    mActionAddRole.setEnabled(addEnabled);
    mActionRemoveItem.setEnabled(canDeleteSelected());
    super.updateUI();
  }

  public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
    super.selectionChanged(sourcepart, selection);
    // updateUI runs after the superclass has handled the new selection.
    updateUI();
  }

  public void refreshView() {
    refreshViewContents();
  }

  private void contributeToActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    fillLocalToolBar(bars.getToolBarManager());
    // The workbench's global Refresh command is routed to this view's refresh action.
    bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
  }

  /**
   * The context menu holds the same actions as the toolbar, except expand and collapse.
   */
  private void fillContextMenu(IMenuManager manager) {
    manager.add(mActionAddDict);
    manager.add(mActionAddRole);
    manager.add(mActionRemoveItem);
    manager.add(new Separator());
    manager.add(mActionRefreshView);
    manager.add(mActionToggleHideDeactivated);
    // Other plug-ins can contribute their actions here
    manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
  }

  private void hookContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");   //$NON-NLS-1$
    // The menu is emptied before each display and rebuilt by fillContextMenu in menuAboutToShow,
    // so it reflects the current actions.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    Menu menu = menuMgr.createContextMenu(mViewer.getControl());
    mViewer.getControl().setMenu(menu);
    // Registering the menu with the site lets other plug-ins contribute to it at the MB_ADDITIONS
    // separator.
    getSite().registerContextMenu(menuMgr, mViewer);
  }

  private void fillLocalToolBar(IToolBarManager manager) {
    manager.add(mActionAddDict);
    manager.add(mActionAddRole);
    manager.add(mActionRemoveItem);
    manager.add(new Separator());
    manager.add(mActionRefreshView);
    manager.add(mActionToggleHideDeactivated);
    manager.add(new Separator());
    manager.add(mExpandAllAction);
    manager.add(mCollapseAllAction);
    manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
  }

  public String getContributorId() {
    return "de.dorrevia.mtext.workbench.muser.UsersObjectView";
  }

  /**
   * The given set is ignored, and the whole list is reloaded.
   */
  protected void invalidateUsers(Set<MUserObject> list, boolean calledRecursively) {
    refreshListInternal(calledRecursively, false);
  }

  public void removeFromList(MUserObject selectedUser) {
    // The containing dictionary key comes from a role's dictionary key or a dictionary's parent
    // key. Any other type leaves it at -1, and nothing is removed.
    int dictKey = -1;
    if(selectedUser instanceof MUserRole)
      dictKey = ((MUserRole) selectedUser).getDictionaryKey();
    else if(selectedUser instanceof MUserDictionary)
      dictKey = ((MUserDictionary) selectedUser).getParentKey();
    if(dictKey != -1)
    {
      final int finalDictKey = dictKey;
      // The dictionary is looked up by key through the helper, which falls back to null.
      mOperationHandler.removeNewUserObject(selectedUser, getFromHelper(h->h.getRoleDictionaryByKey(finalDictKey), null));
    }
  }
  
  public void updateReferences(MUserObject userObj, Object newKey)
  {
    super.updateReferences(userObj, newKey);
    // For each dirty object that refers to userObj's old integer key, as its dictionary key or
    // parent key, PARENTKEY is set to newKey. For example, if userObj had key 7, a dirty role with
    // dictionary key 7 gets PARENTKEY newKey. Non-integer old keys change nothing.
    for (MUserObject user : mDirtyUserObjects.keySet())
    {
      if(userObj.getKey() instanceof Integer)
      {
        int depKey;
        if(user instanceof MUserRole)
          depKey = ((MUserRole)user).getDictionaryKey();
        else
          depKey = ((MUserDictionary)user).getParentKey();
        
        if(depKey == (Integer)userObj.getKey())
          user.getUserProperties().setProperty(null, UserProperty.PARENTKEY, newKey);
      }
    }
  }

  void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone)
  {
  }

  /**
   * Rejects read-only dictionaries and moves under the current parent, which would change nothing.
   * It then walks up the target's ancestors until the lookup returns null and rejects the move if
   * the dragged dictionary appears among them. Example: to drop A on C, where C's parent is B and
   * B's parent is A, the walk reaches B, then A, and returns false.
   */
  private boolean canMoveDict(MUserDictionary parent, MUserDictionary element) {
    if(element.isReadOnly())
      return false;
    if(element.getParentKey() == (Integer)parent.getKey())
      return false;
    // a dictionary must not be moved below one of its own descendants
    MUserDictionary curr = parent;
    while (curr != null) {
      int pKey = curr.getParentKey();
      curr = getFromHelper(h->h.getRoleDictionaryByKey(pKey), null);
      if(curr == element)
        return false;
    }
    return true;
  }

  public boolean canDragTo(MUserObject target, MUserObject source, int location)
  {
    if (!isModificationAllowed())
      return false;
    
    switch (location)
    {
    // Dropping onto an item needs a target dictionary different from the source, and a source that
    // is either a writable role or any dictionary except the root. A dictionary moved onto another
    // dictionary must also pass canMoveDict. Before, after and other locations defer to the base
    // class.
    case ViewerDropAdapter.LOCATION_ON:
      return source != target && target instanceof MRoleDictionaryImpl &&
      (source instanceof MUserRole && !((MUserRole)source).isReadOnly() ||
      source instanceof MRoleDictionaryImpl && !((MRoleDictionaryImpl)source).equals(getFromHelper(h->h.getRoleDicitionaryRoot(), null)))
      && (!(source instanceof MUserDictionary) || !(target instanceof MUserDictionary) || canMoveDict((MUserDictionary)target, (MUserDictionary)source));
    case ViewerDropAdapter.LOCATION_AFTER:
    default:
      return super.canDragTo(target, source, location);
    }
  }

  public boolean performDrop(IStructuredSelection selection, Object target)
  {
    // Only drops onto a role dictionary are handled here; every other target goes to the base
    // class.
    if(target instanceof MRoleDictionaryImpl)
    {
      Integer key = (Integer)((MRoleDictionaryImpl)target).getKey();
      for (Iterator<?> it = selection.iterator(); it.hasNext();)
      {
        Object next = it.next();
        int oldKey = 0;
        if(next instanceof MUserRole)
          oldKey = ((MUserRole)next).getDictionaryKey();
        else if(next instanceof MRoleDictionaryImpl)
          oldKey = ((MRoleDictionaryImpl)next).getParentKey();
        else
          continue;
        // A selected role or dictionary gets the target's key as PARENTKEY unless it already has
        // that key; other selected objects are skipped. For example, a role in dictionary 3
        // dropped on dictionary 5 gets PARENTKEY 5, while one dropped on 3 is left alone. The
        // method returns true even when nothing changed.
        if(oldKey != key)
          ((MUserObject)next).getUserProperties().setProperty(next, UserProperty.PARENTKEY, key);
      }
      return true;
    }
    return super.performDrop(selection, target);
  }

  public boolean select(Object toTest)
  {
    // Each tested value is cast to String, and matching against the current search string is
    // delegated to UserObjectSelectionPanel.
    return UserObjectSelectionPanel.matchingStringValues((String)toTest, mSearchStr);
  }
}
