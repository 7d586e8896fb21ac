package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.client.impl.activation.FolderRoleRightsImpl;
import de.dorrevia.mtext.client.impl.activation.FolderUserRightsImpl;
import de.dorrevia.mtext.client.impl.server.FolderAccessRightsImpl;
import de.dorrevia.mtext.clientserver.RightsPath;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.clientserver.userprops.UserPropertyNotFoundException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.internalapi.activation.ExtendedFolder;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.IFolderRights;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserOperationApprover;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAddOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UserObjectSelectionPanel;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;
import de.dorrevia.mtext.workbench.controlcenter.views.TreeColumnsListener;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.operations.AddFolderAccessRights;
import de.dorrevia.mtext.workbench.muser.operations.AddKeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.IFolderRightOperation;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * A MUser objects view.
 */
public class UserRightsView extends UserBaseView implements IPropertySourceProvider
	{
	/**
	 * Access rights to Favorites folder
	 */
	private static final String PATH_SEGMENT = "\\kwsystem\\favourites\\Group\\";

	/**
	 * Ordinals index mVisibleItems, and toString() names both the dialog settings keys and the
	 * "UserRightsView.ac_view_<name>_label" message keys. Renaming or reordering constants changes
	 * stored settings and label lookup.
	 */
	private enum VisibleItems
		{
		/**
		 * Value for list of inherited access rights fetched.
		 * Inherited access rights are fetched when walking up in folder hierarchy until found inherited access rights.
		 */
		INHERITED,

		/**
		 * Value for list of role user objects fetched.
		 * Role related user objects are merged with list of all user objects fetched only when flag {@link #USERS} is set.
		 */
		ROLE_USERS,

		/**
		 * Value for list of role objects fetched.
		 */
		ROLES,

		/**
		 * Value for list of all user objects fetched.
		 */
		USERS
		};

	/**
	 * Flag whether warning about too many users was shown already
	 */
	private boolean mManyUsersWarningShown = false;
	private Action mActionAddUser;
	private Action mActionAddRole;
	private Action mDoubleClickAction;
	private MUserAttributeDefinition mCurrentFolderAttrDef;
	private AbstractFolder mFolder;
	private String mFolderLabel;
	private IFolderRights[] mSelectedFolderRights;

	protected class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider
		{
		@Override
		public void dispose()
			{
			}

		@Override
		public Object[] getElements(Object inputElement)
			{
			// Returns no rows when viewing is not permitted.
			if (!isViewingAllowed())
				{
				return new String[0];
				}

			boolean showUsers = mVisibleItems.get(VisibleItems.USERS.ordinal());
			boolean showRoles = mVisibleItems.get(VisibleItems.ROLES.ordinal());
			boolean showRoleUsers = mVisibleItems.get(VisibleItems.ROLE_USERS.ordinal());
			boolean showInherited = mVisibleItems.get(VisibleItems.INHERITED.ordinal());

			if (shouldProcessElement(inputElement))
				{
				// Users are fetched here only to compare their count with the limit.
				Collection<MTextUser> users = getFromHelper(h -> h.getUsers(), Collections.EMPTY_LIST);

				// Warn once if the number of users exceeds this limit
				int userLimitNumber = 10000;
				boolean showWarning = users.size() > userLimitNumber;

				// Give warning if there are very many user existing and the selected folder related users are still to be displayed
				if ((showUsers || showRoleUsers) && !mManyUsersWarningShown && showWarning)
					{
					boolean questionMessage = CommonPlugin.questionMessage(getViewSite().getShell(), Messages.getString("UserBaseView.Warning"),
								Messages.getString("UserRightsView.many_users_warning"));

					// Supress user and role-user display filter if we have many users
					if (questionMessage)
						{
						if (showUsers)
							{
							// Toggled without a refresh, because the elements are being computed
							// right now. The local flags are updated instead, so this pass already
							// uses the new filter.
							toggleVisibility(VisibleItems.USERS, false);
							showUsers = false;
							}
						if (showRoleUsers)
							{
							toggleVisibility(VisibleItems.ROLE_USERS, false);
							showRoleUsers = false;
							}
						// Roles are switched on so the view is not left empty after hiding users.
						if (!showRoles)
							{
							toggleVisibility(VisibleItems.ROLES, false);
							showRoles = true;
							}
						}

					mManyUsersWarningShown = true;
					}

				// shouldProcessElement must accept only AbstractFolder instances, because of this
				// cast.
				List<IFolderRights> result = getAllElements((AbstractFolder)inputElement, showUsers, showRoles, showRoleUsers, showInherited);
				return result.toArray();
				}
			else if (inputElement instanceof Object[])
				{
				Object[] data = (Object[])inputElement;
				if (data.length > 0)
					{
					return getElements(data[0]);
					}
				}

			return new String[0];
			}

		/**
		 * Check if we should process element depending on its class
		 * @param inputElement Object
		 * @return boolean
		 */
		protected boolean shouldProcessElement(Object inputElement)
			{
			return (inputElement instanceof ExtendedFolder);
			}

		@Override
		public Object[] getChildren(Object parentElement)
			{
			return null;
			}

		@Override
		public Object getParent(Object element)
			{
			return null;
			}

		@Override
		public boolean hasChildren(Object element)
			{
			if (element instanceof AbstractFolder)
				{
				return true;
				}
			return false;
			}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			// Clear search text on changing folder
			clearFilter();
			}
		}

	private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider
		{
		/** {@inheritDoc} */
		@Override
		public Image getColumnImage(Object element, int columnIndex)
			{
			Image result = null;
			Object data = UserRightsTreeColumns.getDataForColumnImage(element, columnIndex);
			if (data instanceof Image)
				{
				result = (Image)data;
				}
			return result;
			}

		@Override
		public String getColumnText(Object obj, int index)
			{
			String result = null;
			Object data = UserRightsTreeColumns.getDataForColumnText(obj, index);

			// Rows whose user or role has unsaved changes get a "* " prefix in column 1 and a bold
			// font in getFont.
			if (obj instanceof IFolderRights && getDirtyUsers().containsKey(getUserObjFromRights((IFolderRights)obj)))
				{
				if (index == 1)
					{
					data = "* " + data;
					}
				}

			if (data != null)
				{
				if (data instanceof String)
					{
					result = (String)data;
					}
				else
					{
					result = getText(obj);
					}
				}

			return result;
			}

		/** {@inheritDoc} */
		@Override
		public Font getFont(Object element)
			{
			Font f;
			if (element instanceof IFolderRights && getDirtyUsers().containsKey(getUserObjFromRights((IFolderRights)element)))
				{
				f = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
			else
				{
				f = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
				}
			return f;
			}

		}

	/**
	 * Returns the corresponding user or role object for the given folder rights
	 * @param rights The folder rights whose user or role is searched
	 * @return The corresponding user or role object or null if no such object is found
	 */
	public static MUserObject getUserObjFromRights(IFolderRights rights)
		{
		if (rights instanceof FolderRoleRights)
			{
			return ((FolderRoleRights)rights).getRole();
			}
		else if (rights instanceof FolderUserRights)
			{
			return ((FolderUserRights)rights).getUser();
			}
		else
			{
			return null;
			}
		}

	/**
	 * Extract object for selection from given operation
	 *
	 * @param operation Operation
	 * @return Object
	 */
	@Override
	protected Object extractObjectForSelection(IUndoableOperation operation)
		{
		Object result = super.extractObjectForSelection(operation);
		// For added folder rights, select the row whose user or role key matches the added object.
		// Every other operation selects nothing, whatever the base class found.
		if ((operation instanceof AddFolderAccessRights) && (result instanceof MUserObject))
			{
			// Check all items to compare ids of user objects
			TreeItem[] items = getTree().getItems();
			Object key = ((MUserObject)result).getKey();
			for (TreeItem treeItem : items)
				{
				Object data = treeItem.getData();
				if (data instanceof IFolderRights && key.equals(getUserObjFromRights((IFolderRights)data).getKey()))
					{
					return data;
					}
				}

			// We did not find a matching item
			return null;
			}

		// Nothing found or not applicable
		return null;
		}

	// Actions toggling items to be displayed
	private final HashMap<VisibleItems, Action> mToggleItemsActions = new HashMap<>();
	private final BitSet mVisibleItems = new BitSet();
	private PropertySheetPage mPage;

	/**
	 * Constructor.
	 */
	public UserRightsView()
		{
		// All item groups are visible until loadSettings says otherwise.
		for (VisibleItems e : VisibleItems.values())
			{
			mVisibleItems.set(e.ordinal());
			}
		}

	/**
	 * Returns FALSE for an empty list and null otherwise. Objects that are neither roles nor users
	 * are skipped silently.
	 */
	protected Boolean addUserOrRoleRights(List<MUserObject> list, boolean roles)
		{
		if (list.isEmpty())
			{
			return Boolean.FALSE;
			}

		for (MUserObject mUserObject : list)
			{
			// MText access rule
			if (mUserObject instanceof MUserRole || mUserObject instanceof MTextUser)
				{
				// Users added to a group favourites folder also get the group's role
				if(mUserObject instanceof MTextUser && getCurrentFolder().getQualifiedName().startsWith(PATH_SEGMENT))
					{
					// Add user to role
					loadMissingProperties(UserProperty.ROLES);
					String qualifiedName = getCurrentFolder().getQualifiedName();
					int to = qualifiedName.indexOf('\\', PATH_SEGMENT.length());
					String role = to < 0 ? qualifiedName.substring(PATH_SEGMENT.length()) : qualifiedName.substring(PATH_SEGMENT.length(), to);
					// Role membership is only added when a role with exactly that name exists. The
					// folder right is added either way.
					MUserRole roleByName = getRoleByName(role);
					if (roleByName != null)
						{
						// The role is assigned before the folder right is added, so the new user
						// passes the userInRole check when the list is rebuilt.
						AddKeyBasedPropertyOperation operation = new AddKeyBasedPropertyOperation((MUserObject)mUserObject, UserProperty.ROLES, roleByName.getKey(), null);
						doAction(operation);
						}
					}

				FolderAccessRights rights = new FolderAccessRightsImpl(16777215L, roles, false);
				// User attributes are checked before the rights operation is queued.
				mOperationHandler.checkUserAttributes(mUserObject);
				doAction(new AddFolderAccessRights(rights, mUserObject, ((Integer)getCurrentFolderAttrDef(true).getKey()).intValue(), true), true);
				}
			}
		return null;
		}

	private MUserRole getRoleByName(String roleName)
		{
		IMUserHelper helper = mOperationHandler.getMUserHelper();
		for (Object element : helper.getRoleDefinitions())
			{
			MUserRole role = (MUserRole)element;
			if (role.getName().equals(roleName))
				{
				return role;
				}
			}
		return null;
		}

	/**
	 * Update UI elements on update of elements should be reflected there.
	 */
	@Override
	protected void updateUI()
		{
		// Update UI depending on number of selected elements
		if (isModificationAllowed())
			{
			// Remove is enabled if at least one selected right is neither inherited nor a
			// role-derived user right. This must match the filter in deleteSelectedUsers.
			IFolderRights[] rights = getSelectedFolderRights();
			boolean enableRemove = false;
			if (rights != null)
				{
				for (IFolderRights folderRights : rights)
					{
					if (!folderRights.getAccessRights().isInherited() && !(folderRights.getAccessRights().isFromRole() && (folderRights instanceof FolderUserRights)))
						{
						enableRemove = true;
						}
					}
				}
			mActionRemoveItem.setEnabled(enableRemove);
			boolean enableAdd = shouldEnableAdd();
			// Adding is also blocked while the matching item group is hidden.
			mActionAddRole.setEnabled(enableAdd && mVisibleItems.get(VisibleItems.ROLES.ordinal()));
			mActionAddUser.setEnabled(enableAdd && mVisibleItems.get(VisibleItems.USERS.ordinal()));
			}
		else
			{
			mActionRemoveItem.setEnabled(false);
			mActionAddRole.setEnabled(false);
			mActionAddUser.setEnabled(false);
			}

		super.updateUI();
		}

	/**
	 * Should enable add operation
	 *
	 * @return boolean
	 */
	protected boolean shouldEnableAdd()
		{
		AbstractFolder currentFolder = getCurrentFolder();
		if (currentFolder != null && (currentFolder instanceof ExtendedFolder))
			{
			return true;
			}

		return false;
		}


	/** {@inheritDoc} */
	@Override
	public void clear()
		{
		mCurrentFolderAttrDef = null;
		mFolder = null;
		mFolderLabel = null;

		super.clear();
		}

	/** {@inheritDoc} */
	@Override
	public void refreshView(boolean clearHistory)
		{
		// We do not wish to clear history on refresh
		super.refreshView(false);
		}

	/**
	 * Method set enable.
	 * @param isEnabled Boolean
	 */
	@Override
	protected void setEnabled(IUserOperationApprover.Approved isEnabled)
		{
		// When nothing is approved, the folder is dropped so no rights stay on display.
		if (IUserOperationApprover.Approved.NONE.equals(isEnabled))
			{
			resetCurrentFolder();
			}
		super.setEnabled(isEnabled);
		}

	/**
	 * Contributes the view's actions to the action bars.
	 */
	private void contributeToActionBars()
		{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());

		// Add special refresh action
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
		}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 *
	 * @param parent Composite parent
	 */
	@Override
	public void createPartControl(Composite parent)
		{
		super.createPartControl(parent);

		GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);

		HelpIds.setHelpContextId(parent, "ID_UserRightsView");
		// Full and hidden selection, multi selection, border and both scroll bars
		int style = 101122;
		setControl(new Tree(parent,	style));
		getTree().setLinesVisible(true);
		getTree().setHeaderVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 4;
		getTree().setLayoutData(gridData);

		createSearchText(parent);

		mViewer = new TreeViewer(getTree());
		mViewer.setUseHashlookup(true);
		mViewer.setContentProvider(new ViewContentProvider());
		mViewer.setLabelProvider(new ViewLabelProvider());
		mViewer.setInput(getViewSite());
		mColumnsListener = new TreeColumnsListener(getTreeViewer(), getColumns());
		mViewer.setColumnProperties(getColumns().getColumnNames());

		// makeActions must run before contributeToActionBars and loadSettings, since both look up
		// toggle actions from mToggleItemsActions.
		super.initColumns();

		setDefaultSelectionProvider();

		addListenerToShowProp();
		makeActions();
		connectPartSelectionService();
		contributeToActionBars();
		hookContextMenu();
		hookDoubleClickAction();

		loadSettings();

		// The first fill happens only after settings are loaded, so the saved visibility applies
		// to it.
		refreshListInternal(false, false);
		}

	/**
	 * Save view settings on closing to reload them upon next open
	 */
	@Override
	protected void saveSettings()
		{
		super.saveSettings();

		IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(getClass().getName());

		if (section == null)
			{
			section = settings.addNewSection(getClass().getName());
			}

		for (VisibleItems item : VisibleItems.values())
			{
			// Find out if item is visible
			boolean selected = !isItemVisible(item);

			// Store value in property
			section.put(item.toString(), selected);
			}
		}

	/**
	 * Load view settings on opening
	 */
	@Override
	protected void loadSettings()
		{
		super.loadSettings();

		IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(getClass().getName());
		if (section != null)
			{
			for (VisibleItems item : VisibleItems.values())
				{
				// Find out corresponding action
				setItemVisible(item, !section.getBoolean(item.toString()), false);
				}
			}
		}

	/**
	 * Book in supplied manager the contributions for context menu.
	 *
	 * @param manager Manager
	 */
	private void fillContextMenu(IMenuManager manager)
		{
		manager.add(mActionAddUser);
		manager.add(mActionAddRole);
		manager.add(mActionRemoveItem);
		manager.add(new Separator());
		manager.add(mActionRefreshView);

		manager.add(new Separator("additions"));
		}

	/**
	 * Book in supplied manager the contributions for pull down menu.
	 *
	 * @param manager Manager
	 */
	private void fillLocalPullDown(IMenuManager manager)
		{
		MenuManager submenu = new MenuManager(Messages.getString("UserRightsView.showPopup"));
		for (VisibleItems item : VisibleItems.values())
			{
			// Start new section before inherited access rights
			if (VisibleItems.INHERITED.equals(item))
				{
				// Add fetch views item
				submenu.add(new Separator());
				}
			submenu.add(mToggleItemsActions.get(item));
			}
		manager.add(submenu);
		manager.add(getColumnSetupMenuManager());
		}

	/**
	 * Book in supplied manager the contributions for tool bar.
	 *
	 * @param manager Manager
	 */
	private void fillLocalToolBar(IToolBarManager manager)
		{
		manager.add(mActionAddUser);
		manager.add(mActionAddRole);
		manager.add(mActionRemoveItem);
		manager.add(new Separator());
		manager.add(mActionRefreshView);

		manager.add(new Separator("additions"));
		}

	/** {@inheritDoc} */
	@Override
	public Object getAdapter(Class adapter)
		{
		// A new page is created on each request, and mPage keeps the latest one so it can be
		// refreshed.
		if (adapter == IPropertySheetPage.class)
			{
			mPage = new PropertySheetPage();
			mPage.setPropertySourceProvider(this);
			return mPage;
			}
		return super.getAdapter(adapter);
		}

	@Override
	protected AbstractViewColumns getColumns()
		{
		if (mColumns == null)
			{
			mColumns = new UserRightsTreeColumns();
			}

		return mColumns;
		}

	public String getContributorId()
		{
		return "de.dorrevia.mtext.workbench.muser.UsersObjectView";
		}

	/**
	 * Returns the currently selected folder influencing this users view.
	 *
	 * @return the current folder
	 */
	protected AbstractFolder getCurrentFolder()
		{
		return mFolder;
		}

	/**
	 * Cached per folder; the cache is rebuilt when empty or when the cached definition was
	 * deleted. For a non-root folder, mFolder must be set here. With forceCreateDef, missing
	 * dictionaries and the attribute are created.
	 */
	public MUserAttributeDefinition getCurrentFolderAttrDef(boolean forceCreateDef)
		{
		if (mCurrentFolderAttrDef == null || mCurrentFolderAttrDef.isDeleted())
			{
			String fullDictName = RightsPath.ROOT_PREFIX;
			boolean root = mFolder instanceof RootFolder;

			if (root)
				{
				fullDictName = getRootPath();
				}
			else
				{
				fullDictName = fullDictName.concat(RightsPath.getMUserPath(mFolder.getQualifiedName()));
				}
			mCurrentFolderAttrDef = getAttrDefByFullName(fullDictName, getRightsAttribute(root), forceCreateDef);
			}
		return mCurrentFolderAttrDef;
		}

	protected String getRootPath()
		{
		return RightsPath.ROOT_PREFIX;
		}

	protected String getRightsAttribute(boolean root)
		{
		// Root and non-root folders keep their rights under different attribute names.
		// getListofParentAttrDefs relies on this choice as well.
		return root ? "folder-1" : "_rights";
		}

	protected String getCurrentFolderLabel()
		{
		return mFolderLabel;
		}

	/**
	 * Returns an IPropertySource instance for the given object
	 *
	 * @param object Object
	 * @return IPropertySource
	 */
	@Override
	public IPropertySource getPropertySource(Object object)
		{
		// Properties are offered only for user and role rights rows.
		if (object instanceof FolderUserRights || object instanceof FolderRoleRights)
			{
			return new UserRightsPropertySource(this, object);
			}
		return null;
		}

	/**
	 * Returns the list of currently selected folder rights.
	 *
	 * @return the folder rights; this will be capable of being null
	 */
	protected IFolderRights[] getSelectedFolderRights()
		{
		return mSelectedFolderRights;
		}

	/**
	 * Book in supplied manager the contributions for context menu.
	 */
	private void hookContextMenu()
		{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
			{
			@Override
			public void menuAboutToShow(IMenuManager manager)
				{
				fillContextMenu(manager);
				}
			});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
		}

	/** {@inheritDoc} */
	@Override
	protected void invalidateUsers(Set<MUserObject> users, boolean countChanged)
		{
		refreshListInternal(countChanged, true);
		}

	private boolean isItemVisible(VisibleItems item)
		{
		return mVisibleItems.get(item.ordinal());
		}

	/**
	 * Hides user objects of the given class that already have a row. Elements that are not user
	 * objects always pass.
	 */
	public class ItemFilter extends ViewerFilter
		{
		protected List<MUserObject> mAllUserObjects;

		/**
		 * @param allElements List with all {@link IFolderRights}
		 * @param clazz Class from aprameter must be suptype of {@link MUserObject}
		 */
		public ItemFilter(List<IFolderRights> allElements, Class clazz)
			{
			mAllUserObjects = new ArrayList<>();
			for (IFolderRights iFolderRights : allElements)
				{
				MUserObject userObjFromRights = getUserObjFromRights(iFolderRights);
				if (clazz.isInstance(userObjFromRights))
					{
					mAllUserObjects.add(userObjFromRights);
					}
				}
			}

		/**
		 * Only show rights which are not already set.
		 *
		 * @param viewer Viewer
		 * @param parentElement Object
		 * @param element Object
		 * @return boolean
		 */
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element)
			{
			if (element instanceof MUserObject)
				{
				return !mAllUserObjects.contains(element);
				}

			return true;
			}
		}

	/**
	 * Create actions on user list.
	 */
	@Override
	protected void makeActions()
		{
		super.makeActions();

		mActionAddUser = new Action()
			{
			/** {@inheritDoc} */
			@Override
			public void run()
				{
				// Rows from FolderUserRightsImpl, inherited ones included, are passed to the
				// filter, so those users do not appear in the dialog.
				UsersSelectionDialog dialog = new UsersSelectionDialog(getSite().getShell(), mOperationHandler.getMTextActivationServer(), true);
				ArrayList<IFolderRights> items = new ArrayList<>();

				// Check all existing items
				TreeItem[] items2 = getTree().getItems();
				for (TreeItem treeItem : items2)
					{
					IFolderRights data = (IFolderRights)treeItem.getData();
					if (data instanceof FolderUserRightsImpl)
						{
						items.add(data);
						}
					}

				// Set filter to only display not defined user
				dialog.setFilter(new ItemFilter(items, MTextUser.class));
				if (dialog.open() == Dialog.OK)
					{
					addUserOrRoleRights(dialog.getResult(), false);
					}
				}
			};
		mActionAddUser.setText(Messages.getString("UserRightsView.ac_select_user_text"));
		mActionAddUser.setToolTipText(Messages.getString("UserRightsView.ac_select_user_tooltip"));
		mActionAddUser.setImageDescriptor(getImageDescriptor("UserRightsView.ac_select_user_icon"));
		mActionAddUser.setEnabled(true);

		mActionAddRole = new Action()
			{
			/** {@inheritDoc} */
			@Override
			public void run()
				{
				RolesSelectionDialog dialog = new RolesSelectionDialog(getSite().getShell(), mOperationHandler.getMTextActivationServer(), true);
				ArrayList<IFolderRights> items = new ArrayList<>();

				// Check all existing items
				TreeItem[] items2 = getTree().getItems();
				for (TreeItem treeItem : items2)
					{
					IFolderRights data = (IFolderRights)treeItem.getData();
					if (data instanceof FolderRoleRightsImpl)
						{
						items.add(data);
						}
					}

				// Set filter to only display not defined roles
				dialog.setFilter(new ItemFilter(items, MUserRole.class));
				if (dialog.open() == Dialog.OK)
					{
					addUserOrRoleRights(dialog.getResult(), true);
					}
				}
			};
		mActionAddRole.setText(Messages.getString("UserRightsView.ac_select_role_text"));
		mActionAddRole.setToolTipText(Messages.getString("UserRightsView.ac_select_role_tooltip"));
		mActionAddRole.setImageDescriptor(getImageDescriptor("UserRightsView.ac_select_role_icon"));
		mActionAddRole.setEnabled(true);

		mActionRemoveItem.setText(Messages.getString("UserRightsView.ac_remove_text"));
		mActionRemoveItem.setToolTipText(Messages.getString("UserRightsView.ac_remove_tooltip"));
		mActionRemoveItem.setImageDescriptor(getImageDescriptor("UserRightsView.ac_remove_icon"));

		mDoubleClickAction = new Action()
			{
			/** {@inheritDoc} */
			@Override
			public void run()
				{
				openFocusedItem();
				}
			};

		// Actions to set visibility of items
		for (final VisibleItems item : VisibleItems.values())
			{
			// Create action
			final VisibleItems value = item;
			Action toggleAction = new Action()
				{
				/** {@inheritDoc} */
				@Override
				public void run()
					{
					toggleVisibility(value, true);
					}
				};
			toggleAction.setChecked(isItemVisible(item));
			toggleAction.setText(Messages.getString("UserRightsView.ac_view_" + item + "_label"));

			mToggleItemsActions.put(item, toggleAction);
			}
		}

	/**
	 * Open user/role selected.
	 *
	 */
	protected void openFocusedItem()
		{
		// Get current selection
		ISelection selection = mViewer.getSelection();

		// Find out object for role
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		if (obj instanceof IFolderRights)
			{
			// Get user object
			MUserObject user = mOperationHandler.getUserFromFolderRights((IFolderRights)obj, false);

			IViewPart view = null;
			try
				{
				if (user instanceof MUserRole)
					{
					view = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.muser.views.RolesView");
					if (view != null)
						{
						view.getSite().getSelectionProvider().setSelection(new StructuredSelection(user));
						}
					}
				else
					{
					view = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.muser.views.UsersView");
					if (view != null)
						{
						view.getSite().getSelectionProvider().setSelection(new StructuredSelection(new TreePath(new Object[]{user})));
						}
					}
				}
			catch (PartInitException e)
				{
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				}
			}
		}

	/**
	 * Refresh view's contents.
	 *
	 * @param countChanged Boolean
	 * @param reloadProperties Reload all properties if this method is called after properties changed
	 */
	@Override
	protected void refreshListInternal(boolean countChanged, boolean reloadProperties)
		{
		// Clear selected list
		setSelectedFolderRights(null);

		// Refresh liste
		if (mViewer != null)
			{
			// The property sheet is refreshed only when properties were reloaded and a page has
			// been created.
			mViewer.refresh();
			if (reloadProperties && mPage!=null)
				{
				mPage.refresh();
				}
			}
		}

	/**
	 * Refresh view's contents thereby loading rights matching the current folder.
	 */
	@Override
	protected void refreshViewContents()
		{
		// Clear selected list
		setSelectedFolderRights(null);

		refreshColumns();

		StringBuffer s = new StringBuffer(Messages.getString("Common.title_folders"));

		// Add display name of selected folder
		String folderLabel = getCurrentFolderLabel();
		if (folderLabel == null)
			{
			s.append(Messages.getString("Common.title_no_folders_selected"));
			}
		else
			{
			// Add folder
			s.append(folderLabel);
			}

		setContentDescription(s.toString());

		if (mViewer != null)
			{
			// Refresh filtered folders
			mViewer.setInput(new Object[]{getCurrentFolder()});
			Object selected = mViewer.getInput();
			if (selected != null && (selected instanceof Object[]))
				{
				Object[] objects = (Object[])selected;
				for (Object object : objects)
					{
					if (object != null && (object instanceof AbstractFolder))
						{
						AbstractFolder folder = (AbstractFolder)object;
						folder.refresh();
						}
					}
				}
			else
				{
				mViewer.setInput(getViewSite());
				}
			}

		refreshListInternal(false, true);
		}

	/** {@inheritDoc} */
	@Override
	public void removeFromList(MUserObject user)
		{
		}

	/**
	 * Process deleting objects from view list.
	 */
	@Override
	public void deleteSelectedUsers()
		{
		// Get all non-inherited access rights
		ArrayList<IFolderRights> objects = new ArrayList<>();
		for (IFolderRights right : mSelectedFolderRights)
			{
			// Inherited rights and user rights that come from a role are left out of deletion;
			// this is the same rule updateUI uses.
			if (!(right.getAccessRights().isInherited() || (right instanceof FolderUserRights) && right.getAccessRights().isFromRole()))
				{
				objects.add(right);
				}
			}

		// Ask before deleting
		if (confirmDeletion(objects))
			{
			for (IFolderRights right : objects)
				{
				// Removal is done with the same rights operation as adding, with false as the last
				// argument.
				doAction(new AddFolderAccessRights(right.getAccessRights(), mOperationHandler.getUserFromFolderRights(right, true), ((Integer)getCurrentFolderAttrDef(true).getKey()).intValue(), false));
				}
			}
		}

	/**
	 * Get name for selected object
	 *
	 * @param object Object
	 * @return String
	 */
	@Override
	protected String getObjectName(Object object)
		{
		if (object instanceof FolderUserRights)
			{
			return ((FolderUserRights)object).getUser().getPresentationName();
			}
		else if (object instanceof FolderRoleRights)
			{
			return ((FolderRoleRights)object).getRole().getName();
			}
		return super.getObjectName(object);
		}

	/**
	 * Get type for selected object
	 *
	 * @param object Object
	 * @return String
	 */
	@Override
	protected String getObjectType(Object object)
		{
		if (object instanceof FolderUserRights)
			{
			// Rights rows are typed as the object type name with the "_RIGHTS" suffix.
			return ObjectType.PARTICIPANT.name() + "_RIGHTS";
			}
		else if (object instanceof FolderRoleRights)
			{
			return ObjectType.ROLE.name() + "_RIGHTS";
			}
		return super.getObjectType(object);
		}

	/**
	 * Resets current folder.
	 */
	protected void resetCurrentFolder()
		{
		mFolder = null;
		mFolderLabel = null;
		}

	/**
	 * This is passed the selection in the main window when a
	 * selection change occurs.
	 * This implementation tracks the current folder selection,
	 * and clears the list if the folder selection results from any other source.
	 *
	 * @param sourcepart IWorkbenchPart
	 * @param selection ISelection
	 */
	@Override
	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection)
		{
		if (sourcepart instanceof FolderView)
			{
			AbstractFolder selectedFolder = null;

			if (selection == null || selection.isEmpty())
				{
				return;
				}

			if (selection instanceof IStructuredSelection)
				{
				// Check selected elements
				Object selected = ((IStructuredSelection)selection).getFirstElement();
				selectedFolder = getSelectedFolderFromObject(selected);
				}

			// Reselecting the current folder keeps pending edits and the view untouched.
			if (selectedFolder == getCurrentFolder())
				{
				return;
				}

			// Try to apply changes of this view
			Boolean result = applyChanges(true, true);

			// Abort operation on cancel
			if (result == null)
				{
				((FolderView)sourcepart).setSelectedFolder(getCurrentFolder());
				return;
				}

			// Clears the cached definition and label before the new folder is set.
			clear();

			// Refresh info
			setCurrentFolder(selectedFolder);

			// Root shows as "\". A selection that is not an ExtendedFolder leaves no folder, and
			// the label is set to empty.
			String label = "";
			if (selectedFolder != null)
				{
				// Root or empty?
				if (selectedFolder instanceof RootFolder)
					{
					label = "\\";
					}
				else
					{
					label = selectedFolder.getQualifiedName();
					}
				}
			setCurrentFolderLabel(label);
			refreshViewContents();
			}
		else if (sourcepart instanceof UserRightsView)
			{
			// An empty or unstructured selection keeps the previous rights list.
			if (!selection.isEmpty() && selection instanceof IStructuredSelection)
				{
				ArrayList<IFolderRights> rights = new ArrayList<>();
				for (Iterator it = ((IStructuredSelection)selection).iterator(); it.hasNext();)
					{
					Object selected = it.next();
					if (selected instanceof IFolderRights)
						{
						rights.add((IFolderRights)selected);
						}
					}
				setSelectedFolderRights(rights.toArray(new IFolderRights[rights.size()]));
				}
			}
		updateUI();
		}

	protected AbstractFolder getSelectedFolderFromObject(Object selected)
		{
		if (selected instanceof ExtendedFolder)
			{
			return (ExtendedFolder)selected;
			}
		return null;
		}

	/**
	 * Changes current folder.
	 *
	 * @param folder Folder to select
	 */
	protected void setCurrentFolder(AbstractFolder folder)
		{
		mFolder = folder;
		// Invalidate the cached rights definition, which belongs to the previous folder.
		mCurrentFolderAttrDef = null;
		}

	/**
	 * Changes current folder label.
	 *
	 * @param text Label of new folder
	 */
	protected void setCurrentFolderLabel(String text)
		{
		mFolderLabel = text;
		}

	/**
	 * Does nothing when the value is unchanged. Otherwise the bit set and the menu action's check
	 * mark are updated together. The toggle actions must already exist.
	 */
	private void setItemVisible(VisibleItems item, boolean value, boolean invokeRefresh)
		{
		// Only apply changes, if value changed
		if (value != isItemVisible(item))
			{
			// Store new value
			mVisibleItems.set(item.ordinal(), value);
			mToggleItemsActions.get(item).setChecked(value);

			if (invokeRefresh)
				{
				refreshView();
				}
			}
		}

	/**
	 * Sets the selected folder rights list.
	 *
	 * @param rights rights to select
	 */
	protected void setSelectedFolderRights(IFolderRights[] rights)
		{
		mSelectedFolderRights = rights;
		}

	/**
	 * Toggle visibility of items.
	 *
	 * @param item Item to toggle visibility
	 * @param invokeRefresh Invoke refresh if visibility of item changed
	 */
	private void toggleVisibility(VisibleItems item, boolean invokeRefresh)
		{
		setItemVisible(item, !isItemVisible(item), invokeRefresh);
		}

	/**
	 * Updates elements from activation server and operation handler if such exists.
	 *
	 * @param operation Operation to process
	 * @param redone Operation is redone
	 */
	@Override
	void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone)
		{
		// Update lists only if operation is not operation managing access rights to folders
		if (!(operation instanceof IFolderRightOperation))
			{
			refreshListInternal(true, false);
			}
		}

	/**
	 * Return all Roles and Users from MUser.
	 *
	 * @param folder The folder with which the return value should be built
	 * @param showUsers <code>true</code> if right users are shown
	 * @param showRoles <code>true</code> if right roles are shown
	 * @param showRoleUsers <code>true</code> if right users which are members of at least one shown role are shown
	 * @param showInherited <code>true</code> if right inherited roles are shown
	 * @return List with {@link IFolderRights}.
	 */
	private List<IFolderRights> getAllElements(AbstractFolder folder, boolean showUsers, boolean showRoles, boolean showRoleUsers, boolean showInherited)
		{
		List<IFolderRights> result = new ArrayList<>();

		String fullDictName = null;

		if (folder instanceof RootFolder)
			{
			fullDictName = getRootPath();
			}
		else
			{
			fullDictName = RightsPath.ROOT_PREFIX.concat(RightsPath.getMUserPath(folder.getQualifiedName()));
			}

		List<Integer> defsList = getListofParentAttrDefs(fullDictName);

		MUserAttributeDefinition currentFolderAttrDef = getCurrentFolderAttrDef(false);
		MUserAttributeDefinition homeFolderAttrDef = getAttrDefByFullName("Attribute.Config.MText.", "homeFolder", false);

		// Request all user properties to access the attributes
		ArrayList<UserProperty<?>> list = new ArrayList<>();
		list.add(UserProperty.ATTRIBUTES);

		if (showRoles)
			{
			// Properties are requested before reading, so the attribute values are loaded when the
			// rights are built.
			mOperationHandler.requestUserProperties(getFromHelper(h -> h.getRoleDefinitions(), Collections.EMPTY_LIST), list);

			Collection<MUserObject> roleDefinitions = getFromHelper(h -> h.getRoleDefinitions(), Collections.EMPTY_LIST);
			getFolderRightsFromUserObjList(result, roleDefinitions, defsList, folder.getQualifiedName(), currentFolderAttrDef, homeFolderAttrDef, showUsers, showRoleUsers, showInherited);
			}

		// Users are listed after roles. LOGINID feeds the home folder fallback, and ROLES is
		// needed only to merge role-derived values.
		if (showUsers || showRoleUsers)
			{
			list.add(UserProperty.LOGINID);
			if (showRoleUsers)
				{
				list.add(UserProperty.ROLES);
				}

			mOperationHandler.requestUserProperties(getFromHelper(h -> h.getUsers(), Collections.EMPTY_LIST), list);
			getFolderRightsFromUserObjList(result, getFromHelper(h -> h.getUsers(), Collections.EMPTY_LIST), defsList, folder.getQualifiedName(), currentFolderAttrDef, homeFolderAttrDef, showUsers,
						showRoleUsers, showInherited);
			}

		filterResult(result);

		return result;
		}

	/**
	 * Keeps only rows whose column 2 text matches the search string. The index advances only when
	 * a row is kept, because remove shifts the following rows down.
	 */
	private void filterResult(List<IFolderRights> result)
		{
		if (StringUtilities.isEmpty(mSearchStr))
			{
			return;
			}

		int i = 0;
		while (i < result.size())
			{
			String str = (String)UserRightsTreeColumns.getDataForColumnText(result.get(i), 2);
			if (UserObjectSelectionPanel.matchingStringValues(str, mSearchStr))
				{
				i++;
				continue;
				}

			result.remove(i);
			}
		}

	@Override
	protected IStatus doAction(IUndoableOperation operation, boolean focusNewItem, UserProperty.UserPropertyType selectProperty)
		{
		return super.doAction(operation, focusNewItem, selectProperty);
		}

	/**
	 * Walks from the given dictionary name up to the root path, one dot segment at a time, and
	 * collects the rights attribute key found at each level, innermost first. The name must end
	 * with '.' and must reach the root path by trimming, because the loop only stops there. For
	 * example, "R.a.b." becomes "R.a." and then "R.", assuming "R." is the root path.
	 */
	private List<Integer> getListofParentAttrDefs(String fullDictName)
		{
		ArrayList<Integer> result = new ArrayList<>();
		boolean root;
		do
			{
			// Check mRights attributes in user from right to left in folder path and add list of found attribute
			root = fullDictName.equalsIgnoreCase(getRootPath());
			MUserAttributeDefinition attrDef = getAttrDefByFullName(fullDictName, getRightsAttribute(root), false);
			if (attrDef != null)
				{
				result.add((Integer)attrDef.getKey());
				}

			if (!root)
				{
				// Drop the trailing '.' before searching, so lastIndexOf finds the separator in
				// front of the last segment. Keeping idx + 1 leaves the new name ending in '.'
				// again.
				int idx = fullDictName.substring(0, fullDictName.length() - 1).lastIndexOf('.');
				fullDictName = fullDictName.substring(0, idx + 1);
				}
			}
		while (!root);

		return result;
		}

	private void getFolderRightsFromUserObjList(List<IFolderRights> result, Collection<MUserObject> userList, List<Integer> folderRightDefinitionList, String currentFolder,
				MUserAttributeDefinition currentFolderAttrDef, MUserAttributeDefinition homeFolderAttrDef, boolean showUsers, boolean showRoleUsers, boolean showInherited)
		{
		for (MUserObject user : userList)
			{
			UserProperties userProperties = user.getUserProperties();
			// A user with pending role changes gets its attributes checked first, so the
			// role-derived values read below reflect those changes.
			if (userProperties.isPropertyDirty(UserProperty.ROLES))
				{
				mOperationHandler.checkUserAttributes(user);
				}
			else if (userProperties.isPropertyDirty(UserProperty.USERS))
				{
				KeyBasedProperty users = (KeyBasedProperty)userProperties.getProperty(UserProperty.USERS, null);
				if (users != null)
					{
					// Check all users, we will need this in role case
					for (Object key : users.getDirtyElements())
						{
						if (!(users.getElements().get(key) instanceof ResultRemovedValue))
							{
							MTextUser userByGUID = getFromHelper(h -> h.getUserByGUID((String)key), null);
							mOperationHandler.requestKeyBasedProperty(userByGUID, UserProperty.ROLES);
							mOperationHandler.requestKeyBasedProperty(userByGUID, UserProperty.ATTRIBUTES);
							}
						}
					}
				}
			if (userProperties.containsProperty(UserProperty.ATTRIBUTES))
				{
				Map<Object, Object> elements = null;
				Map<Object, Object> userEl = null;
				if (user instanceof MTextUser)
					{
					// Role-derived values are only merged when role users are shown. Otherwise the
					// map holds the user's own attributes only.
					if (showRoleUsers)
						{
						elements = mOperationHandler.getUserRolesAttributeValues((MTextUser)user);
						}
					if (elements == null)
						{
						elements = new HashMap<>();
						}
					if (showUsers)
						{
						KeyBasedProperty property = (KeyBasedProperty)userProperties.getProperty(UserProperty.ATTRIBUTES, null);
						if (property != null)
							{
							// Get user corresponding Folder Rights if exists
							userEl = property.getElements();

							// Add all user attributes to role attributes, user attributes have precedence over role ones
							for (Map.Entry<Object, Object> entry : userEl.entrySet())
								{
								if (entry.getValue() instanceof ResultRemovedValue)
									{
									// Only add tombstones, we must know which attribute are explicit removed from user
									if (!elements.containsKey(entry.getKey()))
										{
										elements.put(entry.getKey(), entry.getValue());
										}
									continue;
									}
								elements.put(entry.getKey(), entry.getValue());
								}
							}
						}
					}
				else
					{
					KeyBasedProperty property = (KeyBasedProperty)userProperties.getProperty(UserProperty.ATTRIBUTES, null);
					if (property != null)
						{
						elements = property.getElements();
						}
					}
				Object attrVal = null;
				Integer lastAttrDefKey = null;
				// The definition list is ordered innermost folder first, so the first level
				// holding an attribute value wins. Outer levels only matter when nothing nearer is
				// set.
				for (Integer currentFolderKey : folderRightDefinitionList)
					{
					for (Iterator iterator = elements.keySet().iterator(); iterator.hasNext();)
						{
						// When the inner loop breaks, lastAttrDefKey equals the matched folder
						// key. The inherited flag and the fromRole lookup below depend on that.
						lastAttrDefKey = (Integer)iterator.next();
						if (!currentFolderKey.equals(lastAttrDefKey))
							{
							continue;
							}
						attrVal = elements.get(currentFolderKey);
						if (!(attrVal instanceof ResultRemovedValue))
							{
							// Key is okay!
							break;
							}
						}
					// A removed marker at this level does not stop the walk, so an explicit
					// removal lets an outer folder's value show through.
					if (attrVal instanceof ResultAttributeInformation)
						{
						break;
						}
					}

				if (attrVal instanceof ResultAttributeInformation)
					{
					// A right counts as inherited when it was found on a parent level rather than
					// the current folder's own definition. It also counts as inherited whenever
					// the current folder has no rights definition at all.
					boolean inherited = currentFolderAttrDef == null ? true : !lastAttrDefKey.equals(currentFolderAttrDef.getKey());

					// Continue on inherited or role related users
					if ((inherited && !showInherited) || ((user instanceof MTextUser)
							&& !userInRole(currentFolder, (MTextUser)user)))
						{
						continue;
						}

					Object newRight = null;
					if (user instanceof MUserRole)
						{
						// Starts as NO_RIGHTS and is overwritten from the attribute value just
						// below.
						newRight = new FolderRoleRightsImpl(FolderAccessRightsImpl.NO_RIGHTS, (MUserRole)user);
						}
					else if (user instanceof MTextUser)
						{
						newRight = new FolderUserRightsImpl(FolderAccessRightsImpl.NO_RIGHTS, (MTextUser)user);
						}

					// The attribute value exists
					boolean fromRole = (user instanceof MUserRole) ? true
						: (showUsers) ? userEl != null ? !(userEl.get(lastAttrDefKey) instanceof ResultAttributeInformation)
							: false
							: true;

					setFolderRightFromAttrVal((ResultAttributeInformation)attrVal, (IFolderRights)newRight, inherited, fromRole);

					// Add matching
					result.add((IFolderRights)newRight);
					}
				else
					{
					// Without a rights attribute, only users get a row, and only through their
					// home folder.
					if (!showUsers || !(user instanceof MTextUser))
						{
						continue;
						}

					Object homeAttr = elements.get(homeFolderAttrDef.getKey());
					String homeFolder = null;
					if (homeAttr instanceof ResultAttributeInformation)
						{
						homeFolder = (String)((ResultAttributeInformation)homeAttr).getValue();
						}
					// If no homeFolder attribute is set, fall back to "\home\" followed by the
					// login id. LOGINID is requested in getAllElements for this. A missing login
					// id leaves the home folder null, and no row is added.
					if (homeFolder == null)
						{
						try
							{
							homeFolder = "\\home\\" + (String)userProperties.getProperty(UserProperty.LOGINID);
							}
						catch (UserPropertyNotFoundException ex)
							{
							//Ignore
							}
						}

					FolderUserRightsImpl homeFolderRight = createHomeFolderRight(currentFolder, (MTextUser)user, homeFolder);
					if (homeFolderRight != null)
						{
						result.add(homeFolderRight);
						}
					}

				}
			}
		 }

	/**
	 * Outside any group favourites path this always returns true. Inside one, it returns true only
	 * if one of the user's role names is the whole folder name that directly follows the path
	 * segment. A user without a loaded ROLES property yields false.
	 */
	private boolean userInRole(String currentFolder, MTextUser user)
		{
		if (currentFolder.contains(PATH_SEGMENT))
			{
			// Role memberships must be loaded for all users before the ROLES property can be read.
			loadMissingProperties(UserProperty.ROLES);

			try
				{
				KeyBasedProperty userRoles = (KeyBasedProperty) user.getUserProperties().getProperty(UserProperty.ROLES);
				Set<Object> roleIdSet = userRoles.getElements().keySet();
				if (!roleIdSet.isEmpty())
					{
					final IMUserHelper helper = mOperationHandler.getMUserHelper();
					for (final Object roleIdAsObject : roleIdSet)
						{
						Integer roleId = (Integer) roleIdAsObject;
						MUserRole userRole = (MUserRole) helper.getRoleDefinitionMap().get(roleId);
						if ((currentFolder + "\\").contains(PATH_SEGMENT + userRole.getName() + "\\"))
							{
							return true;
							}
						}
					}
				return false;
				}
			catch (UserPropertyNotFoundException e)
				{
				return false;
				}
			}
		return true;
		}

	private void loadMissingProperties(UserProperty<KeyBasedProperty> role)
		{
		ArrayList<UserProperty<?>> list = new ArrayList<>();
		list.add(role);

		mOperationHandler.requestUserProperties(getFromHelper(h -> h.getUsers(), Collections.EMPTY_LIST), list);
		}

	/**
	 * Grants full rights when the current folder is the home folder itself. Grants inherited full
	 * rights when the current folder lies below it. Otherwise returns null.
	 */
	private FolderUserRightsImpl createHomeFolderRight(String currentFolder, MTextUser user, String homeFolder)
		{
		if (homeFolder != null)
			{
			// Strips one trailing backslash so the equality test works. For example, home
			// "\home\abc\" becomes "\home\abc". Then current "\home\abc" gets full rights, and
			// "\home\abc\docs" gets inherited full rights.
			homeFolder = homeFolder.endsWith("\\") ? homeFolder.substring(0, homeFolder.length() - 1) : homeFolder;
			if (currentFolder.equals(homeFolder) || currentFolder.startsWith(homeFolder + "\\"))
				{
				// Create user rights related to home folder if current folder is it or lies below it
				return new FolderUserRightsImpl(
							!homeFolder.equals(currentFolder) ? (FolderAccessRights)(FolderAccessRightsImpl.FULL_RIGHTS.createInherited()) : FolderAccessRightsImpl.FULL_RIGHTS, user);
				}
			}
		return null;
		}

	private void setFolderRightFromAttrVal(ResultAttributeInformation attrVal, IFolderRights right, boolean inherited, boolean fromRole)
		{
		// The attribute value exists
		Object value = attrVal.getValue();
		FolderAccessRights accessRights = right.getAccessRights();
		// The rights object is replaced only when the value, inherited flag or fromRole flag
		// differ.
		if (!accessRights.toAttrValue().equals(value) || (accessRights.isInherited() != inherited) || (accessRights.isFromRole() != fromRole))
			{
			right.setAccessRights(new FolderAccessRightsImpl(new AccessRights((String)value, fromRole, inherited)));
			}
		}

	/**
	 * Looks up the attribute named attrName in the dictionary whose full name ("Attribute." plus
	 * the dictionary path plus ".") equals fullDictName. It returns null when the dictionary root
	 * is unknown. With forceCreate it also returns null when the part cannot be opened. Without
	 * forceCreate it returns null when the attribute is not found.
	 */
	public MUserAttributeDefinition getAttrDefByFullName(String fullDictName, String attrName, boolean forceCreate)
		{
		MUserDictionary lastParent = null;
		String lastParentName = "";
		String fullAttrDictionaryName = "";

		Integer key = getFromHelper(h -> (Integer) h.getAttributeDicitionaryRoot().getKey(), null);
		if (key == null)
			{
			return null;
			}

		Collection<MUserDictionary> dictionaries = getFromHelper(h -> h.getAttributeDicitionaries(), Collections.EMPTY_LIST);
		for (MUserDictionary dict : dictionaries)
			{
			fullAttrDictionaryName = "Attribute.";
			if (dict.isDeleted())
				{
				continue;
				}

			// Only non-root dictionaries get their path appended. The root dictionary's full name
			// is just "Attribute.".
			if (!key.equals(dict.getKey()))
				{
				//Get real name of dictionary!!!
				fullAttrDictionaryName = fullAttrDictionaryName.concat(getFromHelper(h -> h.getAttributeDictionaryFullName(dict, key), "") + ".");
				}

			if (fullDictName.equals(fullAttrDictionaryName))
				{
				// We found our dictionary
				lastParent = dict;

				// Fetch attribute definitions to determine existence of attribute
				Collection<MUserAttributeDefinition> attrDefs = getFromHelper(h -> h.getAttributeDefinitions(), Collections.EMPTY_LIST);
				for (MUserAttributeDefinition def : attrDefs)
					{
					if (def.isDeleted())
						{
						continue;
						}

					// mRights must be attributes
					if (def.getDictionaryKey() == ((Integer)dict.getKey()).intValue())
						{
						if (def.getName().equalsIgnoreCase(attrName))
							{
							// We have found definition
							return def;
							}
						}
					}
				// Stops at the exact dictionary match. This leaves fullAttrDictionaryName equal to
				// fullDictName, so no dictionaries are inserted below and only the attribute is
				// created in it.
				break;
				}

			// Remembers the longest existing dictionary that prefixes the target name. Missing
			// dictionaries are created beneath it.
			if (forceCreate && (fullDictName.startsWith(fullAttrDictionaryName)))
				{
				if (fullAttrDictionaryName.length() > lastParentName.length())
					{
					lastParentName = fullAttrDictionaryName;
					lastParent = dict;
					}
				}
			}

		if (!forceCreate)
			{
			// Atrribut not found further processing not required
			return null;
			}

		try
			{
			// New dictionaries and attributes are added through the attribute definitions view's
			// operation handling. VIEW_VISIBLE shows that view without activating it.
			UserBaseView view = (UserBaseView)Workbench.getInstance().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.muser.views.AttributeDefinitionsView",
					null, IWorkbenchPage.VIEW_VISIBLE);
			if (lastParent == null)
				{
				lastParent = getFromHelper(h -> h.getAttributeDicitionaryRoot(), null);
				lastParentName = "Attribute.";
				}

			if (!fullDictName.equals(fullAttrDictionaryName))
				{
				// Insert new dictionaries
				fullDictName = fullDictName.substring(lastParentName.length());
				while (fullDictName.length() > 0)
					{
					String dictName;
					int pos = fullDictName.indexOf('.');
					if (pos != -1)
						{
						dictName = fullDictName.substring(0, pos);
						fullDictName = fullDictName.substring(pos + 1);
						}
					else
						{
						dictName = fullDictName;
						fullDictName = "";
						}

					// Insert new attribute dictionary
					MUserAddOperation operation = new MUserAddOperation(lastParent, ObjectType.ATTR_DICTIONARY);
					// operation.getUser() is read after doAction, so the new object must exist
					// once the operation has run.
					view.doAction(operation);
					lastParent = (MUserDictionary)operation.getUser();
					lastParent.getUserProperties().setProperty(this, UserProperty.NAME, dictName, false);
					}
				}

			// Insert new attribute
			MUserAddOperation operation = new MUserAddOperation(lastParent, ObjectType.ATTRIBUTE_DEF);
			view.doAction(operation);
			MUserObject def = operation.getUser();
			def.getUserProperties().setProperty(this, UserProperty.NAME, attrName, false);
			def.getUserProperties().setProperty(this, UserProperty.ATTRIBUTETYPE, Integer.valueOf(1), false);
			return (MUserAttributeDefinition)def;
			}
		catch (PartInitException e)
			{
			CommonPlugin.errorMessage(getClass(), Messages.getString("UserBaseView.Warning"), e.getLocalizedMessage());
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return null;
			}
		}

	/**
	 * Open the currently selected user.
	 */
	private void hookDoubleClickAction()
		{
		mViewer.addDoubleClickListener(new IDoubleClickListener()
			{
			/** {@inheritDoc} */
			@Override
			public void doubleClick(DoubleClickEvent event)
				{
				mDoubleClickAction.run();
				}
			});
		}

	/**
	 * Called for partActivated event.
	 *
	 * @param part Part used
	 */
	@Override
	public void partActivated(IWorkbenchPart part)
		{
		if (part instanceof UserRightsView)
			{
			// Runs asynchronously so the folder view is shown after activation completes.
			// VIEW_VISIBLE keeps focus here, since this view follows the folder view's selection.
			CommonPlugin.asyncExec(new Runnable()
				{
				@Override
				public void run()
					{
					try
						{
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
									.showView("de.dorrevia.mtext.workbench.controlcenter.views.FolderView", null, IWorkbenchPage.VIEW_VISIBLE);
						}
					catch (PartInitException e)
						{
						// Do nothing
						}
					}
				});
			}
		}

	/**
	 * Called for partClosed event.
	 *
	 * @param part Part used
	 */
	@Override
	public void partClosed(IWorkbenchPart part)
		{
		// Visibility settings are saved only when this view itself closes.
		if (part instanceof UserRightsView)
			{
			saveSettings();
			}

		super.partClosed(part);
		}
	}
