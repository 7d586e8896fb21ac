/*
 * Shows the users of the activation server in a virtual, lazily filled table and lets them be
 * activated, deactivated, added, copied, deleted, exported and set as test users.
 * ViewContentProvider caches the user list, sorts it by the table's sort column and filters it by
 * the department chosen in CompanyDepartmentView and by the search text. Rows are filled on demand
 * through updateElement. Missing user properties are fetched by UsersLoader, either inline or on a
 * worker thread that shares the requested and processed user sets with the UI thread under the
 * loader's lock. When a load ends, invalidateUsers repaints just the affected rows on the UI
 * thread.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.client.impl.activation.LoadUserPropertiesException;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.clientserver.userprops.UserPropertyNotFoundException;
import de.dorrevia.mtext.internalapi.activation.FolderRoleRights;
import de.dorrevia.mtext.internalapi.activation.FolderUserRights;
import de.dorrevia.mtext.internalapi.activation.GetExportedUsersException;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserCompany;
import de.dorrevia.mtext.internalapi.activation.MUserDepartment;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserAddOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UserObjectSelectionPanel;
import de.dorrevia.mtext.workbench.controlcenter.views.IDirectionalSorter;
import de.dorrevia.mtext.workbench.controlcenter.views.TableColumnsListener;
import de.dorrevia.mtext.workbench.muser.MUserDepartmentUtils;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.clipboard.MUserObjectDragSourceAdapter;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;
import de.dorrevia.mtext.workbench.muser.operations.MUserChangeStateOperation;
import de.dorrevia.mtext.workbench.testuser.operations.SetTestUserOperation;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.PluginTransfer;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/** 
 * manages users and related data (global roles, attributes) of activation service
*/
public class UsersView extends UserBaseView
{
	/**
	 * Outer-instance reference, so that code inside the inner content provider can register the
	 * view itself as a property change listener, where this would mean the provider.
	 */
	UserBaseView usersView = this;
	/**
	 * Half-width of the window of rows loaded around a requested user; up to 100 rows before it
	 * and 100 from it onward are fetched in one request.
	 */
	private static final int USER_FETCH_CNT = 100;
	
	/**
	 * After the base class stores the settings, the contents are rebuilt, which also clears the
	 * search text.
	 */
	protected void saveSettings() {
		super.saveSettings();
		refreshViewContents();
	}
	
	/**
	 * Adds one column at columnIndex, taking its image, title and width from the arrays at that
	 * same index. A column of width 0 cannot be moved. The shared columns listener receives both
	 * header clicks (sorting) and resize or move events, so mColumnsListener must already exist
	 * and must also be a ControlListener.
	 */
	protected void initColumn(String[] columnNames, Image[] columnImages, Integer[] columnWidths, int columnIndex) {
		TableColumn column = new TableColumn(getTable(), SWT.CENTER, columnIndex);
		column.setImage(columnImages[columnIndex]);
	    column.setText(columnNames[columnIndex]);
	    final int width = columnWidths[columnIndex];
	    column.setWidth(width);
	    column.setMoveable(width > 0);
	    column.setAlignment(SWT.LEFT);
	    column.addListener(SWT.Selection, mColumnsListener);
	    column.addControlListener((ControlListener) mColumnsListener);
	}

	/**
	 * The index refers to the table's current column order as known to SWT.
	 */
	protected void setColumnWidth(int idx, int width) {
		TableColumn col = getTable().getColumn(idx);
		col.setWidth(width);
	}
	
	/**
	 * Image key for the icon that getColumnImage shows while a user's data is still loading.
	 */
	private static final String USER_PENDING = Messages.getString("UsersView.USER_pending");

	/**
	 * The constructor.
	 */
	public UsersView() {
	}

	/**
	 * The id under which the tabbed property sheet finds the property contributions for the
	 * objects selected in this view.
	 */
	public String getContributorId() {
		return "de.dorrevia.mtext.workbench.muser.UsersObjectView";
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {		
		// The base class must set up first; createAll then builds the table and viewer that the
		// lines below configure.
		super.createPartControl(parent);
		
		// mViewer only exists after this call, so the content provider, label provider and drag
		// support can't be set before it.
		createAll(parent);

		// Provide the input to the ContentProvider
		mProvider = new ViewContentProvider();
		mViewer.setContentProvider(mProvider);
		// The columns read user data through the provider, which lets them trigger property
		// loading for rows that aren't loaded yet.
		getColumns().setUsersPropertiesProvider(mProvider);
		
		mViewer.setLabelProvider(new ViewLabelProvider());
		// The view site is neither a department nor the root item, so inputChanged drops all
		// cached lists and every user is shown until a department is chosen.
		mViewer.setInput(getViewSite());
	    
		//add drag support for drag n drop operations
	    mViewer.addDragSupport(DND.DROP_MOVE, 
	    		new Transfer[] {LocalSelectionTransfer.getTransfer(),PluginTransfer.getInstance()}, 
	    		new MUserObjectDragSourceAdapter(mViewer));

		// The actions are built before the menus and bars that hold them.
		setDefaultSelectionProvider();

		makeActions();
		hookContextMenu();
		contributeToActionBars();
		
		// loadSettings must come first because setDefaultSort reads the column visibilities it
		// restores.
		loadSettings();
		setDefaultSort();	// column that will be used for sorting
		
		addListenerToShowProp();
		
		refreshView();
		connectPartSelectionService();
	}
	
	/**
	 * if any instance of USERVIEW is activated
	 * show the company/department view and refresh the Property Sheet view 
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
		// Only this view's activation matters; the work runs later on the UI thread, outside the
		// activation callback.
		if(part instanceof UsersView)
		{
			CommonPlugin.asyncExec(new Runnable() {
			
				@Override
				public void run() {
					try 
					{
						// VIEW_VISIBLE brings the department view up without taking focus from
						// this view. If it can't be opened, the property sheet refresh is skipped
						// as well.
						EclipseUtils.getActiveWorkbenchPage().showView("de.dorrevia.mtext.workbench.muser.views.CompanyDepartmentView", null , IWorkbenchPage.VIEW_VISIBLE);
						refreshPropertySheet();
					} catch (PartInitException e) {
						//do nothing
					}
				}
			});
		}
	}
	
	/**
	 * refresh the property sheet
	 * as part changes, Selection is not fired by the part
	 * manually refresh the PS
	 */
	private void refreshPropertySheet() {
		// Forces the refresh by setting the tabbed page's current tab again by its own id; a page
		// of another type, or one with no selected tab, is left alone.
		String id = "org.eclipse.ui.views.PropertySheet";
		IViewPart view = EclipseUtils.getActiveWorkbenchPage().findView(id);
		if (view instanceof PropertySheet)
		{
			PropertySheet ps = (PropertySheet) view;
			IPage currentPage = ps.getCurrentPage();
			if (currentPage instanceof TabbedPropertySheetPage)
			{
				TabbedPropertySheetPage muserPropertySheetPage = 
						(TabbedPropertySheetPage) currentPage;
				ITabDescriptor selectedTab = muserPropertySheetPage.getSelectedTab();
				if (selectedTab != null)
				{
					String idTab = selectedTab.getId();
					muserPropertySheetPage.setSelectedTab(idTab);
				}
			}
		}
	}
	
	/**
	 * Column 0 is never picked. With visibilities [true, false, true, true], for example, column 2
	 * becomes the sort column. If no later column is visible, the sort column stays as it was.
	 */
	void setDefaultSort() {
		// set default sort column: the first visible column after the first one
		for (int i = 1; i < getColumns().getColumnCount(); i++) {
			if (getColumns().getColumnVisibilities()[i]) {
				getTable().setSortColumn(getTable().getColumn(i));
				break;
			}
		}		
	}
	
	/**
	 * The table fills the cell in both directions; after layout is set, the base class creates the
	 * columns.
	 */
	private void initTable() {
	    GridData gridData = new GridData(GridData.FILL_BOTH);
	    gridData.grabExcessVerticalSpace = true;
	    gridData.horizontalSpan = 4;
	    getTable().setLayoutData(gridData);
	    getTable().setLinesVisible(true);
	    getTable().setHeaderVisible(true);
	    super.initColumns();
	}
	
	/**
	 * Hash lookup lets the viewer map a user object to its row without a linear search.
	 */
	private void initTableViewer() {
		mViewer.setUseHashlookup(true);
	    
	    mViewer.setColumnProperties(getColumns().getColumnNames());
	    
		// The viewer starts with column 0's sorter in ascending order; the directional sorter and
		// the table header indicator are both set to SWT.UP so they agree.
		ViewerSorter sorter = getColumns().getColumnSorter(0);
	    if (sorter instanceof IDirectionalSorter)
	    	((IDirectionalSorter)sorter).setDirection(SWT.UP);
	    getTable().setSortDirection(SWT.UP);
	    	
	    mViewer.setSorter(sorter);
	}

	/**
	 * The cast holds because createAll always creates mViewer as a UserTableViewer.
	 */
	protected UserTableViewer getTableViewer()
	{
		return (UserTableViewer)mViewer;
	}
	
	public void revealTableViewer(Object element)
	{
		getTableViewer().reveal(element);
	}
	
	/**
	 * SWT.VIRTUAL makes the table ask for rows only when they become visible, which is what drives
	 * the lazy updateElement calls. MULTI allows several users to be selected at once.
	 */
	private void createAll(Composite parent) 
	{
		int style = SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI;

	    GridLayout layout = new GridLayout(2, false);
	    parent.setLayout(layout);

	    Table control = new Table(parent, style);
	    setControl(control);
	    
	    mViewer = new UserTableViewer(getTable());
	    
	    // Wraps the table's columns listener so that a header click also updates the table's sort
	    // arrow and rebuilds the contents, which makes getElements sort again.
	    mColumnsListener = new TableColumnsListener(getTableViewer(), getColumns()) {

			@Override
			public void setSortingCallback(int columnIndex, int dir) {
				super.setSortingCallback(columnIndex, dir);
				
				getTable().setSortDirection(dir);
				refreshViewContents();
			}
	    };

	    // Columns must exist before the viewer's column properties and sorter are set from them.
	    initTable();
	    initTableViewer();
	    
	    createSearchText(parent);
	}

	
	/**
	 * Supplies text, image and font per cell, reading the values through the columns object and
	 * reacting to data that is still being loaded.
	 */
	private class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, IFontProvider
	{

		public ViewLabelProvider() {
		}

		/**
		 * Returns null for hidden columns and for non-String data. A dirty user shows "*" in
		 * column 0 in place of its value, and a cell whose data is still being loaded shows the
		 * pending text.
		 */
		public String getColumnText(Object obj, int index) 
		{
			String result = null;
			Object data = null;
			/**
			 * attention, data is only fetched for visible columns
			 */
			if (getColumns().getColumnVisibilities()[index])
			{
				try 
				{
					// Data for hidden columns is never requested, so hiding a column avoids
					// loading its property.
					data = getColumns().getDataForColumnText(obj, index, false, true);
					if (data == null)
						return null;
					
					if (getDirtyUsers().containsKey(obj))
					{
						if (index == 0)
							data = "*";
					}
				} 
				catch (PendingException e) 
				{
					return Messages.getString("UsersView.pending");
				}
				if (data instanceof String) 
				{
					result = (String) data;
				}
			}
			return result;
		}

		/**
		 * Shows the pending icon while data is loading; anything that isn't an Image yields no
		 * icon.
		 */
		public Image getColumnImage(Object element, int columnIndex) 
		{
			Image result = null;
			Object data = null;
			
			try 
			{
				data = getColumns().getDataForColumnImage(element, columnIndex, true);
			} 
			catch (PendingException e) 
			{
				return MUserPlugin.getImage(USER_PENDING);
			}
			
			if (data instanceof Image) 
			{
				result = (Image) data;
			}
			
			return result;
		}
		
		/**
		 * if the user is modified (dirty) he is drawn boldly
		 */
		public Font getFont(Object element) 
		{
			// Dirty users, those held in the dirty map, are shown in the bold default font, all
			// others in the normal default font.
			Font font;
			if (getDirtyUsers().containsKey(element))
				font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			else
				font = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
			return font;
		}
	}
	
	/**
	 * Loads user properties in batches. The UI thread adds requests through setRequestedData, and
	 * run takes them out until no new request arrived during the last load. Every field is read
	 * and written only in synchronized methods or blocks, since run may execute on a worker
	 * thread.
	 */
	class UsersLoader implements Runnable
	{
		/**
		 * Set whenever a request arrives and cleared when run takes the queue; run keeps looping
		 * while it is set.
		 */
		private boolean mDirty;
		/**
		 * Users waiting to be loaded; emptied each time run takes them.
		 */
		private Set<MTextUser> mRequestedUsers = new HashSet<MTextUser>();
		/**
		 * Users asked for since the last finish; requests for these are skipped in asynchronous
		 * mode until finishIfIdle hands them off for repainting.
		 */
		private Set<MTextUser> mProcessedUsers = new HashSet<MTextUser>();

		/**
		 * The properties of the latest request; each request replaces the list instead of adding
		 * to it.
		 */
		private List<UserProperty<?>> mProps = new ArrayList<UserProperty<?>>();
		/**
		 * True when no worker is loading; requestUserProperties starts a new thread only in this
		 * state.
		 */
		private boolean mFinished = true;
		
		public synchronized void setFinished(boolean finished) {
			mFinished = finished;
		}

		public UsersLoader()
		{
		}

		@Override
		public void run() 
		{
			// Local copies, so the server call runs without holding the loader's lock and new
			// requests can be queued meanwhile.
			List<UserProperty<?>> props = new ArrayList<UserProperty<?>>();
			List<MUserObject> requestedUsers = new ArrayList<MUserObject>();
			Set<MUserObject> processedUsers = new HashSet<MUserObject>();
			
			do
			{
				props.clear();
				synchronized (this)
				{
					props.addAll(mProps);
				}
				
				getQueuedUsers(requestedUsers);

				// Cleared after taking the queue, so a request made during the server call sets
				// the flag again and forces one more pass.
				setDirty(false);
				
				try 
				{
					getMTextActivationServer().loadUserProperties(requestedUsers, props);
				}
				catch (LoadUserPropertiesException e)
				{
					// The failure is rethrown unchecked; on a worker thread it reaches the
					// uncaught exception handler, and in the inline path the caller's catch
					// handles it.
					throw new RuntimeException(e);
				}
			} while (!finishIfIdle(processedUsers));
			
			// Repainting is posted to the UI thread only when running on a worker; when run is
			// called inline on the UI thread, no repaint is posted here.
			if (Display.getCurrent() == null)
			{
				Display display = getSite().getShell().getDisplay();
				display.asyncExec(new Runnable() {					
					public void run() 
					{
						invalidateUsers(processedUsers, false);
					}
				});
			}
		}

		/**
		 * Takes and clears the users marked as processed and marks the loader finished, but only
		 * if no new request came in. Both happen under the lock, before the rows are refreshed, so
		 * a later request starts a new thread and is no longer skipped as already loading.
		 */
		private synchronized boolean finishIfIdle(Set<MUserObject> processedUsers)
		{
			if (mDirty)
				return false;
			processedUsers.addAll(mProcessedUsers);
			mProcessedUsers.clear();
			mFinished = true;
			return true;
		}

		/**
		 * Called by the UI thread to skip users already requested but not yet handed off by
		 * finishIfIdle.
		 */
		private synchronized boolean isProcessed(MTextUser user)
		{
			return mProcessedUsers.contains(user);
		}

		/**
		 * Moves the whole queue into the caller's list and empties it in one locked step, so no
		 * request is taken twice or lost between the two.
		 */
		private synchronized void getQueuedUsers(List<MUserObject> requestedUsers) 
		{
			requestedUsers.clear();
			requestedUsers.addAll(mRequestedUsers);
			mRequestedUsers.clear();
		}

		public synchronized void setDirty(boolean dirty) {
			this.mDirty = dirty;
		}
		
		/**
		 * Adds the users to the queue and to the processed set and sets the dirty flag so a
		 * running loop picks them up. The property list is replaced, so the last caller's
		 * properties apply to every user in the next pass.
		 */
		synchronized void setRequestedData(List<MTextUser> requestedUsers, List<UserProperty<?>> props)
		{
			mRequestedUsers.addAll(requestedUsers);
			mProps.clear();
			mProps.addAll(props);
			mProcessedUsers.addAll(requestedUsers);
			mDirty = true;
		}
		
		synchronized boolean getFinished()
		{
			return mFinished;
		}
	}

	/**
	 * A single loader instance is reused; each asynchronous start runs it on a new thread.
	 */
	private UsersLoader mUserLoader = new UsersLoader();
	private Thread mUserLoaderThread;
	private MUserDepartment mCurrentDepartment;
	private ViewContentProvider mProvider;

	//Action items for view local toolbar
	private Action mActionUserDeactivate;
	private Action mActionUserActivate;
	private Action mActionExportUsers;
	private Action mActionToggleHideDeactivated;
	private Action mActionCommitSelectedUsers;

	private Action mActionAddUser;
	private Action mActionCopyUser;
	private Action mActionSetAsTestUser;
	

	/**
	 * The parameter is the target state: true activates and false deactivates. Only users not
	 * already in that state get a state change operation, one operation per user.
	 */
	public void deactivateSelectedUsers(boolean activate) 
	{
		for (MUserObject user : mSelectedUsers) 
		{
			if (user.getIsActive() != activate)
			{
				MUserChangeStateOperation operation =
						new MUserChangeStateOperation(user, activate);
				
				doAction(operation);
			}
		}
	}
	
	@Override
	protected void makeActions() 
	{
		// The base class creates the shared actions, such as remove and refresh, which are then
		// relabelled here.
		super.makeActions();
		
		mActionUserActivate = new Action() 
		{
			@Override
			public void run() 
			{
				deactivateSelectedUsers(true);
			}
		};
		mActionUserActivate.setText(Messages.getString("UsersView.useractivate"));
		mActionUserActivate.setToolTipText(Messages.getString("UsersView.useractivate_tooltip"));
		mActionUserActivate.setImageDescriptor(getImageDescriptor("UsersView.useractivate_icon"));
		mActionUserActivate.setEnabled(true);

		mActionUserDeactivate = new Action() 
		{
			@Override
			public void run() 
			{
				deactivateSelectedUsers(false);
			}
		};
		mActionUserDeactivate.setText(Messages.getString("UsersView.userdeactivate"));
		mActionUserDeactivate.setToolTipText(Messages.getString("UsersView.userdeactivate_tooltip"));
		mActionUserDeactivate.setImageDescriptor(getImageDescriptor("UsersView.userdeactivate_icon"));
		mActionUserDeactivate.setEnabled(true);
				
		mActionCopyUser = new Action() 
		{
			public void run() 
			{
				copySelectedUser();				
			}
		};
		mActionCopyUser.setText(Messages.getString("UsersView.CopyUser"));
		mActionCopyUser.setToolTipText(Messages.getString("UsersView.CopyUser"));
		mActionCopyUser.setImageDescriptor(getImageDescriptor("UsersView.copyuser_icon"));
		mActionCopyUser.setEnabled(true);
		
		mActionRemoveItem.setText(Messages.getString("UsersView.Delete"));
		mActionRemoveItem.setToolTipText(Messages.getString("UsersView.Delete_tool"));
		mActionRemoveItem.setImageDescriptor(getImageDescriptor("UsersView.Delete_img"));
		mActionRemoveItem.setEnabled(true);
		
		mActionExportUsers = new Action() {
			public void run() {
				exportSelectedUsers();
			}
		};
		mActionExportUsers.setText(Messages.getString("UsersView.ExportUsers"));
		mActionExportUsers.setToolTipText(Messages.getString("UsersView.ExportUsers_tool"));
		mActionExportUsers.setImageDescriptor(getImageDescriptor("UsersView.ExportUsers_img"));
		mActionExportUsers.setEnabled(true);
		
		// A checkbox action; toggling it drops the cached lists so getElements rebuilds them with
		// or without inactive users.
		mActionToggleHideDeactivated = new Action(null, IAction.AS_CHECK_BOX)
		{
			public void run() 
			{
				mProvider.refresh();
				refreshView();
			}
		};

		mActionToggleHideDeactivated.setText(Messages.getString("UsersView.usershowdeactivated"));
		mActionToggleHideDeactivated.setToolTipText(Messages.getString("UsersView.usershowdeactivated_tooltip"));
		mActionToggleHideDeactivated.setImageDescriptor(getImageDescriptor("UsersView.filter_user_inactive_icon"));
		mActionToggleHideDeactivated.setEnabled(true);
		
		mActionAddUser = new Action() 
		{
			public void run() 
			{
				addNewUser();				
			}
		};
		mActionAddUser.setText(Messages.getString("UsersView.adduser"));
		mActionAddUser.setToolTipText(Messages.getString("UsersView.adduser_tooltip"));
		mActionAddUser.setImageDescriptor(getImageDescriptor("UsersView.adduser_icon"));
		mActionAddUser.setEnabled(true);
		
		mActionSetAsTestUser = new Action() 
		{
			public void run() 
			{
				setTestUsers();
			}
		};
		mActionSetAsTestUser.setText(Messages.getString("UsersView.set_as_testuser"));
		mActionSetAsTestUser.setToolTipText(Messages.getString("UsersView.set_as_testuser_tool"));
		mActionSetAsTestUser.setImageDescriptor(getImageDescriptor("UsersView.set_as_testuser_icon"));
		mActionSetAsTestUser.setEnabled(true);
		
		mActionCommitSelectedUsers = new Action() 
		{
			public void run() 
			{
				applyChanges();
			}
		};

		// The commit action has no text or tooltip, only an icon.
		mActionCommitSelectedUsers.setText(""); //$NON-NLS-1$
		mActionCommitSelectedUsers.setToolTipText(""); //$NON-NLS-1$
		mActionCommitSelectedUsers.setImageDescriptor(getImageDescriptor("UsersView.commitselectedusers_icon"));
		mActionCommitSelectedUsers.setEnabled(true);
	}
	
	/**
	 * Exports the selected users by key. Each key is cast to String and sent as a guid; the server
	 * returns the export as bytes, which are written to the file chosen in the save dialog.
	 * Cancelling the dialog or having no selection does nothing.
	 */
	protected void exportSelectedUsers() {

		if (mSelectedUsers == null)
			return;
		if (mSelectedUsers.isEmpty())
			return;
		
		ArrayList<String> guids = new ArrayList<String>();
		for(MUserObject user : mSelectedUsers)
		{
			guids.add((String)user.getKey());
		}
		
		try {
			FileDialog dialog = new FileDialog (getSite().getShell(), SWT.SAVE);
			// With overwrite on, the dialog asks for confirmation before an existing file is
			// chosen.
			dialog.setOverwrite(true);
			dialog.setText(Messages.getString("UsersView.EXPORT_USERS_TITLE"));
			dialog.setFilterExtensions (new String [] {"*.xml"}); 
			dialog.setFilterNames (new String []
				{Messages.getString("UsersView.XML_FILES_TYPE")});
			String val = dialog.open ();
			if (val == null) {return;}
			
			try {		
				
				byte[] exportedUsers = mOperationHandler.getMTextActivationServer().getExportedUsers(guids);
				// Try-with-resources closes the stream even if writing fails.
				try (FileOutputStream out = new FileOutputStream(val)) {
					out.write(exportedUsers);
				}
			} catch (FileNotFoundException e) {
				CommonPlugin.errorMessage(getClass(), Messages.getString("UsersView.S_USERS_EXPORT_ERROR"), e.getLocalizedMessage());
			} catch (IOException e) {
				CommonPlugin.errorMessage(getClass(), Messages.getString("UsersView.S_USERS_EXPORT_ERROR"), e.getLocalizedMessage());
			}
		
		} catch (GetExportedUsersException e) {
			CommonPlugin.errorMessage(getClass(), Messages.getString("UsersView.S_USERS_EXPORT_ERROR"), e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Creates a new participant from the first selected user. It copies every property except
	 * login id, first name, short name, name and password, sets the department again explicitly,
	 * and fetches attributes and roles through the operation handler. The copy is added to the
	 * current department through an add operation.
	 */
	protected void copySelectedUser() {
		
		Object userProperty = null;
		UserProperties createdUserProperties = UserProperties.createProperties(ObjectType.PARTICIPANT);
		
		
		MUserOperationHandler mUserOperationHandler = 
				ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
				
		UserProperties selectedUserProperties = mSelectedUsers.get(0).getUserProperties();
		
		ArrayList<UserProperty> nonCopyProp = new ArrayList<UserProperty>();
		nonCopyProp.add(UserProperty.LOGINID);
		
		nonCopyProp.add(UserProperty.FIRSTNAME);
		nonCopyProp.add(UserProperty.SHORTNAME);
		nonCopyProp.add(UserProperty.NAME);
		nonCopyProp.add(UserProperty.PASSWORD);
		
		try {
			
			UserProperty property=null;
			Iterator itr = selectedUserProperties.getIterator().iterator();
			while(itr.hasNext()) {
				property = (UserProperty)itr.next();
				// Properties in the skip list stay unset, so the new user must get its own
				// identity fields.
				if(!nonCopyProp.contains(property))
					createdUserProperties.setProperty(null, property, selectedUserProperties.getProperty(property));
			} 
			userProperty = selectedUserProperties.getProperty(UserProperty.DEPARTMENT);
			createdUserProperties.setProperty(null, UserProperty.DEPARTMENT, userProperty);
		} catch (UserPropertyNotFoundException e) {
			// If a property can't be read, the error is shown, but attributes and roles are still
			// copied and the add operation still runs.
			CommonPlugin.errorMessage(
					getClass(), Messages.getString("UsersView.S_USERS_COPY_ERROR"), e.getLocalizedMessage());
		}
		
		userProperty = mUserOperationHandler.requestKeyBasedProperty(mSelectedUsers.get(0), UserProperty.ATTRIBUTES);
		createdUserProperties.setProperty(null, UserProperty.ATTRIBUTES, userProperty);
		
		userProperty = mUserOperationHandler.requestKeyBasedProperty(mSelectedUsers.get(0), UserProperty.ROLES);
		createdUserProperties.setProperty(null, UserProperty.ROLES, userProperty);
			
		doAction(new MUserAddOperation(mCurrentDepartment, ObjectType.PARTICIPANT, createdUserProperties), true, 
				UserProperty.UserPropertyType.LOGINID);		
	}
	
	/**
	 * Marks each selected, existing, editable user as test user on the active server, one undoable
	 * operation per user.
	 */
	protected void setTestUsers() {
		
		// The loop runs over a copy of the selection, so changes to mSelectedUsers while
		// operations execute don't affect it.
		ArrayList<MUserObject> aUsers = new ArrayList<MUserObject>();
		aUsers.addAll(mSelectedUsers);
		
		for(MUserObject user : aUsers)
		{
			/**
			 * attention only mtextuser can be set as testuser. thus we need to take
			 * all other cases aside
			 */
			if (user.isDeleted() || user.isReadOnly() || user.isNew())
			{
				continue;
			}  
			
			// The cast relies on every remaining selected object being an MTextUser.
			MTextUser mtextUser = (MTextUser) user;
			try {
				SetTestUserOperation operation = new SetTestUserOperation(
					true,
					(String) mtextUser.getUserProperties().getProperty(UserProperty.LOGINID, null),
					mtextUser.getPresentationName(), mtextUser.getGuid(),
					getServerDescriptorRegistry().getActiveServerDescriptor().getResourceName()
					);
				operation.addContext(mUndoContext);
				// Executing through the operation history with the view's undo context makes the
				// change undoable from this view.
				getOperationHistory().execute(operation, 
						null, this);
			} catch (ExecutionException e) {
				// A failure is logged and shown for that user; the loop continues with the next
				// one.
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				CommonPlugin.errorMessage(getClass(), Messages.getString("UserBaseView.Warning"), e.getLocalizedMessage());
			}
		}
	}

	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time before it is shown, and fillContextMenu then rebuilds it.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				UsersView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		// Registering with the site allows other plug-ins to add to this menu.
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		// override the global refresh action handler
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshView);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		// set up the pull down menu
		MenuManager submenu = new MenuManager("");
		manager.add(submenu);
		
		manager.add(getColumnSetupMenuManager());

	} 

	private void fillContextMenu(IMenuManager manager) 
	{
		manager.add(mActionUserActivate);
		manager.add(mActionUserDeactivate);
		
		manager.add(new Separator());
		manager.add(mActionAddUser);
		manager.add(mActionRemoveItem);
		manager.add(mActionCopyUser);
		manager.add(mActionSetAsTestUser);
		manager.add(new Separator());
		manager.add(mActionRefreshView);
		manager.add(mActionToggleHideDeactivated);
		manager.add(mActionExportUsers);
		
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}
	
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(mActionAddUser);
		manager.add(mActionRemoveItem);
		manager.add(new Separator());
		manager.add(mActionRefreshView);
		manager.add(mActionToggleHideDeactivated);
		manager.add(mActionExportUsers);
		
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}

	/**
	 * Returns the rows as the content provider supplies them, so after filtering by department and
	 * search. The list from Arrays.asList has a fixed size and cannot grow or shrink.
	 */
	protected List<Object> getAllUsersList() {
		List allUsers = null;
		
		Object input = mViewer.getInput();
		allUsers = Arrays.asList(((IStructuredContentProvider)mViewer.getContentProvider()).getElements(input));
		
		return allUsers;
	}
	
	/**
	 * Iterates the same filtered elements as getAllUsersList.
	 */
	protected Iterator<Object> getAllUsers() {
		
		Object input = mViewer.getInput();
		
		Object[] objects = ((IStructuredContentProvider)mViewer.getContentProvider()).getElements(input);
		Iterator<Object> it = Arrays.asList(objects).iterator();
		return it;
	}
	
	
	/**
	 * Adapts a column's ViewerSorter for Collections.sort; the sorter is called with a null
	 * viewer, so it must compare without one.
	 */
	class UserComparator implements Comparator<Object> {
		ViewerSorter mSorter;
	
		public UserComparator(ViewerSorter sorter) {
			mSorter = sorter;
		}
		@Override
		public int compare(Object o1, Object o2) {
			return mSorter.compare(null, o1, o2);
		}
	}

	/**
	 * When the row count is unchanged, only the rows holding processed users are redrawn. Each
	 * processed user is searched in the element array, so the cost grows with users times rows.
	 * Otherwise the whole list is rebuilt without reloading the user list.
	 */
	@Override
	protected void invalidateUsers(Set<MUserObject> processedUsers, boolean countChanged)
	{
		if (!countChanged)
		{
			ViewContentProvider provider = (ViewContentProvider)mViewer.getContentProvider();
			Object[] elements = provider.getElements(mViewer.getInput());
			// only update the table rows of the processed users
			for (MUserObject user : processedUsers)
			{
				for (int i = 0; i < elements.length; ++i)
				{
					if (elements[i].equals(user))
						provider.updateElement(i);
				}
			}
			return;
		}
		refreshListInternal(true, false);
	}

	/**
	 * the provider for the table viewer
	 */
	private class ViewContentProvider implements IUsersPropertiesProvider, ILazyContentProvider, IStructuredContentProvider
	{
	    List<MTextUser> mSortedUsers;
	    List<MTextUser> mFilteredUsers;
		MUserDepartmentUtils mDepartmentUtil;

		public ViewContentProvider()
		{
		}

		/**
		 * Dropping both lists makes the next getElements fetch the users again, which picks up the
		 * hide-deactivated state.
		 */
		public void refresh() 
		{
			mSortedUsers = null;
			mFilteredUsers = null;
		}

		/**
		 * Built lazily from the server's companies. If there is no server it stays null, and
		 * creation is retried on the next call.
		 */
		public MUserDepartmentUtils getDepartmentUtil() {
			if (mDepartmentUtil == null)
			{
				MTextActivationServer mTextActivationServer = getMTextActivationServer();
				if (mTextActivationServer != null)
					mDepartmentUtil = new MUserDepartmentUtils(mTextActivationServer.getCompanies());
			}
			return mDepartmentUtil;
		}


	    /**
	     * The sort column and direction last applied to mSortedUsers; getElements compares them
	     * with the table to decide whether to sort again.
	     */
	    private int mCurrentSortDir = SWT.UP;
	    private TableColumn mCurrentSortColumn;
		
		public void dispose() 
		{
			mSortedUsers = null;
			mFilteredUsers = null;
			mDepartmentUtil = null;
		}
		
		/**
		 * @param reloadItems if the user list should be recreated from the activation service
		 */
		public void invalidateFilter(boolean reloadItems)
		{
			mFilteredUsers = null;
			if (reloadItems) {
				mSortedUsers = null;
			}
		}
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
			// reload if the input is neither a department nor the root item
			if (!(newInput instanceof MUserDepartment) && !(newInput instanceof CompanyDepartmentView.RootTreeItem))
			{
				mSortedUsers = null;
				mFilteredUsers = null;
				mDepartmentUtil = null;
			}
			
			// A new input means a new department, so the filter is rebuilt and the search field is
			// cleared.
			if (oldInput != newInput) 
			{
				mFilteredUsers = null;
				clearFilter();
			}
		}
		
		/**
		 * Also used as the worker thread's uncaught exception handler. The message is shown on the
		 * UI thread, and the loader is marked finished so the next asynchronous request starts a
		 * new thread.
		 */
		public void uncaughtException(Thread t, Throwable e)
		{
			CommonPlugin.asyncExec(() -> CommonPlugin.errorMessage(
					getClass(), 
					Messages.getString("UsersView.error_retrieving_userdata"), 
					e.getLocalizedMessage()));

			// set the state properly if exceptions happen
			mUserLoader.setFinished(true);

			// Communication failures are also passed to the operation handler.
			if (e instanceof MTextCommunicationException && mOperationHandler != null)
				mOperationHandler.handleCommunicationError((MTextCommunicationException)e);
		}

		/**
		 * if asynchronous is true ask user loader for users and run the loading as soon as possible
		 * otherwise run it directly
		 */
		@Override
		public void requestUserProperties(MTextUser user, List<UserProperty<?>> props, boolean asynchronous)
		{
			// Without a server connection no properties are requested at all.
			MTextActivationServer mtext = getMTextActivationServer();
			if (!(mtext != null))
			{
				return;
			}

			List<MTextUser> requestedUsers;
			if (user != null)
			{
				// In asynchronous mode a user already queued is not asked for again until the
				// current load finishes.
				if (asynchronous && mUserLoader.isProcessed(user))
					return;
				
				requestedUsers = new ArrayList<MTextUser>();
				// Loads a window of rows around the user in filtered order. With 1000 rows and the
				// user at index 250, rows 150 to 349 are requested. At index 50, lb is 0 and rows
				// 0 to 149 are requested. A user missing from the filtered list leaves the request
				// empty.
				int idx = mFilteredUsers.indexOf(user);
				if (idx > -1)
				{
					int lb = idx > USER_FETCH_CNT ? (idx - USER_FETCH_CNT) : 0;
					int ub = (idx + USER_FETCH_CNT < mFilteredUsers.size() ? (idx + USER_FETCH_CNT) : mFilteredUsers.size());
					for (int i = lb; i < ub ;++i)
					{
						requestedUsers.add(mFilteredUsers.get(i));
					}
				}
			}
			else
			{
				// Without a user, every sorted user is requested.
				requestedUsers = mSortedUsers;
			}

			if (asynchronous)
			{
				mUserLoader.setRequestedData(requestedUsers, props);
				
				// A new worker is started only when none is running; otherwise the running loop
				// finds the dirty flag and takes the new queue itself.
				if (mUserLoader.getFinished())
				{
					mUserLoader.setFinished(false);
					mUserLoaderThread = new Thread(mUserLoader, Messages.getString("UsersView.MUserWorkerThread"));
					mUserLoaderThread.setUncaughtExceptionHandler(this::uncaughtException);
					mUserLoaderThread.start();
				}
			}
			else
			{
				try
				{
					// The inline path first waits for any worker to end, so the loader never runs
					// on two threads at once. If the wait is interrupted, nothing is loaded.
					if (mUserLoaderThread != null)
						mUserLoaderThread.join();

					mUserLoader.setRequestedData(requestedUsers, props);
					mUserLoader.run();
				}
				catch (RuntimeException e)
				{
					uncaughtException(Thread.currentThread(), e);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		/**
		 * filters and returns the users from the given list of sorted users based on the given department
		 * and the current search string
		 */
		public List<MTextUser> filterUsers(List<MTextUser> sortedUsers, MUserDepartment inputElement)
		{
			// The department filter covers the given department and its sub-departments. Without a
			// department utility only the department itself counts, and without a department
			// nothing is filtered by department.
			List<MUserDepartment> subDepartments = null;
			if (inputElement != null) 
			{
				MUserDepartmentUtils departmentUtil = getDepartmentUtil();
				if (departmentUtil != null) 
				{
					subDepartments = departmentUtil.getSubDepartments(inputElement);			
				} else 
				{
					subDepartments = new ArrayList<MUserDepartment> (
							Arrays.asList(inputElement));
				}
			}
			
			List<Integer> subDepKeys = null;
			if (subDepartments != null)
			{
				subDepKeys = new ArrayList<Integer>();
				for (MUserDepartment mUserDepartment : subDepartments) {
					subDepKeys.add((Integer) mUserDepartment.getKey());
				}
			}
			
			List<MTextUser>result = new ArrayList<MTextUser>();
			// The search text is matched against the sort column's text, lowercased with the
			// default locale. Users whose text is still pending give no text and are kept, and
			// with no sort column (index -1) the search is not applied.
			int currentSortColumnIdx = ((TableColumnsListener)mColumnsListener).getCurrentSortColumnIndex(getCurrentSortColumn());
			for (MTextUser user : sortedUsers) 
			{
				if (subDepKeys != null && !(subDepKeys.contains (user.getDepartmentKey())))
				{
					//omit because not in one of the sub departments
					continue;
				}
				String str = null;
				if (currentSortColumnIdx != -1)
				{
					try 
					{
						str = getColumns().getDataForColumnText(user, currentSortColumnIdx, true, false).
						toString().toLowerCase(Locale.getDefault());
					}
					catch (PendingException e) {}
				}
				if (str != null && !UserObjectSelectionPanel.matchingStringValues(str, mSearchStr)) 
				{
					//omit because of search selection
					continue;
				}
			
				result.add(user);
			}
			return result;
		}
		
		/**
		 * returns the users which match the filter criteria. The user list is loaded
		 * and sorted by the current sort column if necessary.
		 */
		public Object[] getElements(Object inputElement)
		{
			// A user without viewing rights gets an empty table.
			if (!isViewingAllowed())
				return new String[] {};
			
			if ( this.mSortedUsers == null )
			{
				/* get all users  */	
				if (mOperationHandler == null)
					return new String[] {};
				
				// The user list is fetched through the helper only when the cache is empty; a null
				// result leaves the cache empty, so the fetch is tried again on the next call.
				Collection<MTextUser> wrappedUsers = getFromHelper(h -> h.getUsers(), null);
				if (wrappedUsers == null)
				{
					return new String[] {};
				}
				
				mSortedUsers = new ArrayList<MTextUser>();
				for (MTextUser user : wrappedUsers)
				{
					// Deleted users are always left out, and inactive users are left out while the
					// hide-deactivated action is checked.
					if (user.isDeleted() ||
						(mActionToggleHideDeactivated != null && mActionToggleHideDeactivated.isChecked() && (!user.getIsActive())))
						continue;
					
					this.mSortedUsers.add(user);
					// property changes are handled
					((MUserObject)user).getUserProperties().addPropertyChangeListeners(usersView);
				}
				// Resetting the remembered column forces the fresh list to be sorted below.
				mCurrentSortColumn = null;
			}
			// Sorts again only when the table's sort column or direction differs from the last one
			// applied. A new order makes the filtered list stale, so it is cleared.
			if (getCurrentSortColumn() != mCurrentSortColumn || getCurrentSortDir() != mCurrentSortDir)
			{
				mCurrentSortColumn = getCurrentSortColumn();
				mCurrentSortDir = getCurrentSortDir();
				
				int currentSortColumnIdx = ((TableColumnsListener)mColumnsListener).getCurrentSortColumnIndex(getCurrentSortColumn());
				
				Collections.sort(this.mSortedUsers, new UserComparator(
						getColumns().getColumnSorter(currentSortColumnIdx)));

				mFilteredUsers = null;
			}
			
			if (mSortedUsers != null)
			{
				if (mFilteredUsers == null)
				{
					if (inputElement instanceof MUserDepartment)
					{
						mFilteredUsers = filterUsers(mSortedUsers, (MUserDepartment)inputElement);
					}
					else
					{
						mFilteredUsers = filterUsers(mSortedUsers, null);
					}
				}
				
				// The filtered list is built once and then reused until it is invalidated.
				return mFilteredUsers.toArray();
			}	
			return new String[] {};
		}

		/**
		 * @param index in the table
		 */
		public void updateElement(int index)
		{
			// Rebuilds the caches if needed before reading a row; the virtual table calls this for
			// each row it is about to show.
			getElements(mViewer.getInput());
			
			//mFilteredUsers is null if the current view is not a usersview but e.g. the globalroleview
			if (mFilteredUsers != null)
			{
				if (mFilteredUsers.size() > index)
				{
					Object child = mFilteredUsers.get(index);
					// A row is not replaced while the viewer is busy; out-of-range indexes are
					// ignored.
					if (!getTableViewer().isBusy())
					{
						getTableViewer().replace(child, index);
					}
				}
			}
			else
			{
				getTableViewer().setItemCount(0);
			}
		}
	}

	
	/**
	 * The department belongs to the previous server, so it is cleared before the base class
	 * reloads.
	 */
	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) 
	{
		resetCurrentDepartment();
		super.activeDescriptorChangedInternal(activeServerDescriptor);
	}
	
	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) 
	{
		resetCurrentDepartment();
		super.activeDescriptorUpdatedInternal(activeServerDescriptor);
	}
	
	private void resetCurrentDepartment()
	{
		mCurrentDepartment = null; 
	}


	protected TableColumn getCurrentSortColumn() {
		return getTable().getSortColumn();
	}

	protected int getCurrentSortDir() {
		return getTable().getSortDirection();
	}
	
	/**
	 * Created lazily on first use; the cast holds because it is only ever created as
	 * UsersTableColumns.
	 */
	protected UsersTableColumns getColumns() {
		if (mColumns == null)
			mColumns = new UsersTableColumns();
		return (UsersTableColumns)mColumns;
	}

	@Override
	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) 
	{
		super.selectionChanged(sourcepart, selection);
		/**
		 * track the department selected in the CompanyDepartmentView
		 */
		if (sourcepart instanceof CompanyDepartmentView) {

			// Cleared first, so a selection that isn't a department leaves no current department,
			// even though it still becomes the viewer's input.
			mCurrentDepartment = null;
			
			// An empty selection returns before updateUI, so the actions keep their previous
			// state.
			if(selection == null || selection.isEmpty())
				return;
			
			if (selection instanceof IStructuredSelection) {
				Object selected = ((IStructuredSelection) selection).getFirstElement();
				if(selected instanceof MUserDepartment) {
					mCurrentDepartment = (MUserDepartment)selected;
				}
				mViewer.setInput(selected);
			}
		}
		updateUI();
	}
	
	@Override
	protected void updateUI()
	{
		// Enablement rules: activate is enabled when any selected user is inactive and deactivate
		// when any is active. Adding needs a current department that is not a company.
		// Set-as-test-user looks only at the first selected user.
		boolean userSelected = mSelectedUsers != null && mSelectedUsers.size() > 0;

		if (isModificationAllowed())
		{
			boolean enableActivate = false;
			boolean enableDeactivate = false;
			// When modification is allowed, the selection is iterated directly, so mSelectedUsers
			// must be non-null here.
			for (MUserObject user : mSelectedUsers) 
			{
				if (user.getIsActive())
				{
					enableDeactivate = true;
				}
				else
				{
					enableActivate = true;
				}
			}
			mActionUserDeactivate.setEnabled(enableDeactivate);
			mActionUserActivate.setEnabled(enableActivate);

			mActionRemoveItem.setEnabled(userSelected);
			
			mActionCopyUser.setEnabled(userSelected);
			
			
			mActionAddUser.setEnabled(mCurrentDepartment == null ? 
					false : !(mCurrentDepartment instanceof MUserCompany));
			
			if (mCurrentDepartment == null ||
			   (mCurrentDepartment instanceof MUserCompany)) {
				mActionAddUser.setToolTipText(
						Messages.getString("UsersView.adduser_tooltip_disabled"));
			} else {
				mActionAddUser.setToolTipText(
						Messages.getString("UsersView.adduser_tooltip"));
			}
		} 
		else 
		{
			mActionUserDeactivate.setEnabled(false);
			mActionUserActivate.setEnabled(false);
			mActionRemoveItem.setEnabled(false);
			mActionAddUser.setEnabled(false);
			mActionAddUser.setToolTipText(
					Messages.getString("UsersView.adduser_tooltip_disabled"));
			mActionCopyUser.setEnabled(false);
		}

		mActionExportUsers.setEnabled(userSelected && isModificationAllowed());
		
		mActionSetAsTestUser.setEnabled(userSelected && !mSelectedUsers.get(0).isNew());
		
		// Search is enabled only with a sort column, because filterUsers matches the search
		// against that column.
		mSearchText.setEnabled(getCurrentSortColumn() != null);

		setContentDescription(getCurrentDepartmentLabel());
		
		super.updateUI();
	}
	
	/**
	 * Gives the title plus the department name, a no-department hint when a server is connected,
	 * and otherwise an empty string.
	 */
	private String getCurrentDepartmentLabel() 
	{
		if (mCurrentDepartment != null)
		{
			StringBuffer s = new StringBuffer(Messages.getString("Users.title"));
			s.append(mCurrentDepartment.getName());
			return s.toString();
		}
		else if (getMTextActivationServer() != null)
		{
			return Messages.getString("Users.title_no_department_selected");
		}
		
		return "";
	}

	@Override
	protected void refreshViewContents()
	{
		// A full refresh clears the search, so every user of the department shows again.
		mSearchStr = "";
		if (mSearchText != null)
			mSearchText.setText(mSearchStr);
		refreshListInternal(false, true);
	}
	
	/**
	 * Waits for any loader thread to end before the caches are cleared, so no load is running
	 * against lists being rebuilt. With reloadProperties, or when no department is chosen, the
	 * view site is set as input, which drops the cached users. A chosen department is then set as
	 * input again so its users reappear.
	 */
	@Override
	protected void refreshListInternal(boolean reloadItems, boolean reloadProperties) 
	{
		refreshColumns();
		
		if( mViewer != null) 
		{
			if (mUserLoaderThread != null)
			{
				try
				{
					mUserLoaderThread.join();
				}
				catch (InterruptedException e)
				{
				}
			}
			
			((ViewContentProvider)mViewer.getContentProvider()).invalidateFilter(reloadItems);
			
			if (reloadProperties || mCurrentDepartment == null)
				mViewer.setInput(getViewSite());
			
			//if a department is selected,
			//restore its users in table 
			if(mCurrentDepartment != null) {
				mViewer.setInput(mCurrentDepartment);
			}
			
			if(reloadProperties)
			{
				// if the contents of this view are reloaded from the server also the property section
				// has to be refreshed
				IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The property sheet page is refreshed only if it is tabbed and has a current tab.
				if(activePage != null)
				{
					PropertySheet view = (PropertySheet)activePage.findView(CommonPlugin.getPropertiesViewID());
					if(view != null)
					{
						IPage propertyPage = view.getCurrentPage();
						if((propertyPage instanceof TabbedPropertySheetPage) && 
								((TabbedPropertySheetPage)propertyPage).getCurrentTab() != null )
						{
							((TabbedPropertySheetPage)propertyPage).refresh();
						}
					}
				}
			}
			
			mViewer.refresh();
			
			updateUI();
		}
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) 
	{
		// The changes are applied first, then the list and its properties are reloaded from the
		// server.
		applyChanges();
		
		refreshListInternal(false, true);
	}
	
	/**
	 * Identity for the viewer's hash lookup. Strings are equal by value, FolderRoleRights by role
	 * name and FolderUserRights by user guid, compared through this same method so null names are
	 * handled. Objects of different classes, and any other objects that are not the same instance,
	 * are unequal.
	 */
	protected IElementComparer getComparer() {
		return new IElementComparer() {
			@Override
			public boolean equals(Object left, Object right) {
				if (left == right)
					return true;
				if (left == null || right == null)
					return false;
				if (left.getClass() != right.getClass())
					return false;
				
				if (left instanceof String) {
					return left.equals(right);
				}

				// FolderRoleRights are compared by role name,
				// FolderUserRights by user guid
				if (left instanceof FolderRoleRights) {
					FolderRoleRights roleRights = (FolderRoleRights)left;
					FolderRoleRights otherRole = (FolderRoleRights)right;
					return equals(roleRights.getRole().getName(), otherRole.getRole().getName());
				}
				if (left instanceof FolderUserRights) {
					FolderUserRights userRights = (FolderUserRights)left;
					FolderUserRights otherUser = (FolderUserRights)right;
					return equals(userRights.getUser().getGuid(), otherUser.getUser().getGuid());
				}
				
				// all other objects are not treated as equal
				return false;	
			}

			@Override
			public int hashCode(Object element) {
				if (element != null) {
					return element.hashCode();
				}
				return 0;
			}
		};
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	/**
	 * Remove the given new user object via the operation handler.
	 */
	@Override
	public void removeFromList(MUserObject user) {
		mOperationHandler.removeNewUserObject(user, null);
	}

	
	/**
	 * If the key of a department changes, the dirty users which still reference
	 * the old department key get the new key as their department.
	 */
	@Override
	public void updateReferences(MUserObject userObj, Object newKey) {
		super.updateReferences(userObj, newKey);
		// Only an Integer key, a department key, triggers the update. Each dirty object is cast to
		// MTextUser, so the dirty map must hold only such users.
		for (MUserObject user : mDirtyUserObjects.keySet()) {
			if (userObj.getKey() instanceof Integer) {
				MTextUser mTextUser = (MTextUser)user;
				Integer oldKey = (Integer)userObj.getKey();
				// The old key is unboxed, so the comparison is between two int values.
				if (mTextUser.getDepartmentKey() == oldKey.intValue()) {
					mTextUser.getUserProperties().setProperty(null, UserProperty.DEPARTMENT, newKey);
				}
			}
		}
	}
	
	@Override 
	void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone) {
		// nothing to do
	}
	
	/**
	 * The new user goes into the current department; updateUI enables this action only when that
	 * department exists and is not a company.
	 */
	public void addNewUser(){
		doAction(new MUserAddOperation(mCurrentDepartment, ObjectType.PARTICIPANT), 
				true,
				UserProperty.UserPropertyType.LOGINID);
	}

	@Override
	protected Object getItemData(int idx) {
		// Returns null for an index past the last row instead of failing.
		if (getTable().getItemCount() > idx) {
			return getTable().getItem(idx).getData();
		}
		return null;
	}
	
	@Override
	protected String getObjectName(Object object) {
		// Names a user object by its short name; any other object has no name here.
		if (object instanceof MUserObject) {
			MUserObject user = (MUserObject)object;
			UserProperties userProperties = user.getUserProperties();
			return userProperties.getStringPropertyValue(UserProperty.SHORTNAME, null);
		}
		return null;
	}
}
