/*
 * Shows companies and departments as a tree under a single "world" root item, and lets the user
 * add companies, departments and users, delete entries, and move users between departments by drag
 * and drop. The content provider builds the hierarchy from the flat list the helper returns: it
 * matches each entry's parent key against the key of the node being expanded, with -1 standing for
 * the top level. Selection changes set two fields, the highlighted department of a selected user
 * and whether the root is selected, and updateUI reads them to enable the actions.
 * createPartControl has to run first, because it creates the viewer and then the actions, action
 * bars and context menu in that order.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAddOperation;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.clipboard.MUserObjectDropTargetAdapter;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;

/**
 * View showing companies and departments as a tree
 */
public class CompanyDepartmentView extends UserBaseView {

    /**
     * Image helper bound to the muser plug-in id; the label provider loads every tree icon through
     * it.
     */
    private EditorPluginImageHelper mImageHelper = EditorPluginImageHelper
            .getInstance("de.dorrevia.mtext.workbench.muser");

    /**
     * Created in makeActions and enabled or disabled by updateUI, so it stays null until
     * makeActions has run.
     */
    private Action mActionAddCompany;

    private Action mActionAddDepartment;

    private Action mActionAddUser;

    /**
     * Lets the inner content provider register the enclosing view as property change listener on
     * each entry it returns.
     */
    private CompanyDepartmentView companyDepartmentView = this;

    /**
     * Department of the user last selected in another part, or null; the label provider paints
     * this department with the widget background color to highlight it.
     */
    private MUserDepartment mUserDepartment;

    /**
     * True when the first selected element is the root item, so adding a company works even though
     * no user object is selected.
     */
    private boolean mRootSelected;

    /**
     * Create actions used in menu/toolbar/context menu. Extended to add set text an icons for the
     * actions
     */
    @Override
    protected void makeActions() {
        // Runs first; the inherited remove action is then given this view's text, tooltip and
        // icon.
        super.makeActions();
        mActionRemoveItem.setText(Messages.getString("CompanyDepartmentView.Delete"));
        mActionRemoveItem.setToolTipText(Messages.getString("CompanyDepartmentView.Delete_tool"));
        mActionRemoveItem.setImageDescriptor(getImageDescriptor(
                "CompanyDepartmentView.Delete_img"));

        mActionAddCompany = new Action() {
            public void run() {
                // A company is added under the first selected entry, or with a null parent when
                // only the root is selected; with neither, the action does nothing.
                if (mSelectedUsers.size() > 0 || mRootSelected) {
                    MUserObject parent = mSelectedUsers.size() > 0 ? mSelectedUsers.get(0) : null;
                    doAction(new MUserAddOperation(parent, ObjectType.COMPANY), true);
                }
            }
        };
        mActionAddCompany.setText(Messages.getString("CompanyDepartmentView.add_company"));
        mActionAddCompany
                .setToolTipText(Messages.getString("CompanyDepartmentView.add_company_tool"));
        mActionAddCompany.setImageDescriptor(getImageDescriptor(
                "CompanyDepartmentView.add_company_img"));
        mActionAddCompany.setEnabled(true);

        mActionAddDepartment = new Action() {
            public void run() {
                // A department always needs a selected parent, so an empty selection makes this a
                // no-op.
                if (mSelectedUsers.size() > 0) {
                    MUserObject parent = mSelectedUsers.get(0);
                    doAction(new MUserAddOperation(parent, ObjectType.DEPARTMENT), true);
                }
            }
        };
        mActionAddDepartment.setText(Messages.getString("CompanyDepartmentView.add_department"));
        mActionAddDepartment.setToolTipText(Messages
                .getString("CompanyDepartmentView.add_department_tool"));
        mActionAddDepartment.setImageDescriptor(getImageDescriptor(
                "CompanyDepartmentView.add_department_img"));
        mActionAddDepartment.setEnabled(true);

        mActionAddUser = new Action() {
            public void run() {
                // Adding a user is delegated to the users view: it is opened or brought forward,
                // then looked up by the same id and asked to create the new user, so both ids must
                // match that view's registration.
                IWorkbenchPage workbenchPage = Workbench.getInstance().getActiveWorkbenchWindow()
                        .getActivePage();
                try {
                    workbenchPage.showView("de.dorrevia.mtext.workbench.muser.views.UsersView"); // $NON-NLS-1$
                    UsersView userView = (UsersView) workbenchPage
                            .findView("de.dorrevia.mtext.workbench.muser.views.UsersView"); // $NON-NLS-1$
                    userView.addNewUser();
                } catch (PartInitException e) {
                }
            }
        };
        mActionAddUser.setText(Messages.getString("UsersView.adduser"));
        mActionAddUser.setToolTipText(Messages.getString("UsersView.adduser_tooltip"));
        mActionAddUser.setImageDescriptor(getImageDescriptor("UsersView.adduser_icon"));
        mActionAddUser.setEnabled(true);
    }

    /**
     * Sorter for the tree view
     */
    public class NameSorter extends ViewerSorter {
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface
         * .viewers.Viewer, java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Companies sort before any other element, so a company compared with a department
            // gives -1 whatever the names.
            if (e1 instanceof MUserCompany && !(e2 instanceof MUserCompany))
                return -1;
            if (e2 instanceof MUserCompany && !(e1 instanceof MUserCompany))
                return 1;

            // Both elements are cast to MUserDepartment here, so siblings are expected to be only
            // companies and departments.
            String name1 = ((MUserDepartment) e1).getName();
            String name2 = ((MUserDepartment) e2).getName();
            // Entries without a name sort last: "Sales" against null gives -1, and two null names
            // count as equal; two names are compared with the sorter's comparator.
            if (name1 == null && name2 != null)
                return 1;
            if (name1 != null && name2 == null)
                return -1;
            if (name1 == null && name2 == null)
                return 0;
            return this.getComparator().compare(name1, name2);
        }
    }

    /**
     * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        final TreeViewer treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);

        // Assigned before anything else so the inherited actions and the menu code below work on
        // this tree.
        mViewer = treeViewer;
        // Hash lookup depends on equals and hashCode; RootTreeItem makes all of its instances
        // equal, so the root is always found.
        treeViewer.setUseHashlookup(true);
        treeViewer.setContentProvider(new CompanyViewContentProvider());
        treeViewer.setLabelProvider(new CompanyViewLabelProvider());
        treeViewer.setSorter(new NameSorter());

        // allow drop UserObjects into the tree
        treeViewer.addDropSupport(DND.DROP_MOVE,
                new Transfer[] { LocalSelectionTransfer.getTransfer() },
                new MUserObjectDropTargetAdapter(treeViewer, this));

        // Level 2 expands the root item on load, so the top-level companies are visible under it.
        treeViewer.setAutoExpandLevel(2);
        treeViewer.addTreeListener(new ITreeViewerListener() {

            public void treeExpanded(final TreeExpansionEvent event) {
                // Deferred with asyncExec so it runs after the viewer has finished handling the
                // event; it is skipped if the tree was disposed or the viewer is busy by then.
                CommonPlugin.asyncExec(() -> {
                	if ((!treeViewer.getTree().isDisposed()) && (!treeViewer.isBusy())) {
	                	treeViewer.expandToLevel(event.getElement(), 0);
	                }
                });
            }

            public void treeCollapsed(final TreeExpansionEvent event) {
                // Collapsing closes all descendants too, so expanding the node again starts with
                // its subtree collapsed.
                CommonPlugin.asyncExec(() -> {
                	if ((!treeViewer.getTree().isDisposed()) && (!treeViewer.isBusy())) {
	                	treeViewer.collapseToLevel(event.getElement(), TreeViewer.ALL_LEVELS);
	                }
                });
            }
        });
        // Actions are made before the action bars and context menu that add them, and the tree is
        // loaded last, once everything is wired up.
        setDefaultSelectionProvider();
        makeActions();
        addListenerToShowProp();
        contributeToActionBars();
        hookContextMenu();
        refreshListInternal(false, false);
    }

    public class RootTreeItem {

        @Override
        public boolean equals(Object obj) {
            return obj instanceof RootTreeItem;
        }

        @Override
        public int hashCode() {
            return 31;
        }
        
    }

    /**
     * 
     * provides the label and icons for tree view.
     */
    class CompanyViewLabelProvider extends LabelProvider implements IFontProvider, IColorProvider {
        public Image getImage(Object obj) {
            if (obj instanceof MUserCompany) {
                // MUserCompany is tested before MUserDepartment, so companies get the building
                // icon and not the department one.
                return mImageHelper.getImage("icons/building.gif");
            } else if (obj instanceof MUserDepartment) {
                return mImageHelper.getImage("icons/users.gif");
            } else if (obj instanceof RootTreeItem) {
                return mImageHelper.getImage("icons/globe.gif");
            }
            return super.getImage(obj);
        }

        public String getText(Object obj) {
            String label = null;
            if (obj instanceof MUserDepartment) {
                label = ((MUserDepartment) obj).getName();
            }
            if (obj instanceof RootTreeItem) {
                label = Messages.getString("CompanyDepartmentView.World");
            }
            // Entries with unsaved changes get a "* " prefix, so a dirty department named "Sales"
            // shows as "* Sales".
            if (getDirtyUsers().containsKey(obj)) {
                label = "* " + label;
            }
            return label;
        }

        public Font getFont(Object obj) {
            Font font;
            // Dirty entries are drawn in bold to match the "* " prefix; everything else uses the
            // default font.
            if (getDirtyUsers().containsKey(obj)) {
                font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
            } else {
                font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
            }
            return font;
        }

        public Color getForeground(Object obj) {
            return null;
        }

        public Color getBackground(Object obj) {
            // Only the department of the user selected elsewhere is drawn with the widget
            // background; every other row is white.
            if (obj instanceof MUserDepartment && obj.equals(mUserDepartment)) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            }
            return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        }
    }

    /**
     * The content provider class is responsible for providing objects to the view. It can wrap
     * existing objects in adapters or simply return objects as-is.
     */

    public class CompanyViewContentProvider implements IStructuredContentProvider,
            ITreeContentProvider {

        /**
         * One root instance per provider, returned by both getElements and getParent so the viewer
         * always sees the same object.
         */
        private RootTreeItem mRootItem;

        public CompanyViewContentProvider() {
            mRootItem = new RootTreeItem();
        }
        
        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        /**
         * -1 is the parent key of top-level entries; it stays -1 when the root item is expanded.
         */
        public Object[] getElements(Object parent) {
            int currParent = -1;
            List<Object> result = new ArrayList<Object>();
            // For the viewer input the root item is the only top-level element.
            if (parent != null && parent instanceof MTextActivationServer) {
                getFromHelper(h -> h.getCompanies(), null);
                result.add(mRootItem);
                return result.toArray();
            }
            // A department's own key becomes the parent key to match; any parent that is neither a
            // department nor the root has no children.
            if (parent instanceof MUserDepartment) {
            	currParent = (Integer) ((MUserDepartment) parent).getKey();
            } else if (!(parent instanceof RootTreeItem)) {
            	return new Object[0];
            }

            if (parent instanceof RootTreeItem || parent instanceof MUserDepartment) {
                Collection<MUserDepartment> companies = getFromHelper(h -> h.getCompanies(), Collections.emptyList());                
                // Scans the whole list and keeps non-deleted entries whose parent key equals the
                // node's key: expanding the root returns entries with parent key -1, and expanding
                // department 7 returns entries with parent key 7. The view is registered as
                // listener on each returned entry every time the children are fetched.
                for (MUserDepartment company : companies ) {
                    if (currParent == company.getParentKey() && !company.isDeleted()) {
                        company.getUserProperties().addPropertyChangeListeners(companyDepartmentView);
                        result.add(company);
                    }
                }
            }
            return result.toArray();
        }

        /**
         * The parent is looked up by parent key; when no entry has that key, as for top-level
         * entries, the root item is the parent, and the root's parent is the activation server
         * input.
         */
        public Object getParent(Object child) {
            if (child instanceof MUserDepartment) {
            	MUserDepartment companyByKey = getFromHelper(h -> h.getCompanyByKey(((MUserDepartment) child).getParentKey()), null);
                return companyByKey == null ? mRootItem : companyByKey;
            } else if (child instanceof RootTreeItem) {
                return getMTextActivationServer();
            }
            return null;
        }

        /**
         * Children come from getElements for the three node kinds; any other element has none.
         */
        public Object[] getChildren(Object parent) {
            if (parent instanceof MUserDepartment || parent instanceof RootTreeItem || parent instanceof MTextActivationServer) {
                return getElements(parent);
            }
            return null;
        }

        public boolean hasChildren(Object parent) {
            // A department has children if any non-deleted entry names its key as parent key.
            if (parent instanceof MUserDepartment) {
                int key;
                if (parent instanceof RootTreeItem) {
                    key = -1;
                } else {
                    key = (Integer) ((MUserDepartment) parent).getKey();
                }
                
                Collection<MUserDepartment> companies = getFromHelper(h -> h.getCompanies(), Collections.emptyList());
                for (MUserDepartment company : companies) {
                    if (!company.isDeleted()) {
	                    if (key == company.getParentKey()) {
	                        return true;
	                    }
                    }
                }
                return false;
            } else if ((parent instanceof RootTreeItem)) {
                // The root counts as having children whenever the helper returns any entries at
                // all.
                Collection<MUserDepartment> companies = getFromHelper(h -> h.getCompanies(), Collections.emptyList());
                return companies.size() > 0 ? true : false;
            }
            return false;
        }
    }

    /**
     * Refresh the contents of the tree on the screen.
     */
    @Override
    protected void refreshViewContents() {
        // Sets the view's title line before the tree is reloaded.
        StringBuffer s = new StringBuffer();
        s.append(Messages.getString("Companies.title"));
        setContentDescription(s.toString());
        refreshListInternal(false, true);
    }

    /**
     * This will create the columns for the list
     */
    @Override
    protected AbstractViewColumns getColumns() {
        // The tree shows only labels, so the column setup used by list views does not apply.
        return null; // no columns for tree view necessary.
    }

    /**
     * UpdateUI to enable or disable the actions depending on the selection of tree item
     */
    @Override
    protected void updateUI() {
        // Without modification rights all four edit actions are disabled whatever is selected.
        if (!isModificationAllowed()) {
        	mActionAddCompany.setEnabled(false);
            mActionAddDepartment.setEnabled(false);
            mActionAddUser.setEnabled(false);
            mActionRemoveItem.setEnabled(false);
        } else {
	        // Add company needs a company as the first selected element, or the root when nothing
	        // else is selected.
	        mActionAddCompany
	                .setEnabled(mSelectedUsers.size() > 0 ? mSelectedUsers.get(0) instanceof MUserCompany
	                        : mRootSelected);
	        mActionAddDepartment.setEnabled(mSelectedUsers.size() > 0
	                && mSelectedUsers.get(0) instanceof MUserDepartment);
	        // Add user needs a department that is not a company, since users belong to
	        // departments.
	        mActionAddUser
	                .setEnabled(mSelectedUsers.size() > 0 ? mSelectedUsers.get(0) instanceof MUserDepartment
	                        && !(mSelectedUsers.get(0) instanceof MUserCompany)
	                        : false);
	        // Deletion is enabled only if canDeleteSelected allows it for the current selection.
	        mActionRemoveItem.setEnabled(canDeleteSelected());
        }
        // Called last, after this view has set its own action states.
        super.updateUI();
    }

    /**
     * We override the base method to get the department of the selected user in order to
     * highlight that department.
     * 
     * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
        super.selectionChanged(sourcepart, selection);
        // Reset on every selection so the root flag never outlives the selection that set it.
        mRootSelected = false;
        if (selection instanceof IStructuredSelection) {
            Object selected = ((IStructuredSelection) selection).getFirstElement();
            if (selected instanceof MTextUser) {
                // When a user is selected elsewhere, its department is looked up by key; e.g. a
                // user in department 12 makes department 12 the highlighted one.
                int departmentKey = ((MTextUser) selected).getDepartmentKey();
                MUserDepartment oldDepartment = mUserDepartment;
                mUserDepartment = getFromHelper(h -> h.getCompanyByKey(departmentKey), null);
                if (mUserDepartment != null) {
                    // Both the old and the new department are refreshed so the old row loses its
                    // highlight background and the new one gets it, then the new one is made
                    // visible.
                    getTreeViewer().refresh(oldDepartment);
                    getTreeViewer().refresh(mUserDepartment);
                    getTreeViewer().expandToLevel(mUserDepartment, 0);
                }
            }
            mRootSelected = selected instanceof RootTreeItem;
        }
        updateUI();
    }

    /**
     * We override the base method to update the tree and the shown department.
     */
    public void refreshView() {
        // Re-reads and redraws the tree by delegating to refreshViewContents.
        refreshViewContents();
    }

    /**
     * Add actions to the local action bars
     */
    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalToolBar(bars.getToolBarManager());
        // Binds the workbench's global refresh command to this view's refresh action.
        bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
    }

    /**
     * Fill the context menu with our actions
     * 
     * @param manager
     */
    private void fillContextMenu(IMenuManager manager) {
        manager.add(mActionAddUser);
        manager.add(mActionAddCompany);
        manager.add(mActionAddDepartment);
        manager.add(mActionRemoveItem);
        manager.add(new Separator());
        manager.add(mActionRefreshView);
        // The "additions" group is where actions contributed through registerContextMenu are
        // placed.
        manager.add(new Separator("additions")); // $NON-NLS-1$
    }

    /**
     * Create the context menu for the list
     */
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu"); // $NON-NLS-1$
        // The menu is emptied and rebuilt by fillContextMenu each time it opens.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(mViewer.getControl());
        mViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other plug-ins contribute to it.
        getSite().registerContextMenu(menuMgr, mViewer);
    }

    /**
     * Fil the Toolbar with the actions for the users view
     * 
     * @param manager
     */
    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(mActionAddUser);
        manager.add(new Separator());
        manager.add(mActionAddCompany);
        manager.add(mActionAddDepartment);
        manager.add(mActionRemoveItem);
        manager.add(new Separator());
        manager.add(mActionRefreshView);
        manager.add(new Separator());
        manager.add(mExpandAllAction);
        manager.add(mCollapseAllAction);
        manager.add(new Separator("additions")); // $NON-NLS-1$			
    }

    /**
     * Get the contributor id for commands and handlers. Has to be unique for this plugin
     * 
     * @return the id of the Plugin
     */
    public String getContributorId() {
        // Fixed id shared by commands and handlers, so it has to be unique within the plug-in.
        return "de.dorrevia.mtext.workbench.muser.UsersObjectView"; // $NON-NLS-1$		
    }

    /**
     * Refreshes the whole tree whenever users are invalidated.
     */
    @Override
    protected void invalidateUsers(Set<MUserObject> users, boolean countChanged) {
        // Ignores which users changed and reloads the whole tree, passing on whether the number of
        // entries changed.
        refreshListInternal(countChanged, false);
    }


	/**
     * Remove an new user object from the internal structure. call base class and corresponding
     * helper class
     * 
     * @param user
     */
    @Override
    public void removeFromList(MUserObject user) {
        // The entry is cast to MUserDepartment, so it has to be a company or department; its
        // parent entry, or null if none has that key, is passed along with it.
        mOperationHandler.removeNewUserObject(user,
                getFromHelper(h -> h.getCompanyByKey(((MUserDepartment) user).getParentKey()), null));
    }

    /**
     * Update references after a created company or department and generated or
     * updated key after save
     * 
     * @param userObj
     *            the entry for later recognition of affected fields
     * @param newKey
     *            the new key of the entry
     */
    @Override
    public void updateReferences(MUserObject userObj, Object newKey) {
        // After a new entry is saved and gets its key, unsaved children still point at its old
        // key; e.g. if userObj had key 3 and was saved as 42, every dirty entry with parent key 3
        // gets parent key 42. Every dirty entry is cast to MUserDepartment.
        super.updateReferences(userObj, newKey);
        for (MUserObject user : mDirtyUserObjects.keySet()) {
            if (userObj.getKey() instanceof Integer) {
                MUserDepartment dep = (MUserDepartment) user;
                if (dep.getParentKey() == ((Integer) userObj.getKey()).intValue()) {
                    dep.getUserProperties().setProperty(null, UserProperty.PARENTKEY, newKey);
                }
            }
        }
    }

    /**
     * No-op: this view has nothing to update for key-based property operations.
     */
    @Override
    void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone) {
    }

    /**
     * Read-only mode rejects every drop; dropping onto an entry accepts only users on a department
     * that is not a company, and other drop locations are left to the base class.
     */
    public boolean canDragTo(MUserObject target, MUserObject source, int location) {
    	if (!isModificationAllowed()) {
    		return false;
    	}
    	switch (location) {
    	case ViewerDropAdapter.LOCATION_ON:
    		if (target instanceof MUserDepartment && !(target instanceof MUserCompany)
    				&& source instanceof MTextUser) {
    			return true;
    		}
    		return false;
    	default:
    		return super.canDragTo(target, source, location);
    	}
    }

    public boolean performDrop(IStructuredSelection selection, Object target) {
        if (target instanceof MUserDepartment && !(target instanceof MUserCompany)) {
            // The target department's key becomes the new DEPARTMENT property of each dropped
            // user.
            Integer key = ((Integer) ((MUserDepartment) target).getKey());
            for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                if (next instanceof MTextUser) {
                    int oldKey = ((MTextUser) next).getDepartmentKey();
                    // Users already in the target are skipped; a user moved from department 5 to 9
                    // gets property 9, and department 5, if it exists, is recorded as a dependency
                    // of that change.
                    if (oldKey != key.intValue()) {
                        ((MUserObject) next).getUserProperties().setProperty(next, UserProperty.DEPARTMENT, key);
                        MUserDepartment company = getFromHelper(h -> h.getCompanyByKey(oldKey), null);
                        if (company != null)
                            mOperationHandler.addDependecy(company, (MUserObject) next);
                    }
                }
            }
            // A drop onto a department is reported as handled even if no user actually moved;
            // other targets go to the base class.
            return true;
        }
        return super.performDrop(selection, target);
    }
}
