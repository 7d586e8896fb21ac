/*
 * Builds a modal folder-and-document picker that serves as the open dialog, the single save-as
 * dialog and the multi-document save dialog, chosen by the DialogType given at construction.
 * Choosing a folder in the tree reaches folderChanged, which calls setCurrentFolder to load that
 * folder's list and rights into the list UI. Clicks in the list copy a name into the text field,
 * and every edit re-evaluates the OK button through checkValues and checkUserRights. Callers call
 * setInitialDocument, then execute, then read getDocumentName, isOverwriteConfirmed and isReadOnly
 * or isForAll. destroy undoes the storage-listener registration made in the constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.AbstractDocumentListPanelListener;
import de.dorrevia.mtext.editor.ui.AbstractDocumentTreeListener;
import de.dorrevia.mtext.editor.ui.AbstractWindow;
import de.dorrevia.mtext.editor.ui.DocumentListAction;
import de.dorrevia.mtext.editor.ui.DocumentListComponentResource;
import de.dorrevia.mtext.editor.ui.DocumentListOptions;
import de.dorrevia.mtext.editor.ui.EmptyDocumentTreeRoot;
import de.dorrevia.mtext.editor.ui.FolderActionData;
import de.dorrevia.mtext.editor.ui.IDocumentListPanelListener;
import de.dorrevia.mtext.editor.ui.IDocumentTreeListener;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.MTextDocumentListUI;
import de.dorrevia.mtext.editor.ui.SwingDocumentListTablePanel;
import de.dorrevia.mtext.editor.ui.SwingDocumentListTreePanel;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingPopupMenu;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Swing implementation of the "save as" and the "open" dialogs.
 * 
 */
public class SwingSaveAsDialog extends SwingUIDialog implements
		ISaveAsDialog, IOpenDialog {
	
	private static final long serialVersionUID = -1517697384325005636L;

	/**
	 * Name of the sub-storage, under the UI's option storage, from which the document list UI
	 * options are loaded.
	 */
	private static final String OPTION_STORAGE_NAME = "list";

	private JPanel panelMain = null;

	private SwingOkCancelPanel panelOkCancel = null;

	private JPanel panelContent = null;

	private SwingDocumentListTablePanel panelDocumentList = null;

	private SwingDocumentListTreePanel panelFolderTree = null;

	private JPanel panelNameEntry = null;

	private JLabel labelNameCaption = null;

	private JTextField editDocumentName = null;

	private JCheckBox chkReadOnly = null;

	/**
	 * Supplies the root folder, name validation, the maximum name length and the final
	 * DocumentName. When it is null, initialize installs neither the length filter nor the OK
	 * gating, and checkValues skips name validation.
	 */
	private IServerSideProvider mProvider;

	/**
	 * Assigned only in setCurrentFolder and null until its first call; checkValues and
	 * getDocumentName read it.
	 */
	private FolderName mCurrentFolder;

	/**
	 * Set only by folderChanged for a non-null folder; the folder popup actions act on it through
	 * getFolderActionData.
	 */
	private IDocumentFolder mCurrentDocumentFolder;

	private SwingLocalizator mDocumentListLocalizator;

	private SwingLocalizator mDialogResourcesLocalizator;

	/**
	 * Default options given to the table panel; a separate instance from mOptions, which holds the
	 * loaded settings.
	 */
	private DocumentListOptions mDocumentListOptions;
	
	private DialogFactory mDialogFactory;

	/**
	 * True only after performOk accepts the input; execute resets it and turns it into its return
	 * code.
	 */
	private boolean mResult;

	private JSplitPane splitTreeList = null;

	/**
	 * the file list UI
	 */
	private MTextDocumentListUI mDocumentListUI = null;
	
	private UI mUI = null;
	
	/**
	 * Options loaded from the "list" sub-storage in the constructor and handed to mDocumentListUI.
	 */
	private DocumentListOptions mOptions = null;

	private final DialogType mDialogType;;
	
	/**
	 * Set by performOk once the user agrees to overwrite an existing document; execute resets it.
	 */
	private boolean mOverwriteConfirmed;
	
	/**
	 * mInitialFolder, mInitialDocument and mNewDocumentName come from setInitialDocument;
	 * checkValues compares the current input against them to reject an unchanged save target.
	 */
	private FolderName mInitialFolder;
	
	private String mInitialDocument;
	
	private boolean mNewDocumentName;

	private Action actionCreateFolder;

	private Action actionRemoveFolder;

	/**
	 * When null, no popup menu is attached to the folder tree, so the create and remove folder
	 * actions are never reachable.
	 */
	private AbstractWindow mCaller = null; // for folder actions

	/**
	 * constructor for a document list dialog.
	 * @param owner parent dialog
	 * @param provider document list provider
	 * @param dialogType type of dialog (open or save as)
	 * @throws HeadlessException
	 */
	public SwingSaveAsDialog(AbstractWindow caller,	UI ui, DialogFactory factory, Dialog owner,
			IServerSideProvider provider, IHelpSystemProvider helpSystem, final DialogType dialogType) throws HeadlessException {
		// Field order matters: mUI must be set before getOptionStorage, and localizators, options,
		// type, provider and the list UI must all exist before initialize builds panels that read
		// them.
		super(owner, factory.getDialogConfiguration());
		mCaller = caller;
		mUI = ui;
		mDialogFactory = factory;
		mProvider = provider;
		mDocumentListLocalizator = SwingLocalizator
				.getLocalizator(DocumentListComponentResource.class.getName());
		mDialogResourcesLocalizator = SwingLocalizator
				.getLocalizator(DialogResources.class.getName());
		mDocumentListOptions = DocumentListOptions.createDefaults();
		mDialogType = dialogType;

		mOptions = DocumentListOptions.createDefaults();
		mOptions.load(getOptionStorage());
		// This variant calls getMTextClient on caller without a null check, so caller must be
		// non-null here.
		mDocumentListUI = new MTextDocumentListUI(ui
				.getGlobalSettings(caller.getMTextClient()), mDocumentListLocalizator, mOptions, null);
		
		/**
		 * observe the document change event
		 */
		ui.addDocumentStorageListener(mDocumentListUI);

		// Placing the dialog relative to owner comes after initialize so that the packed size is
		// used.
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}

	/**
	 * used for client-mode where no parent AbstractWindow is available
	 * @param owner parent dialog
	 * @param provider document list provider
	 * @param dialogType type of dialog (open or save as)
	 * @throws HeadlessException
	 */
	public SwingSaveAsDialog(AbstractWindow caller,	UI ui, DialogFactory factory, Frame owner,
			IServerSideProvider provider, IHelpSystemProvider helpSystem,
			final DialogType dialogType) throws HeadlessException {
		super(owner, factory.getDialogConfiguration());
		mCaller = caller;
		mUI = ui;
		mDialogFactory = factory;
		mProvider = provider;
		mDocumentListLocalizator = SwingLocalizator
				.getLocalizator(DocumentListComponentResource.class.getName());
		mDialogResourcesLocalizator = SwingLocalizator
				.getLocalizator(DialogResources.class.getName());
		mDocumentListOptions = DocumentListOptions.createDefaults();
		mDialogType = dialogType;

		mOptions = DocumentListOptions.createDefaults();
		mOptions.load(getOptionStorage());
		// The Frame-owner variant accepts a null caller and passes null to getGlobalSettings in
		// that case.
		mDocumentListUI = new MTextDocumentListUI(ui
				.getGlobalSettings(caller == null ? null : caller.getMTextClient()), 
				mDocumentListLocalizator, mOptions, null);
		
		/**
		 * observe the document change event
		 */
		ui.addDocumentStorageListener(mDocumentListUI);
		
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}
	
	@Override
	public void destroy() {
		// Removes the storage listener registered in the constructor before the window is
		// disposed.
		mUI.removeDocumentStorageListener(mDocumentListUI);
		dispose();
	}
	
	/**
	 * create my option storage
	 * @return the created option storage
	 */
	private OptionStorage getOptionStorage() {
		OptionStorage stg = mUI.getOptionStorage();
		return stg.getSubStorage(OPTION_STORAGE_NAME);
	}
	
	private void initialize(IHelpSystemProvider helpSystem) {
		// Only an initial size; the pack call in initialize later recomputes it from preferred
		// sizes.
		this.setSize(new Dimension(447, 379));
		// Building the content pane lazily creates every panel, so labelNameCaption,
		// editDocumentName, chkReadOnly and splitTreeList exist before the direct field uses
		// below.
		this.setContentPane(getPanelMain());

		
		// A single check box plays two roles: read-only in the open dialog and "for all" in the
		// multi-document save dialog; the single save dialog hides it.
		switch(mDialogType)
		{
		case OPEN_DOCUMENT:
			this.setTitle(mDialogResourcesLocalizator.getString("SaveAsDialogTITLE_OPEN"));
			helpSystem.enableHelpKey(this.getRootPane(), "dokumentffnen1.htm");
			getChkReadOnly().setVisible(true);
			mDialogResourcesLocalizator.setupButtonText("SaveAsDialogREAD_ONLY_CAPTION", chkReadOnly);
			break;
		case SAVE_DOCUMENT:
			this.setTitle(mDialogResourcesLocalizator.getString("SaveAsDialogTITLE"));
			getChkReadOnly().setVisible(false);
			helpSystem.enableHelpKey(this.getRootPane(), "dokumentspeichernunter1.htm");
			break;
		case SAVE_MULTIPLE_DOCUMENTS:
			this.setTitle(mDialogResourcesLocalizator.getString("SaveAsDialogTITLE"));
			getChkReadOnly().setVisible(true);
			helpSystem.enableHelpKey(this.getRootPane(), "dokumentspeichernunter1.htm");
			mDialogResourcesLocalizator.setupButtonText("SaveAsDialogFOR_ALL_CAPTION", chkReadOnly);
			break;
		}
		
		mDialogResourcesLocalizator.setupLabel("SaveAsDialogDOCUMENT_LABEL",
				labelNameCaption);
		labelNameCaption.setLabelFor(editDocumentName);

		// The proportional divider location only takes effect once the split pane has a size, so
		// it is set again after pack.
		this.applyDialogConfiguration();
		this.pack();
		splitTreeList.setDividerLocation(0.27);
		// With a provider, OK starts disabled, the filter caps the name length, and every insert,
		// remove or attribute change re-runs updateOkStatus.
		if (mProvider != null)
		{
			getPanelOkCancel().setOkEnabled(false);
			AbstractDocument  document =(AbstractDocument)	editDocumentName.getDocument();
			document.setDocumentFilter(new MaxLenDocumentFilter());
			document.addDocumentListener(new DocumentListener() {
				private void verify()
				{
					updateOkStatus();
				}
				public void changedUpdate(DocumentEvent e) {
					verify();
				}

				public void insertUpdate(DocumentEvent e) {
					verify();
				}

				public void removeUpdate(DocumentEvent e) {
					verify();
				}
			});
		}
		// Focus starts in the folder tree, and Tab or Shift+Tab skip disabled components, scroll
		// bars and the root pane by stepping on until a component is accepted.
		this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy(){
			
			private static final long serialVersionUID = -5808628097435476771L;

			@Override
			public Component getInitialComponent(Window window) {
				// to avoid the LayoutFocusTraversalPolicy selecting something into the text field, start with the folder tree:
				return getPanelFolderTree();
			}
			
			private boolean skipComponent(Component currentComponent)
			{
				if(!currentComponent.isEnabled())
					return true;
				if(currentComponent instanceof JScrollBar)
					return true;
				if(currentComponent instanceof JRootPane)
					return true;
				return false;
			}
			
			@Override
			public Component getComponentBefore(Container focusCycleRoot,
					Component aComponent) {
				// The loop asks the default policy again from each skipped component, so several
				// skippable components in a row are all passed over.
				do
				{
					aComponent = super.getComponentBefore(focusCycleRoot, aComponent);
				}while(skipComponent(aComponent));
				return aComponent;
			}

			@Override
			public Component getComponentAfter(Container focusCycleRoot,
					Component aComponent) {
				do
				{
					aComponent = super.getComponentAfter(focusCycleRoot, aComponent);
				}while(skipComponent(aComponent));
				return aComponent;
			}
			
		});
	}

	/**
	 * get the main panel containing the content panel and
	 * the ok/cancel panel.
	 * @return sub panel
	 */
	private JPanel getPanelMain() {
		// OK/Cancel goes in the south region and the tree, list and name area fill the centre.
		if (panelMain == null) {
			panelMain = new JPanel();
			panelMain.setLayout(new BorderLayout());
			panelMain.add(getPanelOkCancel(), BorderLayout.SOUTH);
			panelMain.add(getPanelContent(), BorderLayout.CENTER);
		}
		return panelMain;
	}

	private boolean isOpenDialog() {
		if(mDialogType == DialogType.OPEN_DOCUMENT)
			return true;
		return false;
	}
	
	private void performOk() {
		// Name rules are checked first and folder rights second; on success the modal setVisible
		// call in execute returns with mResult true.
		if (checkValues() && checkUserRights())
		{
			if(!isOpenDialog())
			{
				String name = getEnteredName();
				// The overwrite prompt is skipped only for the multi-document dialog with "for
				// all" checked, where the name is a pattern. Example: saving "Report" into a
				// folder whose list shows Report asks first; answering no leaves the dialog open.
				if((!isMultipleDocuments() || !isForAll()) && existsDocument(name))
				{
					if(!yesNoConfirm(mDialogResourcesLocalizator
							.formatString("SaveAsDialogCONFIRM_OVERWRITE", name)))
						return; // cancel ok
					mOverwriteConfirmed = true;
				}
			}
			mResult = true;
			this.setVisible(false);
		}
	}

	/**
	 * Opens a message dialog parented to the owner's window with the given text; it returns true
	 * only when that dialog's execute returns 2.
	 */
	boolean yesNoConfirm(String message) {
		// existing document, ask if overwrite
		IMessageDialog dlg = this
				.getDialogFactory()
				.newMessageDialog(
						"confirmsaveoverwriteexisting.htm",
						getDialogFactory().getParentWindow(this.getParent()),
						1,
						10);
		dlg.setMessage(message);
		dlg.setDefaultButton(8);
		if (dlg.execute() == 2)
			return true;
		return false;

	}
	
	boolean checkValues() {
		String name = getEnteredName();
		// The provider's character check comes first; the open dialog then only requires that the
		// name is present in the loaded list.
		if (mProvider != null && !mProvider.isValidDocumentName(getCurrentFolder(), name))
			return false; // name contains invalid characters
		if(isOpenDialog())
			return existsDocument(name); // open dialog must reference existing document
		// An empty first path element marks the root level, where saving is refused.
		if (getCurrentFolder().getFirstPathElement().length() == 0)
			return false; // a root document is not allowed
		// Rejects saving unchanged onto the existing initial document. Example: initial "A" in
		// folder F, not a new name, and "A" still listed in F gives false; typing "B" gives true.
		if (mNewDocumentName || !name.equals(mInitialDocument)
				|| !mInitialFolder.equals(getCurrentFolder())
				|| !existsDocument(name))
		{
			// For "for all", a name ending in '*' passes, as does the unchanged name in a
			// different folder. Example: "A*" passes, and "A" in F passes only if the initial
			// folder was not F.
			if(isMultipleDocuments() && isForAll())
			{
				// for all dialog, allow ending by '*'; don't allow no-change:
				if(name.lastIndexOf('*') == name.length() - 1)
					return true;
				// allow no-change only if (new) folder is changed:
				if(name.equals(mInitialDocument) && !mInitialFolder.equals(getCurrentFolder()))
					return true;
				return false;
			}
			return true;
		}
		else
			return false;
	}

	private boolean isMultipleDocuments()
	{
		if(mDialogType == DialogType.SAVE_MULTIPLE_DOCUMENTS)
			return true;
		return false;
	}

	/**
	 * Checks rights on the tree panel's current folder object; a missing folder fails. Open needs
	 * READ_DOCUMENTS, and both save types need CREATE_DOCUMENTS and WRITE_DOCUMENTS together.
	 */
	boolean checkUserRights() {
		IDocumentFolder currentFolder = getPanelFolderTree()
				.getDocumentFolder();
		if (currentFolder != null) {
			FolderAccessRights rights = currentFolder.getAccessRights();
			if(isOpenDialog())
			{
				return rights.isPermissionGranted(AccessPermission.READ_DOCUMENTS);
			}
			boolean create = rights
					.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
			boolean write = rights
					.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
			if (create && write)
				return true;
		}
		return false;
	}

	/**
	 * get the entered name.
	 * It is trimmed here.
	 * @return name entered by user
	 */
	private String getEnteredName() {
		// Because of the trim, validation, the existence check and getDocumentName ignore
		// surrounding spaces, while the text field keeps them.
		String name = editDocumentName.getText().trim();
		return name;
	}

	/**
	 * get the lower panel containing the ok and cancel button.
	 * @return sub panel
	 */
	private SwingOkCancelPanel getPanelOkCancel() {
		// Cancel only hides the dialog and leaves mResult false, so execute returns 128.
		if (panelOkCancel == null) {
			panelOkCancel = new SwingOkCancelPanel();
			panelOkCancel.addOkListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performOk();
				}

			});
			panelOkCancel.addCancelListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}

			});

			// Registers the OK/Cancel panel's default button on this dialog's root pane.
			panelOkCancel.setupDefaultButton(this.getRootPane());
		}
		return panelOkCancel;
	}

	/**
	 * get the main content panel.
	 * This consists of the tree on the left side, the list
	 * on the right side and the file naming field at the south.
	 * @return sub panel
	 */
	private JPanel getPanelContent() {
		// The name entry goes south and the tree/list split pane fills the centre.
		if (panelContent == null) {
			panelContent = new JPanel();
			panelContent.setLayout(new BorderLayout());
			panelContent.add(getPanelNameEntry(), BorderLayout.SOUTH);
			panelContent.add(this.getSplitTreeList(), BorderLayout.CENTER);
		}
		return panelContent;
	}

	private SwingDocumentListTablePanel getPanelDocumentList() {
		if (panelDocumentList == null) {
			// The table panel uses the default options and allows a single selection only, so
			// index 0 of any selection is the chosen document.
			panelDocumentList = new SwingDocumentListTablePanel(
					mDocumentListLocalizator, mDocumentListOptions,
					mDocumentListUI);
			panelDocumentList
					.addDocumentListPanelListener(createDocumentListListener());
			panelDocumentList.setMultiSelect(false);
		}
		return panelDocumentList;
	}

	/**
	 * the document list listener transmits simple events
	 * like single-click or selection changes
	 * to the file name edit control.
	 * 
	 */
	private IDocumentListPanelListener createDocumentListListener() {
		// Each event copies the first selected document's name into the text field, which re-runs
		// updateOkStatus through the document listener.
		return new AbstractDocumentListPanelListener() {
			/**
			 * a single-click is equal to a selection: select a
			 * file name in the name control
			 */
			public void singleClick(IDocumentInformation[] selected) {
				if (selected.length > 0)
					editDocumentName.setText(selected[0].getName().getName());
			};

			/**
			 * a double-click is equal to a selection plus a press
			 * on the OK-button: select a file name and close the dialog.
			 */
			public void doubleClick(IDocumentInformation[] selected) {
				// performOk runs even for an empty selection, in which case it validates the name
				// already typed.
				if (selected.length > 0)
					editDocumentName.setText(selected[0].getName().getName());
				performOk();
			};

			/**
			 * a change of the list selection is equal to a selection:
			 * copy the selected document name to the edit control
			 */
			public void selectionChanged(IDocumentInformation[] selected) {
				if (selected.length > 0)
					editDocumentName.setText(selected[0].getName().getName());
			}
		};
	}

	private SwingDocumentListTreePanel getPanelFolderTree() {
		if (panelFolderTree == null) {
			IDocumentFolder root;
			try {
				// If the root cannot be fetched, the error is reported and an empty root is used
				// so that the dialog still opens.
				root = mProvider.getRootDocumentFolder();
			} catch (OperationFailedException e) {
				Debug.reportException("Unable to get folder tree. ", e);
				root = new EmptyDocumentTreeRoot();
			}
			boolean openDialog = isOpenDialog();
			// The open-dialog flag and its negation are passed as the panel's two mode arguments.
			panelFolderTree = new SwingDocumentListTreePanel(
					mDocumentListLocalizator, root, openDialog, !openDialog);
			panelFolderTree
					.addDocumentTreeListener(createDocumentTreeListener());
			if (mCaller != null) // mCaller is null in client case
				panelFolderTree.setPopupMenu(getFolderTreePopupMenu());
		}
		return panelFolderTree;
	}

	/**
	 * Both items start disabled; folderChanged enables them according to the selected folder.
	 */
	private SwingPopupMenu getFolderTreePopupMenu() {
		SwingPopupMenu popupMenu = new SwingPopupMenu();
		Action actionCreate = getCreateFolderAction();
		actionCreate.setEnabled(false); // enabled when current folder is known
		JMenuItem item1 = new JMenuItem(actionCreate);
		
		Action actionRemove = getRemoveFolderAction();
		actionRemove.setEnabled(false); // enabled when current folder is known
		JMenuItem item2 = new JMenuItem(actionRemove);
		
		popupMenu.add(item1);
		popupMenu.add(item2);
		return popupMenu;
	}

	private Action getCreateFolderAction() {
		// Created once, so folderChanged and the popup item toggle the same Action instance.
		if(actionCreateFolder == null)
		{
			actionCreateFolder = new AbstractAction(
					DocumentListAction.NEW_FOLDER.getName()) {
				public void actionPerformed(ActionEvent e) {
					try {
						// Errors are shown only if the exception asks for it; log level 0 reports
						// the full exception, and any other level logs only the message. In both
						// cases the caller displays the localized text.
						mCaller.performNewFolder(getFolderActionData());
					} catch (OperationFailedException ex) {
						if (ex.isShowError()) {
							if (ex.getLogLevel() == 0) {
								Debug.reportException("Operation failed.", ex);
								mCaller.errorMessage(
										ex.getLocalizedMessage(), "unknownerror.htm",
										ex.getMessageType());
							} else {
								Debug.message("Operation failed. Reason: "
										+ ex.getLocalizedMessage(),
										3);
								mCaller.errorMessage(
										ex.getLocalizedMessage(), "unknownerror.htm",
										ex.getMessageType());
							}
						}
					}
				}
			};
			setupAction(actionCreateFolder);
		}
		return actionCreateFolder;
	}

	private Action getRemoveFolderAction() {
		// Same lazy single instance and error handling as the create action, but it calls
		// performRemoveFolder.
		if(actionRemoveFolder == null)
		{
			actionRemoveFolder = new AbstractAction(
					DocumentListAction.REMOVE_FOLDER.getName()) {
				public void actionPerformed(ActionEvent e) {
					try {
						mCaller.performRemoveFolder(getFolderActionData());
					} catch (OperationFailedException ex) {
						if (ex.isShowError()) {
							if (ex.getLogLevel() == 0) {
								Debug.reportException("Operation failed.", ex);
								mCaller.errorMessage(
										ex.getLocalizedMessage(), "unknownerror.htm",
										ex.getMessageType());
							} else {
								Debug.message("Operation failed. Reason: "
										+ ex.getLocalizedMessage(),
										3);
								mCaller.errorMessage(
										ex.getLocalizedMessage(), "unknownerror.htm",
										ex.getMessageType());
							}
						}
					}
				}
			};
			setupAction(actionRemoveFolder);
		}
		return actionRemoveFolder;
	}
	
	private void setupAction(Action action)
	{
		// Localized text and icons are looked up under "ac_" followed by the action name; for
		// example, a name N gives the key "ac_N".
		mDocumentListLocalizator.setupAction("ac_"+action.getValue(Action.NAME), action);
	}

	private FolderActionData getFolderActionData() {
		// Uses the field directly; it is set because the popup, and so these actions, exists only
		// after getPanelFolderTree has built the panel.
		return new FolderActionData(getCurrentDocumentFolder(), panelFolderTree);
	}

	/**
	 * change the current folder; the document list of the
	 * list panel will be changed.
	 * @param folder new current folder; if null, use initial folder
	 */
	public void setCurrentFolder(FolderName folder) {
		// A null folder falls back to the initial folder, which is how folderChanged handles
		// having no selection.
		if(folder == null){
			folder = mInitialFolder;
		}
		// The call does nothing for an unchanged folder, which stops repeated tree events from
		// reloading the list.
		if (getCurrentFolder() == null || !getCurrentFolder().equals(folder)) {
			// The field is assigned before the tree is moved, so a re-entrant call for the same
			// folder stops at the equality check above.
			mCurrentFolder = folder;
			SwingDocumentListTreePanel panelTree = getPanelFolderTree();
			panelTree.setCurrentFolder(folder, FolderOrigin.physical);
			FolderAccessRights rights;
			IDocumentList list;
			IDocumentFolder documentFolder = panelTree.getDocumentFolder();
			if(documentFolder == null)
			{
				list = null;
				rights = null;
			}
			else
			{
				list = documentFolder.getDocumentList();
				rights = documentFolder.getAccessRights();
				// In the open dialog, a folder without write permission forces read-only: the box
				// is checked and disabled. With write permission it is unchecked and enabled.
				if(isOpenDialog()) 
				{
					// set readonly-flag:
					boolean write = rights.isPermissionGranted(AccessPermission.WRITE_DOCUMENTS);
					getChkReadOnly().setEnabled(write);
					getChkReadOnly().setSelected(!write);
				}
			}
			// Null rights and list are passed when the tree resolves no folder object.
			mDocumentListUI.setFolder(rights, list);
			refreshDocumentList();
		}
	}

	protected void refreshDocumentList() {
		FolderName current = this.getCurrentFolder();
		// The refresh is skipped when no folder is set or the folder name is empty.
		if(current != null && !"".equals(current.getName())) // skip for an unnamed folder
			mDocumentListUI.refresh();
	}

	/**
	 * Must run before execute, because checkValues reads mInitialFolder and mInitialDocument.
	 */
	void setInitialDocument(FolderName folder, String documentName, boolean isNewDocumentName) {
		mInitialFolder = folder;
		mInitialDocument = documentName;
		mNewDocumentName = isNewDocumentName;
		setCurrentFolder(folder);
		if(documentName != null)
			setCurrentDocument(documentName);
		// Runs unconditionally because neither step is sure to fire the document listener, for
		// example when the folder is unchanged and documentName is null.
		updateOkStatus(); // always set
	}

	/**
	 * set the current document name, cut to the maximum
	 * document name length.
	 * @param value current document name; if null, "" is set
	 */
	public void setCurrentDocument(String value) {
		// The value is truncated before setText because the length filter would throw and reject
		// an overlong text as a whole. Example: with a maximum of 8, "Quarterly" becomes
		// "Quarterl".
		int maxLen	= mProvider.getMaxDocumentNameLength();
		if(value != null && value.length() > maxLen)
			value = value.substring(0, maxLen);
		getEditDocumentName().setText(value);
	}

	/**
	 * create a listener for the document tree.
	 * 
	 * @return document tree listener
	 */
	private IDocumentTreeListener createDocumentTreeListener() {
		// Records the folder object before setCurrentFolder, so the folder actions and
		// checkUserRights see the new folder.
		return new AbstractDocumentTreeListener() {
			/**
			 * folder has been changed; change the document list to reflect
			 * this.
			 */
			public void folderChanged(IDocumentFolder currentFolder) {
				if (currentFolder != null) {
					FolderAccessRights rights = currentFolder
							.getAccessRights();
					boolean createAllowed = rights
							.isPermissionGranted(AccessPermission.CREATE_FOLDERS);
					mCurrentDocumentFolder = currentFolder;
					setCurrentFolder(currentFolder.getFolderName());
					
					// Create follows the CREATE_FOLDERS right, and remove is offered only for an
					// empty folder that is not the root.
					getCreateFolderAction().setEnabled(createAllowed);
					if(!currentFolder.isRoot() && currentFolder.isEmpty())
						getRemoveFolderAction().setEnabled(true);
					else
						getRemoveFolderAction().setEnabled(false);
				} else {
					setCurrentFolder(null);
					getCreateFolderAction().setEnabled(false);
					getRemoveFolderAction().setEnabled(false);
				}
				// The open dialog clears the name on each folder change, because a name from the
				// previous folder no longer refers to a listed document.
				if(isOpenDialog())
				{
					setCurrentDocument("");
				}
				// Recomputes OK, since both the validity of the name and the folder rights depend
				// on the new folder.
				getPanelOkCancel().setOkEnabled(checkValues() && checkUserRights());
			}

		};
	}

	/**
	 * panel at south-bottom for getting the document name.
	 * @return panel
	 */
	private JPanel getPanelNameEntry() {
		if (panelNameEntry == null) {
			labelNameCaption = new JLabel();
			// Placeholder text, which initialize replaces with the localized label.
			labelNameCaption.setText("--- Document name");
			labelNameCaption.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
					5));
			panelNameEntry = new JPanel();
			panelNameEntry.setLayout(new BorderLayout());
			panelNameEntry.setBorder(BorderFactory
					.createEmptyBorder(4, 4, 4, 0));
			panelNameEntry.add(labelNameCaption, BorderLayout.WEST);
			panelNameEntry.add(getEditDocumentName(), BorderLayout.CENTER);
			panelNameEntry.add(getChkReadOnly(), BorderLayout.SOUTH);
		}
		return panelNameEntry;
	}

	/**
	 * check if a document duplicate exists.
	 * @param name	document name
	 * @return true if a duplicate exists
	 */
	private boolean existsDocument(String name) {
		// Searches only the list currently loaded in the table panel, so it reflects the folder
		// shown in the dialog.
		if (getPanelDocumentList().findDocument(name) > -1)
			return true;
		return false;
	}

	/**
	 * "read only" check box
	 * @return check box
	 */
	private JCheckBox getChkReadOnly() {
		if (chkReadOnly == null) {
			chkReadOnly = new JCheckBox("read only");
			chkReadOnly.setBorder(BorderFactory.createEmptyBorder(5, 5, 3, 0));
			// Toggling the box re-evaluates OK, because with "for all" checkValues switches to
			// pattern rules.
			chkReadOnly.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					updateOkStatus();
				}
			});
		}
		return chkReadOnly;
	}
	
	/**
	 * "document name" text field
	 * @return text field to edit the document name
	 */
	private JTextField getEditDocumentName() {
		if (editDocumentName == null) {
			editDocumentName = new JTextField();
			// Selecting all on focus lets typed input replace the whole name.
			editDocumentName.addFocusListener(new FocusListener(){

				public void focusGained(FocusEvent e) {
					editDocumentName.selectAll();
				}

				public void focusLost(FocusEvent e) {
				}
			});
		}
		return editDocumentName;
	}

	/**
	 * the currently selected folder
	 * 
	 * @return current folder
	 */
	public FolderName getCurrentFolder() {
		return mCurrentFolder;
	}
	
	/**
	 * the currently selected folder
	 * @return current folder
	 */
	public IDocumentFolder getCurrentDocumentFolder() {
		return mCurrentDocumentFolder;
	}

	/**
	 * the currently entered document name
	 * @return document name
	 */
	public DocumentName getDocumentName() {
		// Combines the current folder, the trimmed name and the open flag through the provider.
		return mProvider.makeDocumentName(getCurrentFolder(), getEnteredName(), isOpenDialog());
	}

	/**
	 * show the dialog and execute it modally.
	 * @return 1 if confirmed, 128 if cancelled
	 */
	public int execute() {
		// Resetting both flags keeps a previous run's outcome from leaking into this one.
		mResult = false;
		mOverwriteConfirmed = false;
		// Being modal makes setVisible(true) block until performOk or Cancel hides the dialog.
		this.setModal(true); // must be set before setVisible(...)
		
		getEditDocumentName().requestFocusInWindow();
		
		this.setVisible(true);
		return mResult ?
			1 :
				128;
	}

	/**
	 * get the splitter dividing the tree view and the list view.
	 * @return splitter
	 */
	private JSplitPane getSplitTreeList() {
		if (splitTreeList == null) {
			// Tree on the left and list on the right; the divider set here is applied again in
			// initialize after pack.
			splitTreeList = new JSplitPane();
			splitTreeList.setRightComponent(getPanelDocumentList());
			splitTreeList.setLeftComponent(getPanelFolderTree());
			splitTreeList.setDividerLocation(0.27);
		}
		return splitTreeList;
	}
	
	/**
	 * get the dialog factory
	 * @return dialog factory
	 */
	private DialogFactory getDialogFactory() {
		return mDialogFactory;
	}
	
	/**
	 * Deletions pass unchecked; inserts and replacements are checked against the provider's
	 * maximum name length first, and a throw rejects the whole edit without truncating it.
	 */
	class MaxLenDocumentFilter extends DocumentFilter
	{
		public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
		{
			fb.remove(offset, length);
		}
		
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,	AttributeSet attr) throws BadLocationException
		{
			checkInsertString(offset, string);
			fb.insertString(offset, string, attr);
		}
		
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text,
				AttributeSet attrs) throws BadLocationException
		{
			checkReplaceString(offset, length, text);
			fb.replace(offset, length, text, attrs);
		}
	}
	
	void checkInsertString(int offset, String string) throws BadLocationException
	{
		// Compares the whole current text length plus the insert. Example: with a maximum of 10, 8
		// characters plus a 3-character paste gives 11, which is rejected.
		if(editDocumentName.getText().length() + string.length() > mProvider.getMaxDocumentNameLength())
		{
			throw new BadLocationException("Text too long", offset);
		}
	}

	void checkReplaceString(int offset, int length, String text) throws BadLocationException
	{
		// A null replacement counts as 0, and the replaced length is subtracted. Example: 10
		// characters, maximum 10, four selected and one typed gives 10+1-4=7, which is allowed.
		if(editDocumentName.getText().length() + (text == null ? 0 : text.length()) - length > mProvider.getMaxDocumentNameLength())
		{
			throw new BadLocationException("Text too long", offset);
		}
	}

	/**
	 * Reports whether the user agreed to overwrite during the last execute; the setter lets the
	 * caller change it afterwards.
	 */
	public boolean isOverwriteConfirmed() {
		return mOverwriteConfirmed;
	}

	public void setOverwriteConfirmed(boolean value) {
		mOverwriteConfirmed = value;
	}

	/**
	 * isReadOnly and isForAll read the same check box; which meaning applies depends on the dialog
	 * type.
	 */
	public boolean isReadOnly() {
		return this.getChkReadOnly().isSelected();
	}

	public boolean isForAll() {
		return this.getChkReadOnly().isSelected();
	}

	/**
	 * Shared by the document listener, the check box listener and setInitialDocument to keep OK
	 * consistent with the same two checks used in performOk.
	 */
	private void updateOkStatus() {
		getPanelOkCancel().setOkEnabled(checkValues() && checkUserRights());
	}
}
