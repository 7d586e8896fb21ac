/*
 * Shows and edits the permission and configuration attributes of the user objects selected in the
 * workbench, as one section of a tabbed property sheet. createControls builds check boxes with
 * reset buttons, a default-folder field with a folder chooser, and a favorites-access combo, and
 * registers each control under a RightEntry in mControlMap. setInput collects the selected
 * MUserObjects and subscribes this section to their property changes. refresh resolves each
 * entry's attribute definition key, merges the values of all selected objects and updates the
 * controls. Edits go through processEvent, which writes key-based ATTRIBUTES entries, and the
 * resulting change callbacks call refresh again; clear unsubscribes on hide and dispose.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderNotFoundException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.views.IActivationServerProvider;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.dialogs.FolderSelectionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class MTextRightsPropertySection extends AbstractPropertySection implements IUserPropertiesChangeListener {

	/**
	 * Current selection; each object has this section registered as a property change listener
	 * until clear removes it.
	 */
	private List<MUserObject> mMuserObjects = new ArrayList<MUserObject>();


	public MTextRightsPropertySection() {
		super();
	}

	@Override
	public void dispose() {
		// Unregisters from every selected object before the widgets go away, so no callback
		// reaches a disposed section.
		clear();
		super.dispose();
	}

	@Override
	public void aboutToBeHidden() {
		super.aboutToBeHidden();
		// A hidden section stops receiving change callbacks; the next setInput fills the list
		// again.
		clear();
	}

	/**
	 * Shared by the check boxes and the favorites combo; processEvent finds the RightEntry in the
	 * control's data.
	 */
	private SelectionListener listener = new SelectionListener() {
		public void widgetSelected(SelectionEvent e) {
			processEvent((Control)e.getSource());
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	};
	/**
	 * Reset button handler: removing the object's own ATTRIBUTES entry makes refresh fall back to
	 * the role value or the entry's default. mDefKey is 0 when refresh found no attribute
	 * definition for the name, or when it never ran while connected.
	 */
	private SelectionListener setDeflistener = new SelectionListener() {
		public void widgetSelected(SelectionEvent e) {
			Button source = (Button) e.getSource();
			RightEntry rightEntry = (RightEntry)source.getData();
			if ( rightEntry.mDefKey != 0 ) {
				for ( MUserObject userObj : mMuserObjects ) {
					if ( getOperationHandler().canSetAttrValue(userObj, rightEntry.mDefKey) ) {
						userObj.getUserProperties().removeKeyBasedPropertyValue(userObj, UserProperty.ATTRIBUTES, rightEntry.mDefKey );
					}
				}
			} else {
				CommonPlugin.errorMessage(getClass(), Messages.getString("MTextRightsPropertySection.S_ERROR_PROP"), Messages.getString("MTextRightsPropertySection.S_CREATE_ATTRIBUTES"));
			}
		}
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	};

	/**
	 * Per-control state that refresh rebuilds from the selection and that the listeners read back
	 * from the widget data.
	 */
	class RightEntry {
		String mPermision = null;
		/**
		 * Merged value over all selected objects; null after refresh means the objects disagree or
		 * nothing was found.
		 */
		Object mValue = null;
		Object mDefaultValue = null;
		/**
		 * False until the first selected object has been merged in during refresh.
		 */
		boolean mValueSet = false;
		/**
		 * True when the object's own ATTRIBUTES map holds a value, not only a role value; drives
		 * the bold font and the reset button.
		 */
		boolean mUserValSet = false;
		boolean mReadOnly = false;
		/**
		 * Server key of the attribute definition for mPermision, or 0 if none exists.
		 */
		int mDefKey;
		public RightEntry( String perm, Object value, Object defaultValue ) {
			mPermision = perm;
			mValue = value;
			mDefaultValue = defaultValue;
		}
		public RightEntry( UserPermission perm ) {
			this( perm.getMUserAttrName(), null, perm.getDefaultValue() );
		}
	}
	/**
	 * Used for the default folder: when no attribute value exists, refresh reads the
	 * MTXDEFAULTFOLDER user property instead of using the default value.
	 */
	class PropertyRightEntry extends RightEntry {
		public UserProperty mProp;
		public PropertyRightEntry(String perm, UserProperty prop, Object value, Object defaultValue) {
			super(perm, value, defaultValue);
			mProp = prop;
		}
	}
	/**
	 * Keys are compared by identity, since RightEntry does not override equals or hashCode;
	 * iteration order is unspecified.
	 */
	private HashMap<RightEntry, Control[]> mControlMap;
	/**
	 * Only check-box entries get a reset button, so lookups for the folder and combo entries
	 * return null.
	 */
	private HashMap<RightEntry, Control> mDefaultButtonMap;
	
	/**
	 * Fills two cells of the two-column grid, the check box and then its reset button; both carry
	 * the same entry as data.
	 */
	void createBooleanCheckWdg( Composite parent, String label, RightEntry rightEntry ) {
		Button createButton = getWidgetFactory().createButton(parent, label, SWT.CHECK);
		createButton.addSelectionListener(listener );
		createButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		createButton.setData(rightEntry);
		mControlMap.put(rightEntry, new Control[] {createButton});
		Button setDefButton = getWidgetFactory().createButton(parent, "", SWT.PUSH);
		setDefButton.setImage(MUserPlugin.getImage("icons/reset_small.gif"));
		setDefButton.setToolTipText(Messages.getString("MTextRightsPropertySection.ResetToDefault"));
		setDefButton.addSelectionListener(this.setDeflistener);
		setDefButton.setData(rightEntry);
		mDefaultButtonMap.put(rightEntry, setDefButton);
	}
	/**
	 * Returns the qualified name of the chosen folder, or null if the dialog is cancelled, nothing
	 * is selected, or the server cannot be reached.
	 */
	private String selectFolderDlg( String initPath ) {
		
		final MTextActivationServer activationServer = getOperationHandler().getMTextActivationServer();
		
		FolderSelectionDialog dlg = new FolderSelectionDialog(getPart().getSite().getShell(), new IActivationServerProvider() {
			public MTextActivationServer getMTextActivationServer() {
				return activationServer;
			}
			public void handleCommunicationError(MTextRuntimeException e) {
				getOperationHandler().handleCommunicationError(e);
			}
		});
		AbstractFolder selectedFldr = null;
		// A path that is not found or rejected leaves the preselection null, and the dialog opens
		// without one.
		try {
			selectedFldr = activationServer.getRootFolder().getFolderByName(initPath);
		} catch (FolderNotFoundException e1) {
		} catch (MTextCommunicationException | MTextInstanceClosedException o) {
			// Communication failures are reported through the handler and the dialog is not
			// opened.
			getOperationHandler().handleCommunicationError((MTextRuntimeException) o);
			return null;
		} catch (IllegalArgumentException e1) {
		}
		if ( dlg.open(selectedFldr) == Window.OK ) {
			AbstractFolder selectedFolder = dlg.getSelectedFolder();
			if (selectedFolder != null)
				return selectedFolder.getQualifiedName();
		}
		return null;
	}
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// The rights group is attached 5 pixels inside the left, top and right edges; the
		// configuration group is placed 5 pixels below it.
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		FormData fd_composite = new FormData();
		fd_composite.right = new FormAttachment(100, -5);
		fd_composite.top = new FormAttachment(0, 5);
		fd_composite.left = new FormAttachment(0, 5);

		Group grpRights = getWidgetFactory().createGroup(composite, Messages.getString("MTextRightsPropertySection.Rights"));
		grpRights.setLayout(new GridLayout(2, false));
		grpRights.setLayoutData(fd_composite);

		//map to store the rights with their corresponding controls
		mControlMap = new HashMap<RightEntry, Control[]>();
		mDefaultButtonMap = new HashMap<RightEntry, Control>();
		// Entries are built from UserPermission, so the attribute name and default value come from
		// the permission constant.
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Document_admin"), new RightEntry(UserPermission.DOCUMENT_ADMIN));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Package_admin"), new RightEntry(UserPermission.PACKAGE_ADMIN));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.User_rights_admin"), new RightEntry(UserPermission.USER_RIGHTS_ADMIN));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Use_client_api"), new RightEntry(UserPermission.USE_CLIENT_API));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Use_server_api"), new RightEntry(UserPermission.USE_SERVER_API));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Use_control_center"), new RightEntry(UserPermission.USE_CONTROL_CENTER));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Use_M/Text_GUI"), new RightEntry(UserPermission.USE_MTEXT_GUI));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Manage_offline_printing"), new RightEntry(UserPermission.MANAGE_OFFLINE_PRINTING));
		createBooleanCheckWdg(grpRights, Messages.getString("MTextRightsPropertySection.Use_contenthub"), new RightEntry(UserPermission.USE_CONTENTHUB));
		
		Group grpConfiguration = getWidgetFactory().createGroup(composite, Messages.getString("MTextRightsPropertySection.Configuration"));
		grpConfiguration.setLayout(new GridLayout(3, false));
		FormData fd_grpConfiguration = new FormData();
		fd_grpConfiguration.right = new FormAttachment(100, -5);
		fd_grpConfiguration.top = new FormAttachment(grpRights, 5);
		fd_grpConfiguration.left = new FormAttachment(0, 5);
		grpConfiguration.setLayoutData(fd_grpConfiguration);
		getWidgetFactory().createCLabel(grpConfiguration, Messages.getString("MTextRightsPropertySection.Default_folder"));
		final Text defFldrCtrl = getWidgetFactory().createText(grpConfiguration, "", SWT.PUSH);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		layoutData.horizontalSpan = 0;
		defFldrCtrl.setLayoutData(layoutData);
		// Default value "" is only used when neither a role nor the object supplies a value and
		// the property fallback does not apply.
		PropertyRightEntry rightentry = new PropertyRightEntry("Attribute.Config.MText.homeFolder", UserProperty.MTXDEFAULTFOLDER, null, "");
		defFldrCtrl.setData(rightentry);

		//Folderselektor anhängen
		final Button selectFolderButton = getWidgetFactory().createButton(grpConfiguration, "...", SWT.PUSH);
		// The folder value is written only after a folder is chosen in the dialog; the text field
		// itself has no listener.
		selectFolderButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				String s = selectFolderDlg( defFldrCtrl.getText() );
				if ( s != null ) {
					defFldrCtrl.setText( s );
					processEvent(defFldrCtrl);
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		} );
		// The chooser button is registered with the entry so refresh enables and disables it
		// together with the text.
		mControlMap.put(rightentry,  new Control[] {defFldrCtrl, selectFolderButton});

		// Favorites access rights
		getWidgetFactory().createCLabel(grpConfiguration, Messages.getString("MTextRightsPropertySection.Favorites_access"));
		// Item order matters: indices 0, 1 and 2 map to "a", "n" and "r" in processEvent and
		// refresh.
		CCombo favoriteAccessCombo = getWidgetFactory().createCCombo(grpConfiguration, SWT.BORDER);
		favoriteAccessCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		favoriteAccessCombo.addSelectionListener(listener);
		favoriteAccessCombo.add(Messages.getString("MTextRightsPropertySection.all"));
		favoriteAccessCombo.add(Messages.getString("MTextRightsPropertySection.none"));
		favoriteAccessCombo.add(Messages.getString("MTextRightsPropertySection.read_only"));
		RightEntry key = new RightEntry("Attribute.Rights.MText.FavoritesAccess", null, "");
		mControlMap.put(key, new Control[] {favoriteAccessCombo});
		favoriteAccessCombo.setData(key);
	}
	private void clear() {
		// Removes this listener from each object before dropping the references.
		for ( MUserObject user : mMuserObjects)
			user.getUserProperties().removePropertyChangeListeners(this);
		mMuserObjects.clear();
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {

		// A selection that is not structured leaves the previous objects and their listeners in
		// place.
		if (selection instanceof IStructuredSelection) {
			Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
			// Clearing first prevents registering twice on objects that stay selected.
			clear();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				if (next instanceof MUserObject) {
					mMuserObjects.add(((MUserObject) next));
					((MUserObject) next).getUserProperties().addPropertyChangeListeners(this);
				}
			}
		}
		super.setInput(part, selection);
	}

	/**
	 * Looked up on every call, so the section always uses the handler that is current at that
	 * moment.
	 */
	protected static MUserOperationHandler getOperationHandler() {
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
	}

	@Override
	public void refresh() {
		MUserOperationHandler currentMUserOperationHandler = getOperationHandler();
		// Resets the merged state so values from the previous selection do not leak into this
		// pass.
		for ( RightEntry right : mControlMap.keySet() ) {
			right.mValue = null;
			right.mValueSet = false;
		}
		// determine the definition key of the attribute to display
		if ( currentMUserOperationHandler.isConnected() ) {
			for ( RightEntry right : mControlMap.keySet() ) {
				IMUserHelper mUserHelper = currentMUserOperationHandler.getMUserHelper();
				MUserAttributeDefinition attrDef = mUserHelper.getAttributeDefinitionByFullName(right.mPermision);
				right.mDefKey = attrDef == null ? 0 : (int) attrDef.getKey();
			}
		}
		for ( MUserObject userObject : mMuserObjects ) {
			Map<Object, Object> userRoleElements;
			// Role values are fetched only for MTextUser objects and only when connected.
			if(userObject instanceof MTextUser && currentMUserOperationHandler.isConnected()) {
				userRoleElements = currentMUserOperationHandler.getUserRolesAttributeValues((MTextUser)userObject);
			}
			else {
				userRoleElements = null;
			}
			KeyBasedProperty prop = currentMUserOperationHandler.requestKeyBasedProperty(userObject, UserProperty.ATTRIBUTES);
			Map<Object, Object> elements = null;
			if ( prop != null )
				elements = prop.getElements();
			for ( RightEntry right : mControlMap.keySet() ) {
				Object val = null;
				right.mUserValSet = false;
				boolean readOnly = false;
				// An own attribute value replaces the role value; an entry with key 0 never reads
				// either map.
				if ( right.mDefKey != 0 ) {
					val = userRoleElements == null ? null : userRoleElements.get(right.mDefKey);
					if ( elements != null ) {
						Object user = elements.get(right.mDefKey);
						if ( user instanceof ResultAttributeInformation ) {
							val = user;
							right.mUserValSet = true;
						}
					}
				}
				// Read-only only when the value may not be overwritten and the object is an
				// MTextUser.
				if ( val instanceof ResultAttributeInformation ) {
					ResultAttributeInformation attrVal = (ResultAttributeInformation) val;
					val = attrVal.getValue();
					readOnly = !attrVal.getCanBeOverWritten() && userObject instanceof MTextUser;
				} else if ( right instanceof PropertyRightEntry) {
					val = currentMUserOperationHandler.getPropertyValue(userObject, UserProperty.MTXDEFAULTFOLDER, new ArrayList<UserProperty<?>>() {
						{
							add(UserProperty.MTXDEFAULTFOLDER);
						}
					} );
				} else {
					val = right.mDefaultValue;
				}
				// The first object sets value and read-only state; any later object with a
				// different value sets mValue to null, which then stays null. Example: two users
				// with true and false give null, shown as a grayed check box.
				if ( right.mValueSet ) {
					if ( right.mValue != null && !right.mValue.equals(val) ) {
						right.mValue = null;
					}
				} else {
					right.mValueSet = true;
					right.mValue = val;
					right.mReadOnly = readOnly;
				}
			}
		}
		for ( Map.Entry<RightEntry, Control[]> rightSet : mControlMap.entrySet() ) {
			Control[] keys = rightSet.getValue();
			RightEntry rightEntry = rightSet.getKey();
			Object value = rightEntry.mValue;
			// Controls are disabled when the handler is read-only or the first merged value could
			// not be overwritten.
			boolean readOnly = getOperationHandler().isReadOnly() || rightEntry.mReadOnly;
			//we have 3 types: the check button, the default folder text and the combo
			for ( Control key : keys ) {
				if ( key instanceof Button) {
					Button button = (Button) key;
					if ( (button.getStyle() & SWT.CHECK) != 0 ) {
						// A null (mixed) value shows as grayed and selected.
						button.setGrayed( value == null );
						button.setFont( !rightEntry.mUserValSet ? JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT) : JFaceResources.getFontRegistry().getBold((JFaceResources.DEFAULT_FONT)));
						if ( value != null )
							button.setSelection(((Boolean)value).booleanValue());
						else
							button.setSelection(true);
					}
					Control control = mDefaultButtonMap.get(rightEntry);
					if (control != null)
						control.setEnabled( !readOnly && rightEntry.mUserValSet );
					button.setEnabled(!readOnly);
				} else if ( key instanceof Text) {
					Text text = (Text) key;
					if ( value != null )
						text.setText( (String) value );
					else
						text.setText("");
					text.setEnabled(!readOnly);
				} else if ( key instanceof CCombo) {
					CCombo text = (CCombo) key;
					// A null or unknown code selects index 0, the first item.
					if ( value != null )
						if ( "a".equalsIgnoreCase((String) value) )
							text.select(0);
						else if ( "n".equalsIgnoreCase((String) value) )
							text.select(1);
						else if ( "r".equalsIgnoreCase((String) value) )
							text.select(2);
						else
							text.select(0);
					else
						text.select(0);
					text.setEnabled(!readOnly);
				}
			}
		}
		super.refresh();
	}

	/**
	 * Only key-based ATTRIBUTES changes affect what this section shows.
	 */
	public void propertyChanged(Object changedUser, UserProperty<?> property, Object oldValue, Object newValue) {
		// Do nothing for a single value property
	}

	/**
	 * Every key-based callback with a non-null user rebuilds the whole section rather than one
	 * control.
	 */
	public void KeyBasedPropertyChanged(Object changedUser, UserProperty<?> property, Object key, Object oldValue, Object newValue) {
		if ( changedUser != null )
			refresh();
	}

	public void KeyBasedPropertyRemoved(Object changedUser, UserProperty<?> property, Object key, Object oldValue) {
		if ( changedUser != null )
			refresh();
	}

	public void KeyBasedPropertyAdded(Object changedUser, UserProperty<?> property, Object key, Object newValue) {
		if ( changedUser != null )
			refresh();
	}

	/**
	 * Turns the control's state into an attribute value and writes it under the entry's key for
	 * each selected object the handler allows.
	 */
	private void processEvent(Control c) {

		RightEntry rightEntry = (RightEntry) c.getData();
		Object val = null;
		if (c instanceof Button) {
			Button source = (Button) c;
			// Ungraying lets a click on a mixed check box show a definite state.
			if ( source.getGrayed() )
				source.setGrayed(false);
			// Autoboxed to Boolean, matching the cast refresh applies when reading check-box
			// values back.
			val = source.getSelection();
		} else if (c instanceof CCombo) {
			// With no item selected the index is -1 and val stays null, which is written as is.
			switch ( ((CCombo)c).getSelectionIndex() ) {
			case 0:
				val = "a";
				break;
			case 1:
				val = "n";
				break;
			case 2:
				val = "r";
				break;
			default:
				break;
			}
			
		} else if (c instanceof Text) {
			Text t = (Text) c;
			val = t.getText();
		} else
			return;
		if ( rightEntry.mDefKey != 0 ) {
			for ( MUserObject userObj : mMuserObjects ) {
				// Objects the handler rejects are skipped without a message.
				if ( getOperationHandler().canSetAttrValue(userObj, rightEntry.mDefKey) ) {
					userObj.getUserProperties().setOrAddKeyBasedProperty(userObj, UserProperty.ATTRIBUTES, rightEntry.mDefKey, new ResultAttributeInformation( true, val ) );			
				}
			}
		} else {
			// Key 0 means no attribute definition was found for this entry, so nothing is written.
			CommonPlugin.errorMessage(getClass(), Messages.getString("MTextRightsPropertySection.S_ERROR_PROP"), Messages.getString("MTextRightsPropertySection.S_CREATE_ATTRIBUTES"));
		}
	}

}
