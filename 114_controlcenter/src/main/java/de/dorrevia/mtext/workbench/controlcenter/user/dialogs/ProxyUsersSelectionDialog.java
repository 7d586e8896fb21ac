/*
 * Lets the user edit a list of proxy users in place through two side-by-side panels. The left
 * panel shows users not yet in the list and the right shows those already in it; both panels hold
 * the same list object as this dialog. Add, Remove or a double-click changes that shared list and
 * refreshes both trees, whose filters then place each user on one side. OK hands the current list
 * to the base dialog, Cancel restores the contents it had at construction, and closing stores each
 * panel's tree mode.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class ProxyUsersSelectionDialog extends UserObjectSelectionDialog {
	/**
	 * Keys in this dialog's settings section that hold each panel's show-as-tree flag;
	 * loadSettings reads them and saveSettings writes them on close.
	 */
	private static final String KEY_SHOW_AS_TREE_ALL_USERS	= "AllShowAsTree";	
	private static final String KEY_SHOW_AS_TREE_PROXY_USERS	= "ProxyShowAsTree";
	private UserObjectSelectionPanel mSelectionPanelAllUsers;
	private UserObjectSelectionPanel mSelectionPanelProxyUsers;
	private List<MTextUser> mProxyUsers;
	private List<MTextUser> mOriginalProxyUsers;
	/**
	 * Selection saved from whichever tree last lost focus. The Add and Remove mouse handlers act
	 * on this value, not on the trees' live selections, because each tree clears its selection
	 * when focus leaves it.
	 */
	private ISelection mSelectedUsers;
	private Button mAddButton;
	private Button mRemoveButton;

	public ProxyUsersSelectionDialog(final Shell parentShell,
			final MTextActivationServer textActivationServer,
			final boolean multiSelect,
			final List<MTextUser> proxyUsers) {
		super(parentShell, textActivationServer, multiSelect);
		// The caller's list is kept, not copied: both panels and modifyProxyUsers work on this
		// same object, so the caller sees edits as they happen, while the copy below lets
		// cancelPressed restore the starting contents.
		this.mProxyUsers = proxyUsers;
		this.mOriginalProxyUsers = new ArrayList<MTextUser>(proxyUsers);
	}

	@Override
	protected ITreeContentProvider createProvider() {
		return new UsersViewContentProvider(null);
	}

	protected Control createDialogArea(final Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);
		final Composite middle = new Composite(composite, SWT.NONE);
		middle.setLayout(new GridLayout(3, false));
		middle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		/* for all users */
		final Group leftGroup = new Group(middle, SWT.NONE);
		leftGroup.setText(Messages.getString("ProxyUsersSelectionDialog.USERS_FOR_SELECTION")); //$NON-NLS-1$
		leftGroup.setLayout(new GridLayout(1, false));
		leftGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// false makes this panel list only users missing from the shared list.
		this.mSelectionPanelAllUsers = new ProxyUsersSelectionPanel(leftGroup, this.mTextActivationServer, this.mMultiSelect,
				this.mExternalFilter, this.mProxyUsers, false, getProvider());
		this.mSelectionPanelAllUsers.initialize(leftGroup);
		/* add/remove buttons */
		final Composite buttons = new Composite(middle, SWT.NONE);
		buttons.setLayout(new GridLayout(1, false));
		this.mAddButton = new Button(buttons, SWT.PUSH);
		this.mAddButton.setText(Messages.getString("ProxyUsersSelectionDialog.ADD")); //$NON-NLS-1$
		this.mAddButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		this.mAddButton.setEnabled(false);
		this.mAddButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(final Event event) {
				modifyProxyUsers(mSelectedUsers, false);
			}
		});
		this.mRemoveButton = new Button(buttons, SWT.PUSH);
		this.mRemoveButton.setText(Messages.getString("ProxyUsersSelectionDialog.REMOVE")); //$NON-NLS-1$
		this.mRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		this.mRemoveButton.setEnabled(false);
		this.mRemoveButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(final Event event) {
				modifyProxyUsers(mSelectedUsers, true);
			}
		});
		/* for already added proxy users */
		final Group rightGroup = new Group(middle, SWT.NONE);
		rightGroup.setText(Messages.getString("ProxyUsersSelectionDialog.PROXY_USERS")); //$NON-NLS-1$
		rightGroup.setLayout(new GridLayout(1, false));
		rightGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// true makes this panel list only users already in the shared list; because both panels
		// get the same list, the two sides stay complementary.
		this.mSelectionPanelProxyUsers = new ProxyUsersSelectionPanel(rightGroup, this.mTextActivationServer, this.mMultiSelect,
				this.mExternalFilter, this.mProxyUsers, true, getProvider());
		this.mSelectionPanelProxyUsers.initialize(rightGroup);
		
		// Selecting in either tree enables only the button that moves users away from that side.
		this.mSelectionPanelAllUsers.mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				mRemoveButton.setEnabled(false);
				mAddButton.setEnabled(true);
			}
		});
		this.mSelectionPanelProxyUsers.mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				mRemoveButton.setEnabled(true);
				mAddButton.setEnabled(false);
			}
		});

		
		// A double-click uses the event's own selection, so it does not depend on the value saved
		// on focus loss.
		this.mSelectionPanelAllUsers.mTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				modifyProxyUsers(event.getSelection(), false);
			}});
		this.mSelectionPanelProxyUsers.mTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				modifyProxyUsers(event.getSelection(), true);
			}});
		
		// The selection must be stored before deselectAll clears the tree; reversing the two lines
		// would store an empty selection.
		this.mSelectionPanelProxyUsers.mTree.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				mSelectedUsers = mSelectionPanelProxyUsers.mTreeViewer.getSelection();
				mSelectionPanelProxyUsers.mTree.deselectAll();
				mRemoveButton.setEnabled(false);
				mAddButton.setEnabled(false);
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		this.mSelectionPanelAllUsers.mTree.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				mSelectedUsers = mSelectionPanelAllUsers.mTreeViewer.getSelection();
				mSelectionPanelAllUsers.mTree.deselectAll();
				mRemoveButton.setEnabled(false);
				mAddButton.setEnabled(false);
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		return composite;
	}

	/**
	 * Adds or removes each MTextUser in the selection and skips departments and other elements.
	 * Both trees are refreshed even for a null or empty selection, and their filters re-check
	 * membership, so an added user leaves the left tree and appears in the right one. Both buttons
	 * end disabled until a tree is selected again.
	 */
	private void modifyProxyUsers(ISelection selectionUsers, boolean isRemove) {
		if (selectionUsers!=null && !selectionUsers.isEmpty()) {
			for(Iterator iterator = ((IStructuredSelection) selectionUsers).iterator(); iterator.hasNext();) {
				Object userObject = iterator.next();
				if(userObject instanceof MTextUser){
					if(isRemove){
						this.mProxyUsers.remove(userObject);			
					} else{
						this.mProxyUsers.add((MTextUser) userObject);
					}
				}
			}
		}
		mSelectionPanelProxyUsers.mTreeViewer.refresh();		
		mSelectionPanelAllUsers.mTreeViewer.refresh();
		mRemoveButton.setEnabled(false);
		mAddButton.setEnabled(false);
		
	}

	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("ProxyUsersSelectionDialog.PROXY_USERS_SELECTION")); //$NON-NLS-1$
	}

	protected Point getInitialSize() {
		return DialogUtils.computeDefaultSize(getShell(), new Point(800, 500));
	}

	/**
	 * Copies the proxy users into a list of the base type MUserObject for super.okPressed; an
	 * empty list gives an empty result.
	 */
	protected void okPressed() {
		final ArrayList<MUserObject> result = new ArrayList<MUserObject>();
		if (!this.mProxyUsers.isEmpty())	{
			for (MUserObject mUserObject : this.mProxyUsers) {
				result.add(mUserObject);	
			}
		}
		super.okPressed(result);
	}

	/**
	 * Restores in place with clear and addAll rather than reassigning, because the caller and both
	 * panels hold this same list object.
	 */
	protected void cancelPressed() {
		this.mProxyUsers.clear();
		this.mProxyUsers.addAll(this.mOriginalProxyUsers);
		super.cancelPressed();
	}

	 /**
	  * Reads the show-as-tree flags into both panels, so it must run after createDialogArea has
	  * built them. Without a saved section the panels keep their current values, and a missing key
	  * reads as false.
	  */
	 public void loadSettings(){
		 final IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		 final IDialogSettings section = settings.getSection(this.getSectionName());
		 if(section != null){
				 this.mSelectionPanelAllUsers.mShowAsTree = section.getBoolean(ProxyUsersSelectionDialog.KEY_SHOW_AS_TREE_ALL_USERS);
				 this.mSelectionPanelProxyUsers.mShowAsTree = section.getBoolean(ProxyUsersSelectionDialog.KEY_SHOW_AS_TREE_PROXY_USERS);
			} 
	}

	 /**
	  * Creates the section on the first save, then writes both flags under the keys above.
	  */
	 public void saveSettings(){	
		 final IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
		 IDialogSettings section = settings.getSection(this.getSectionName());
		 if (section == null){
			 section = settings.addNewSection(this.getSectionName());
		} 		
		section.put(ProxyUsersSelectionDialog.KEY_SHOW_AS_TREE_ALL_USERS, this.mSelectionPanelAllUsers.mShowAsTree);
		section.put(ProxyUsersSelectionDialog.KEY_SHOW_AS_TREE_PROXY_USERS, this.mSelectionPanelProxyUsers.mShowAsTree);
	 
	}

	/**
	 * Saves the panel modes, then closes through the base class's onlyClose.
	 */
	public boolean close() {
		this.saveSettings();
		return super.onlyClose();
	}

}
