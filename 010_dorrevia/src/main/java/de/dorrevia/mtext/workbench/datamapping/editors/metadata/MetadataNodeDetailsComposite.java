/*
 * Shows and edits the details of the node selected in a metadata tree viewer. load stores the node
 * holder and runs nodeChanged, which disposes the previous per-node controls and builds new ones:
 * a cell editor from MetadataCellEditorProvider for ordinary nodes, or, for non-simple virtual
 * system nodes, a role table with add/remove toolbar, a document-language auto-complete field, or
 * an assignee field with a chooser dialog. User edits go to MetadataEditorUndoRedoOperations
 * together with the tree viewer. mLoading and mSystemEditorLoading suppress those writes while
 * controls are filled programmatically. nodeInstanceChanged refreshes values without rebuilding,
 * and with metadata editing allowed extra flag, resource-type and searchable controls appear.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNode.Hierarchical;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceStateHelper;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IServerConnectDialog;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.ContentProposalLabelProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesViewContentProvider;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersViewContentProvider;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor.NodeChangeType;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider.RootMetadataNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider.VirtualSystemNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Hold all details of a selected meta-data-node.
 */
public class MetadataNodeDetailsComposite extends Composite {
	
	/**
	 * Separator looked for in Locale.toString() by cutLocaleVariant to strip a variant from a
	 * locale string before building a flag resource name.
	 */
	private static final String LOCALE_DIVIDER = "_";
	
	/**
	 * Looks the handler up again on every call instead of caching it. checkServerConnection tests
	 * the result for null before using it, while role-name lookups dereference it directly.
	 */
	protected static MUserOperationHandler getOperationHandler() {
		return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
	}
	
	/**
	 * Backing values for the searchable combo when the node is a leaf. Item i of the combo maps to
	 * element i, and the null at index 0 stands for "not searchable". With this array, index 1 is
	 * FLAT.
	 */
	private static final Hierarchical[] HIERARCHICAL_LEAF = {
			null,
			Hierarchical.FLAT,
			Hierarchical.HIERARCHICAL,
			Hierarchical.BOTH
	};

	/**
	 * Backing values for branch nodes. Without FLAT, index 1 here is HIERARCHICAL, so an index
	 * only has meaning together with the array currently stored in mCurrentSearchableComboValues.
	 */
	private static final Hierarchical[] HIERARCHICAL_BRANCH = {
			null,
			Hierarchical.HIERARCHICAL,
			Hierarchical.BOTH
	};
	
	/**
	 * Add selected roles with restriction to filter existing.
	 */
	public class DialogFilter extends ViewerFilter {
		
		/**
		 * Hides any role whose full name already appears, ignoring case, as the value of a virtual
		 * child of the current node, so the dialog cannot offer a duplicate. Elements that are not
		 * MUserRole always pass. The cast requires mDataModelNode to be a
		 * VirtualSystemNodeInstance whenever a role is filtered.
		 */
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof MUserRole) {
				Object key = ((MUserObject) element).getKey();
				String fullRoleName = null;
				// A virtual role has the constant key -1, so its reserved metadata name is used
				// instead of a key lookup through the user helper.
				if (element instanceof MetadataNodeDetailsComposite.VirtualRole)
					fullRoleName = ((MetadataNodeDetailsComposite.VirtualRole) element).getMetadataName();
				else
					fullRoleName = getOperationHandler().getMUserHelper().getRoleFullName(key); 
				
				// Children whose value is null are skipped rather than compared, so they never
				// hide a role.
				for(MetadataNodeInstance inst : ((VirtualSystemNodeInstance) mDataModelNode).getVirtualChildrenList()) {
					if (inst.getValue() != null && inst.getValue().equalsIgnoreCase(fullRoleName))
						return false;
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Created again for each node by createOverwriteButton or a system-control builder and
	 * disposed at the start of nodeChanged, so it may be null or refer to a disposed widget
	 * between rebuilds.
	 */
	private Button mBtnCanBeOverwritten;

	/**
	 * Value editor for non-system nodes. It is null while a system node editor is shown, and
	 * nodeInstanceChanged and the focus listener rely on that.
	 */
	private CellEditor mCurrentValueEditor;
	/**
	 * Collects the handlers of each AddAction and RemoveAction created by the toolbar builders.
	 */
	private List<ActionHandler> mHandlers = new ArrayList<ActionHandler>();
	/**
	 * Per-node controls of the system editors. disposeOldValidationDetails disposes them all and
	 * empties the list on each rebuild.
	 */
	private List<Control> mValidationDetails = new ArrayList<Control>();
	/**
	 * Table of a multi-valued system node. The data of each item is the MetadataNodeInstance it
	 * shows, which RemoveAction and updateListActions read back.
	 */
	private Table mValidationListValues;
	/**
	 * Holds the value editor. changeSectionLayoutData reaches the enclosing Section through this
	 * composite's parents, so the nesting depth matters.
	 */
	private Composite mValueComposite;

	private ToolItem mButtonAdd;
	private ToolItem mButtonRemove;
	protected AbstractAction mActionAdd;
	protected AbstractAction mActionRemove;
	protected IDataModelNodeHolder mDataModelNode;
	protected IDataModelEditor mEditor;
	/**
	 * True only while load runs. Selection listeners check it so that controls filled
	 * programmatically do not issue undoable operations.
	 */
	protected boolean mLoading;
	protected MetadataEditorUndoRedoOperations mOperations;
	protected TreeViewer mTreeViewer;
	private FormToolkit mFormToolkit;
	private MetadataCellEditorProvider mEditingSupport;
	private Composite mApplyMetadataOn;
	private Text mAssigneeText;
	private Button mAssigneeButton;
	private Button mAssigneeClearButton;
	private Label mValueLabel;
	private Label mApplyMetadataLabel;
	private Text mDocLanguageText;
	private Composite mValueDescription;
	private Label mDescritionLabel;
	private ResourceBundleStringPropertyCellEditor mDescriptionEditor;
	private MetadataValueResourceBundleHelper mMetadataResourceBundleHelper;
	private Label mValueDescriptionLabel;
	private Label mDeprecatedLabel;
	private final boolean mAllowEditMetadata;
	private Button mBtnDataBinding;
	private Button mBtnDataBindingInstanciate;
	private Button mBtnModel;
	private Button mBtnDataSource;
	private Combo mSearchableCombo;
	/**
	 * The array currently shown in mSearchableCombo. Combo indices are valid only against this
	 * array.
	 */
	private Hierarchical[] mCurrentSearchableComboValues;
	/**
	 * True only while loadSystemEditor fills the system controls, so AssigneeModifyListener does
	 * not write back text that is being loaded.
	 */
	private boolean mSystemEditorLoading;

	/**
	 * Attached to the document-language text. It writes only when the user clears the field: the
	 * value becomes the empty string. Non-empty values are written only when a proposal is
	 * accepted.
	 */
	private class AssigneeModifyListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// Without this guard, loading an empty language value would immediately record an
			// undoable write of that same value.
			if (mSystemEditorLoading)
				return;

			if (mDocLanguageText.getText().isEmpty()) {
				mOperations.doSetNodeInstanceValueAction(
						(MetadataNodeInstance) mDataModelNode,
						"",
						mTreeViewer);
				// Moves the caret to the end after the write, matching the proposal-accepted
				// handler.
				mDocLanguageText.setSelection(mDocLanguageText.getText().length());
			}
		}
		
	}

	/**
	 * Hold current values.
	 */
	public class VirtualRole implements MUserRole {
		/**
		 * Display name shown in the roles dialog, which may be a localized label.
		 */
		private final String mName;
		/**
		 * The reserved value stored in the node instance when this role is chosen. AddAction and
		 * DialogFilter use it instead of a looked-up full name.
		 */
		private final String mMetadataName;
		
		public String getMetadataName() {
			return mMetadataName;
		}

		public VirtualRole(String metadataName, String name) {
			mName = name;
			mMetadataName = metadataName;
		}

		/**
		 * Every virtual role returns the same key -1, so code tells virtual roles apart by type,
		 * never by key.
		 */
		public Object getKey() {
			return -1;
		}

		/**
		 * The setters are empty and isReadOnly returns true: a virtual role is a fixed entry and
		 * cannot be changed through the dialog.
		 */
		public void setKey(Object id) {
		}

		public boolean getIsActive() {
			return true;
		}

		public void setActive(boolean value) {
		}

		public boolean isReadOnly() {
			return true;
		}

		public UserProperties getUserProperties() {
			return null;
		}

		public boolean isDeleted() {
			return false;
		}

		public void setUserProperties(UserProperties u, boolean mergeExisting) {
		}

		public ObjectType getObjectType() {
			return ObjectType.ROLE;
		}
		
		public boolean isNew() {
			return false;
		}

		public String getName() {
			return mName;
		}

		public int getDictionaryKey() {
			return -1;
		}
	}
	
	/**
	 * Hold current values.
	 */
	public class VirtualUser implements MTextUser {
		/**
		 * Name shown in the users dialog and as the presentation name.
		 */
		private final String mName;
		/**
		 * Returned as the key. The assignee chooser casts that key to String and stores it as the
		 * node value, so selecting this user stores the reserved value.
		 */
		private final String mMetadataValue;

		/**
		 * The first argument becomes the key and the second the displayed name, in that order.
		 */
		public VirtualUser(String metadataName, String name) {
			mName = name;
			mMetadataValue = metadataName;
		}

		public Object getKey() {
			return mMetadataValue;
		}

		public void setKey(Object id) {
		}

		public boolean getIsActive() {
			return true;
		}

		public void setActive(boolean value) {
		}

		public boolean isReadOnly() {
			return true;
		}

		public UserProperties getUserProperties() {
			return null;
		}

		public boolean isDeleted() {
			return false;
		}

		public void setUserProperties(UserProperties u, boolean mergeExisting) {
		}

		public ObjectType getObjectType() {
			return ObjectType.PARTICIPANT;
		}

		public boolean isNew() {
			return false;
		}

		public String getName() {
			return mName;
		}

		public int getDictionaryKey() {
			return -1;
		}

		public int getDepartmentKey() {
			return 0;
		}

		public String getGuid() {
			return null;
		}

		public String getPresentationName() {
			return mName;
		}
	}
	
	/**
	 * Open dialog to add nodes.
	 */
	protected class AddAction extends AbstractAction {

		/**
		 * checkServerConnection(false) may show the connect dialog. If it still yields no server,
		 * the action does nothing further beyond the error message shown there.
		 */
		public void run() {
			MTextActivationServer mTextActivationServer = checkServerConnection(false);
			if (mTextActivationServer != null) {
				final RolesSelectionDialog dialog = new RolesSelectionDialog(
						getShell(), mTextActivationServer, true);
				
				// The replacement provider delegates every call to the dialog's own provider
				// except getElements, which puts a virtual "everyone" role in front of the real
				// roles. The label for that role comes from a message lookup keyed by the reserved
				// value.
				final RolesViewContentProvider mOrigProvider = (RolesViewContentProvider) dialog.getProvider();
				dialog.setProvider(new RolesViewContentProvider(null, false, false) {
					@Override
					public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
						mOrigProvider.inputChanged(viewer, oldInput, newInput);
					}

					@Override
					public boolean isShownAsTree() {
						return mOrigProvider.isShownAsTree();
					}

					@Override
					public void setShowAsTree(boolean showAsTree) {
						mOrigProvider.setShowAsTree(showAsTree);
					}

					@Override
					public void refresh() {
						mOrigProvider.refresh();
					}

					@Override
					public void dispose() {
						mOrigProvider.dispose();
					}
					
					@Override
					public boolean hasChildren(Object element) {
						return mOrigProvider.hasChildren(element);
					}
					
					@Override
					public Object getParent(Object element) {
						return mOrigProvider.getParent(element);
					}
					
					@Override
					public Object[] getElements(Object inputElement) {
						Object[] elements = mOrigProvider.getElements(inputElement);
						List<Object> arrayList = new ArrayList<Object>(Arrays.asList(elements));
						arrayList.add(0, new VirtualRole(MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE, Messages.getString(MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE) ));
						return arrayList.toArray();
					}
					
					@Override
					public Object[] getChildren(Object parentElement) {
						return mOrigProvider.getChildren(parentElement);
					}
				});
				// Roles already present on the node are filtered out, so a role can only be added
				// once through this dialog.
				dialog.setFilter(new DialogFilter());
	    		if (dialog.open() == Window.OK) {
	    			
	    			// Each chosen role gets a table item right away and a new MetadataNodeInstance
	    			// holding the role's full name, added through the undoable operation. The item
	    			// keeps the instance as data so RemoveAction can find it later.
	    			for (MUserObject role : dialog.getResult())
	    			{
	    				String fullRoleName = null;
	    				if (role instanceof VirtualRole)
	    					fullRoleName = ((VirtualRole) role).getMetadataName();
	    				else
	    					fullRoleName = getOperationHandler().getMUserHelper().getRoleFullName(role.getKey()); 
	    					
	    				TableItem item = new TableItem(mValidationListValues, SWT.NONE);
	    				item.setText(fullRoleName);
	    				// The tree content provider's parent of the current node must be a
	    				// RootMetadataNodeInstance, because its data model instance becomes the
	    				// owner of the new instance.
	    				RootMetadataNodeInstance parent = (RootMetadataNodeInstance) ((ITreeContentProvider) mTreeViewer.getContentProvider())
	    						.getParent(mDataModelNode);
						MetadataNodeInstance createFrom = new MetadataNodeInstance(mDataModelNode.getNode(), parent.getDataModelInstance());
						createFrom.setValue(fullRoleName);
						item.setData(createFrom);
						// Bold marks the new instance as top-level, the same marking
						// loadSystemEditor gives top-level instances.
						item.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

						// Only error statuses lead to a message. Other results are ignored here.
						handleActionResult(mOperations.doAddNodeInstanceAction(
								createFrom,
								parent.getDataModelInstance(),
								mTreeViewer));
					}
	    			// Lays out three levels up so that the grown table resizes the enclosing
	    			// section and form as well.
	    			getParent().getParent().getParent().layout(true, true);
	    		}
	    	}
		}
	}

	/**
	 * Remove currently selected item.
	 */
	protected class RemoveAction extends AbstractAction {

		/**
		 * Acts only on the first selected row, and only when some row is selected.
		 */
		public void run() {
			if (mValidationListValues.getSelectionCount() > 0)
			{
				int selectionIndex = mValidationListValues.getSelectionIndex();
				TableItem item = mValidationListValues.getItem(selectionIndex);
				MetadataNodeInstance data = (MetadataNodeInstance) item.getData();
				// An inherited reserved value cannot be deleted from this node. Instead its value
				// is set to the "everyone removed" marker, which loadSystemEditor then leaves out
				// of the table.
				if (!data.isTopLevel() && data.isSystemReservedValue()) {
					handleActionResult(
							mOperations.doSetNodeInstanceValueAction(
									data,
									MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE_REMOVED,
									mTreeViewer));
				} else {
					// The last-instance warning carries no exception: the operation shows it itself.
					IStatus status = mOperations.doRemoveNodeInstanceAction(data, mTreeViewer);
					// Compares by identity with Status.OK_STATUS, so only that exact instance
					// refreshes the toolbar buttons. Error statuses with an exception are
					// reported, and other statuses produce no message here.
					if (status == Status.OK_STATUS)
						updateListActions();
					else if (status.getException() != null)
						handleActionResult(status);
				}
			}
		}		
	}

	/**
	 * Check result of remove/add/edit-actions.
	 *
	 * @param status Status.
	 */
	public void handleActionResult(IStatus status) {
		// Null and non-error statuses are ignored. An error is logged and shown with the
		// exception's localized message, so an error status passed here must carry an exception.
		if (status != null && status.matches(IStatus.ERROR)) {
			DataMappingPlugin.logError(getClass(), status.getMessage(), status.getException());
			CommonPlugin.errorMessage(
    				MetadataNodeDetailsComposite.this.getClass(),
    				Messages.getString("Metadata.ERROR_TITLE"), //$NON-NLS-1$
    				status.getException().getLocalizedMessage());
		}
	}

	/**
	 * Create instance.
	 *
	 * @param parent Parent control.
	 * @param treeViewer Tree viewer.
	 * @param formToolkit Toolkit.
	 * @param editor Editor.
	 * @param operations Operations.
	 * @param allowEditMetadata Whether to allow editing of metadata.
	 */
	public MetadataNodeDetailsComposite(Composite parent, TreeViewer treeViewer, FormToolkit formToolkit,
			IDataModelEditor editor, MetadataEditorUndoRedoOperations operations, boolean allowEditMetadata) {
		// The fields must be assigned before createButtonsComposite runs, because it reads
		// mAllowEditMetadata, mEditor and mOperations.
		super(parent, SWT.NONE);

		mTreeViewer = treeViewer;
		mEditor = editor;
		mOperations = operations;
		mAllowEditMetadata = allowEditMetadata;

		mFormToolkit = formToolkit;
		createButtonsComposite(formToolkit);

		// Replaces the layout set in createButtonsComposite with a two-column GridLayout using
		// default spacing and margins. The children keep their GridData.
		setLayout(new GridLayout(2, false));
	}

	/**
	 * Load given node. This adjusts the UI to select correct controls.
	 *
	 * @param node DataModel node.
	 */
	public void load(IDataModelNodeHolder node)
	{
		// mLoading covers both storing the node and rebuilding the controls. The finally block
		// resets it even if the rebuild throws.
		mLoading = true;
		try
		{
			setDataModelNode(node);
			// forceReload is true so that system nodes get new controls instead of only having
			// existing ones refilled.
			nodeChanged(NodeChangeType.GENERAL, true);
		}
		finally
		{
			mLoading = false;
		}

		//size controls and layouts again
		getParent().getParent().getParent().layout(true, true);

		// The label width depends on the real size after the first layout, so the width is
		// adjusted and a second layout pass follows.
		if (mValueDescriptionLabel.isVisible()) {
			//adjust witdh/hight of label after retrieving the real shown width
			adjustDescriptionLabelSize(true);
			getParent().getParent().getParent().layout(true, true);
		}
	}

	/**
	 * Make value description visible if description exists and no real metadata node.
	 *
	 * @param node Node.
	 */
	private void updateValueDescriptionLabelVisibity(MetadataNode node) {
		String desc = node.getDescription();
		// The label shows only for a value-bearing node with a non-blank description, and only
		// when metadata editing is not allowed.
		boolean visible = node.canHaveValue() && !StringUtilities.isEmptyWithIgnoreWhiteSpace(desc) && !mAllowEditMetadata;
		GridData gd = (GridData) mValueDescriptionLabel.getLayoutData();
		// New layout data keeps the current width hint and excludes the label from layout when
		// hidden, so it takes no space.
		mValueDescriptionLabel.setLayoutData(createDescriptionLabelGridData(gd.widthHint, !visible));
		mValueDescriptionLabel.setVisible(visible);
	}

	/**
	 * Whether the current node shall be edited by a system node list editor.
	 *
	 * @return <code>true</code> if a system node list editor shall be used.
	 */
	private boolean needsSystemNodeEditor() {
		// True only for a virtual system node whose node is not a simple system node. Every other
		// holder uses a cell editor.
		if (mDataModelNode instanceof VirtualSystemNodeInstance) {
			if (!MetadataNodeInstanceStateHelper.isSimpleSystemNode(mDataModelNode.getNode()))
				return true;
		}
		return false;
	}

	public void nodeChanged(NodeChangeType type, boolean forceReload)
	{
		// Node change types other than these three leave the panel unchanged.
		if (type == NodeChangeType.GENERAL || type == NodeChangeType.EXTERNAL
				|| type == NodeChangeType.INTERNAL)
		{
			boolean systemNodeEditor = needsSystemNodeEditor();
			// Without forceReload, the existing table or field is only refilled. This assumes a
			// forced load already built those controls for this node.
			if (systemNodeEditor && !forceReload) {
				loadSystemEditor();
				return;
			}

			//dispose old editor
			if (mCurrentValueEditor != null) {
				mCurrentValueEditor.dispose();
				mCurrentValueEditor = null;
			}
			if (mBtnCanBeOverwritten != null) {
				mBtnCanBeOverwritten.dispose();
				mBtnCanBeOverwritten = null;
			}

			// Controls from the previous system editor are disposed before the null check, so a
			// null node leaves no stale widgets.
			disposeOldValidationDetails();

			// With no node, the whole composite is hidden and excluded from its parent's layout.
			if (mDataModelNode == null) {
				hideContent();
				return;
			}

			Control systemControl = null;
			// Resets the section to a non-grabbing height. getSystemControl replaces this with a
			// filling layout for multi-valued nodes.
			GridData sectionLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			changeSectionLayoutData(sectionLayoutData);

			if (systemNodeEditor)
			{
				// Builds the system controls first and then fills them, since loadSystemEditor
				// writes into the widgets created here.
				systemControl = getSystemControl(mValueComposite);
				loadSystemEditor();
			}
			else
			{
				mCurrentValueEditor =
						mEditingSupport.getCellEditor(mDataModelNode);
				// A single-line editor lines up with the label when the label is centered with no
				// indent. The list editor sets top alignment instead.
				GridData data = (GridData) mValueLabel.getLayoutData();
				data.verticalAlignment = GridData.CENTER;
				data.verticalIndent = 0;
			}

			// System controls create their own overwrite button. Here it is added only for
			// cell-editor nodes in edit mode.
			if (!systemNodeEditor && mAllowEditMetadata)
				createOverwriteButton(mValueComposite, 3);

			// Computed once for the node and applied below to the cell editor control.
			boolean canEdit = MetadataNodeInstanceStateHelper.canEdit(mDataModelNode);
			
			// The description editor and deprecation label are rebuilt for each node, so old ones
			// are disposed first.
			if (mDescriptionEditor != null) {
				mDescriptionEditor.dispose();
				mDescriptionEditor = null;
			}
			if (mDeprecatedLabel != null) {
				mDeprecatedLabel.dispose();
				mDeprecatedLabel = null;
			}

			boolean systemNode = false;
			boolean multipleChildren = false;
			DataModelNode dataNode = mDataModelNode.getNode();
			if (dataNode instanceof MetadataNode)
			{
				systemNode = ((MetadataNode) dataNode).isSystemNode();
				// A node with more than one child disables the searchable combo further down.
				multipleChildren = dataNode.getChildLength() > 1;
				// The helper must be bound to the instance and the editor's current locale before
				// the description editor asks it for the resource name.
				mMetadataResourceBundleHelper.setInstance(mDataModelNode);
				mMetadataResourceBundleHelper.setCurrentLocale(mEditor.getCurrentLocale());

				// The free-text description is offered only for value-bearing nodes that are
				// neither list-validated nor system nodes.
				if (dataNode.canHaveValue() && !dataNode.getValidation().isListValidation() && !systemNode) {
					// deactivate is overridden as a no-op so the description control stays visible
					// after an edit ends.
					mDescriptionEditor = new ResourceBundleStringPropertyCellEditor(mValueDescription, SWT.BORDER,
							mMetadataResourceBundleHelper.getOriginResourceName(), mMetadataResourceBundleHelper, false) {

						/**
						 * Do nothing, not needed.
						 */
						@Override
						public void deactivate() {
						}
					};

					Control desccontrol = mDescriptionEditor.getControl();
					desccontrol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					// The editor is read-only unless the instance is top-level.
					setDescEditorValue();
					mDescriptionEditor.addListener(new DescriptionEditorCellListener());

					setDescriptionVisible(true);
				}
				else {
					setDescriptionVisible(false);
				}

				String desc = dataNode.getDescription();
				// A blank description leaves the old label text in place. That is harmless because
				// updateValueDescriptionLabelVisibity hides the label when the description is
				// blank.
				if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(desc))
					mValueDescriptionLabel.setText(desc);

				// The deprecation notice appears in red across both columns, and only in the
				// read-only view.
				if (!mAllowEditMetadata && dataNode.isDeprecated(true)) {
					mDeprecatedLabel = new Label(this, SWT.WRAP);
					GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
					gd.horizontalSpan = 2;
					mDeprecatedLabel.setLayoutData(gd);
					mDeprecatedLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
					mDeprecatedLabel.setText(
							Messages.format("MetadataNodeDetailsComposite.DeprecatedMetadata", dataNode.getDeprecation(true)));
				}
			}

			Control control = 
					(mCurrentValueEditor != null) ?
							mCurrentValueEditor.getControl() :
							null;
			if (control != null)
			{
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				layoutData.minimumWidth = 40;
				control.setLayoutData(layoutData);
				// When focus leaves, the editor is reset to the model value, which drops any text
				// that was not applied. The control is shown again if it still exists.
				control.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent e) {
					}

					public void focusLost(FocusEvent e)
					{
						if (!control.isDisposed())
							control.setVisible(true);

						Object value = mEditingSupport.getValue(mDataModelNode);
						mCurrentValueEditor.setValue(value);
					}
				});
				// Initial value comes from the editing provider. CurrentValueEditorCellListener
				// writes user changes back.
				Object value = mEditingSupport.getValue(mDataModelNode);
				mCurrentValueEditor.setValue(value);
				mCurrentValueEditor.addListener(new CurrentValueEditorCellListener());

				control.setVisible(true);
				control.setEnabled(canEdit);
			}
			else if (systemControl != null)
			{
				// The system control can be edited only for a node that can have a value and is
				// not computed.
				systemControl.setEnabled(dataNode.canHaveValue() && !dataNode.isComputed());
			}

			// The combo exists only in edit mode, because createButtonsComposite leaves it null
			// otherwise.
			if (mSearchableCombo != null) {
				// Searchability can be changed only for non-system nodes with at most one child.
				boolean enableSearchCombo = mAllowEditMetadata && !systemNode && !multipleChildren;
				// Leaves get four options and branches three. Switching arrays clears the combo,
				// so a selection must follow.
				Hierarchical[] searchTypeValues = dataNode.isLeaf() ? HIERARCHICAL_LEAF : HIERARCHICAL_BRANCH;
				setSearchableComboValues(searchTypeValues);
				if (dataNode.isHierarchyPart()) {
					// Within a hierarchy, only the root can change the setting. Its root type is
					// looked up in the current array. A result of -1 leaves the combo without a
					// selection, because SWT ignores out-of-range indices.
					enableSearchCombo &= dataNode.isHierarchyRoot();
					mSearchableCombo.select(getSearchableTypeIndex(dataNode.getHierarchyRootType()));
				}
				else
					mSearchableCombo.select(dataNode.isLeaf() && dataNode.isSearchable() ? 1 : 0);
				
				mSearchableCombo.setEnabled(enableSearchCombo);
			}

			GridData data = (GridData) getLayoutData();
			
			if (dataNode instanceof MetadataNode)
			{
				MetadataNode metadataNode = (MetadataNode) dataNode;
				GridData generalData = (GridData) mValueComposite.getLayoutData();
				GridData labelData = (GridData) mValueLabel.getLayoutData();
								
				// Each row's visibility and its exclude flag are set together, so hidden rows also
				// give up their space in the GridLayout.
				boolean nodeWithValue = metadataNode.canHaveValue();
				if (nodeWithValue) {
					mValueLabel.setVisible(true);
					labelData.exclude = false;
					mValueComposite.setVisible(true);
					generalData.exclude = false;
				}
				else {
					labelData.exclude = true;
					mValueLabel.setVisible(false);
					generalData.exclude = true;
					mValueComposite.setVisible(false);
				}

				updateValueDescriptionLabelVisibity(metadataNode);

				if (mBtnCanBeOverwritten != null && !mBtnCanBeOverwritten.isDisposed())
					mBtnCanBeOverwritten.setVisible(mAllowEditMetadata);

				if (mAllowEditMetadata) {
					generalData = (GridData) mApplyMetadataOn.getLayoutData();
					labelData = (GridData) mApplyMetadataLabel.getLayoutData();
					// The resource-type row appears only for non-system nodes that can hold a
					// value.
					if (!metadataNode.isSystemNode() && nodeWithValue) {
						mApplyMetadataLabel.setVisible(true);
						labelData.exclude = false;
						mApplyMetadataOn.setVisible(true);
						generalData.exclude = false;
						int metadataResourceType = metadataNode.getMetadataResourceType();
						// The resource type is a bit mask, and each check box reflects one flag.
						// For example, a mask that has the data-binding bit ticks data binding and
						// reveals the insert-to-doc box.
						boolean dataBindingChecked = (metadataResourceType & MetadataNode.METADATA_RESOURCETYPE_DATABINDING) != 0;
						mBtnDataBinding.setSelection(dataBindingChecked);
						mBtnDataBindingInstanciate.setVisible(dataBindingChecked);
						GridData gridData = (GridData) mBtnDataBindingInstanciate.getLayoutData();
						gridData.exclude = !dataBindingChecked;
						mBtnModel.setSelection((metadataResourceType & MetadataNode.METADATA_RESOURCETYPE_MODEL) != 0);
						mBtnDataSource.setSelection((metadataResourceType & MetadataNode.METADATA_RESOURCETYPE_DATASOURCE) != 0);
						// A second mask, read from the insert-to-doc resource type, drives the
						// insert-to-doc check box.
						metadataResourceType = metadataNode.getMetadataInsertToDocResourceType();
						mBtnDataBindingInstanciate.setSelection((metadataResourceType & MetadataNode.METADATA_RESOURCETYPE_DATABINDING) != 0);
						// The flags can be changed on nodes that are not read-only and are either
						// outside a hierarchy or its root.
						boolean enabled = !metadataNode.isReadOnly()
								&& (!metadataNode.isHierarchyPart() || metadataNode.isHierarchyRoot());
						mBtnDataBinding.setEnabled(enabled);
						mBtnDataSource.setEnabled(enabled);
						mBtnDataBindingInstanciate.setEnabled(enabled);
						mBtnModel.setEnabled(enabled);
					}
					else {
						generalData.exclude = true;
						mApplyMetadataOn.setVisible(false);
						labelData.exclude = true;
						mApplyMetadataLabel.setVisible(false);
					}

					//Metadata-node-flag
					mBtnCanBeOverwritten.setSelection(metadataNode.canBeOverWritten());
					mBtnCanBeOverwritten.setEnabled(!metadataNode.isReadOnly());
				}
				
				// The composite is shown again, undoing an earlier hideContent.
				data.exclude = false;
				setVisible(true);
			}
			else {
				hideContent();
			} 

			// Lays out three levels up so the section and form adapt to the rebuilt controls.
			this.getParent().getParent().getParent().layout(true, true);
		}
	}

	/**
	 * Requires GridData layout data. Excluding the composite and hiding it removes both the space
	 * and the content.
	 */
	private void hideContent() {
		((GridData) getLayoutData()).exclude = true;
		setVisible(false);
	}

	private void setDescriptionVisible(boolean visible) {
		// Guards against the composite having been disposed with its parent.
		if (mValueDescription != null && !mValueDescription.isDisposed()) {
			((GridData) mValueDescription.getLayoutData()).exclude = !visible;
			mValueDescription.setVisible(visible);
			mDescritionLabel.setVisible(visible);
			((GridData) mDescritionLabel.getLayoutData()).exclude = !visible;
		}
	}

	/**
	 * Set editor value to current value. 
	 */
	private void setDescEditorValue() {
		if (mDescriptionEditor != null) {
			// Inherited instances show the description but cannot change it.
			mDescriptionEditor.setReadOnly(!((MetadataNodeInstance) mDataModelNode).isTopLevel());
			
			String editorValue = getDescriptionValue();
			mDescriptionEditor.setValue(editorValue);
		}
	}

	/**
	 * @return Format is <key>;<value> - <key> points to resourcebundle
	 * where translations are saved, <value> is default value.
	 */
	private String getDescriptionValue() {
		// Joins the translation key and the default text with a semicolon. For example, key "abc"
		// and text "Hello" give "abc;Hello". cancelEditor resets the editor to this same form.
		return mMetadataResourceBundleHelper.getFreeTranslationResourceKey() 
				+ ";" + mMetadataResourceBundleHelper.getValueDesc();
	}

	/**
	 * Create button 'can be overwritten' at correct position, correct parent and with correct horizontal indent.
	 *
	 * @param parent Composite.
	 * @param horizontalAlignment Layout data for horizontal alignment.
	 */
	private void createOverwriteButton(Composite parent, int horizontalAlignment) {
		mBtnCanBeOverwritten = mFormToolkit.createButton(
				parent,
				Messages.getString("MetadataNodeDetailsComposite.CanBeModified"), SWT.CHECK);
		GridData layoutData = new GridData(horizontalAlignment, GridData.CENTER, false, false);
		mBtnCanBeOverwritten.setLayoutData(layoutData);
		// Starts ticked only for a MetadataNode that can be overwritten. Other holders start
		// unticked.
		mBtnCanBeOverwritten.setSelection(
				mDataModelNode.getNode() instanceof MetadataNode
				&& ((MetadataNode) mDataModelNode.getNode()).canBeOverWritten());
		mBtnCanBeOverwritten.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// During load no operation runs. The call passes the node, not the new tick state,
				// so the operation itself decides the resulting value.
				if (!mLoading)
					mOperations.doSetMetadataCanBeOverWritten(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode());
			}
		});
	}

	/**
	 * Set new data model node as base.
	 *
	 * @param dataModelNode DataModel node.
	 */
	public void setDataModelNode(IDataModelNodeHolder dataModelNode)
	{
		// Only stores the holder. The UI changes only when nodeChanged runs afterwards, as load
		// does.
		mDataModelNode = dataModelNode;
	}
	
	public IDataModelNodeHolder getDataModelNode() {
		return mDataModelNode;
	}

	/**
	 * Add 'Add'-button.
	 *
	 * @param toolBar Toolbar.
	 */
	private void createButtonAdd(ToolBar toolBar)
	{
		mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
        // Runs again for each list-editor build, so each rebuild creates a new AddAction whose
        // handler is added to mHandlers.
        mButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif")); //$NON-NLS-1$
        mButtonAdd.setToolTipText(Messages.getString("DataModelPage.ADD")); //$NON-NLS-1$
		mButtonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The action is created below, after the listener, but before any click can
				// arrive.
				mActionAdd.run();
			}
		});

		mActionAdd = new AddAction();
		registerHandler(mActionAdd.getActionHandler());
	}

	/**
	 * Add 'Remove'-button.
	 *
	 * @param toolBar Toolbar.
	 */
	private void createButtonRemove(ToolBar toolBar)
	{
		mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
		mButtonRemove.setImage(DataMappingPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
		mButtonRemove.setToolTipText(Messages.getString("DataModelPage.REMOVE")); //$NON-NLS-1$
		mButtonRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				mActionRemove.run();
			}
		});

		mActionRemove = new RemoveAction();
		registerHandler(mActionRemove.getActionHandler());
	}

	/**
	 * Create main elements.
	 *
	 * @param formToolkit Toolkit.
	 */
	private void createButtonsComposite(FormToolkit formToolkit)
	{
		// Builds the controls that live as long as the composite. GridLayout places children in
		// creation order: the description label across both columns, then value label and value,
		// description label and description, and in edit mode the apply-on and searchable rows.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.marginTop = 5;
		layout.horizontalSpacing = 10;
		layout.marginWidth = 10;
		setLayout(layout);

		mValueDescriptionLabel = new Label(this, SWT.WRAP);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true);
		gd.horizontalSpan = 2;
		// Starts with the default width and stays hidden until a node with a description is
		// loaded.
		mValueDescriptionLabel.setLayoutData(createDescriptionLabelGridData(SWT.DEFAULT, false));
		mValueDescriptionLabel.setVisible(false);
		mValueDescriptionLabel.setFont(ResourceHelper.getFont(mValueDescriptionLabel,
				SWTUtils.getModifiedFontData(getFont().getFontData(), SWT.BOLD)));

		mValueLabel = new Label(this, SWT.NONE);
		mValueLabel.setText(Messages.getString("MetadataNodeDetailsComposite.Value_grp"));
		mValueLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		//Adjust width of description if parent is resized.
		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// Without force, the layout data changes only when the width actually differs,
				// which avoids relayout loops during resize.
				adjustDescriptionLabelSize(false);
			}
		});
		
		mValueComposite = new Composite(this, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mValueComposite.setLayoutData(layoutData);

		// In edit mode a second column holds the overwrite button beside the value editor.
		layout = new GridLayout(mAllowEditMetadata ? 2 : 1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mValueComposite.setLayout(layout);

		mEditingSupport =
				new MetadataCellEditorProvider(mValueComposite, formToolkit, mAllowEditMetadata, mEditor, true);

		//--------------------
		//value-description

		mDescritionLabel = new Label(this, SWT.NONE);
		mDescritionLabel.setText(Messages.getString("MetadataNodeDetailsComposite_DescriptionLabel")); //$NON-NLS-1$
		mDescritionLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		mValueDescription = new Composite(this, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mValueDescription.setLayoutData(layoutData);

		layout = new GridLayout(mAllowEditMetadata ? 2 : 1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mValueDescription.setLayout(layout);

		//--------------------
		
		mMetadataResourceBundleHelper = new MetadataValueResourceBundleHelper(mOperations);

		// Staying null in the read-only view is what nodeChanged uses to skip the combo.
		mSearchableCombo = null;
		if (mAllowEditMetadata) {
			createApplyOnComposite(formToolkit);
			createSearchableTypeControl();
		}
	}

	private void createSearchableTypeControl() {
		// The label and combo take one row of this composite's two-column grid.
		Label searchableLabel = new Label(this, SWT.NONE);
		searchableLabel.setText(Messages.getString("MetadataNodeDetailsComposite.SearchableLabel"));
		mSearchableCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		mSearchableCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int selectionIndex = mSearchableCombo.getSelectionIndex();
				// Programmatic selections during load and a missing selection (-1) are ignored.
				if (!mLoading && selectionIndex > -1) {
					Hierarchical newValue = null;
					// Maps the combo index to its Hierarchical value. Index 0 maps to null,
					// meaning not searchable.
					if (selectionIndex >= 0 && mCurrentSearchableComboValues != null)
						newValue = mCurrentSearchableComboValues[selectionIndex];
					mOperations.changeSearchable(mTreeViewer, mDataModelNode.getNode(), newValue);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection, such as pressing Enter, is handled like a normal selection.
				widgetSelected(e);
			}
		});
	}

	/**
	 * Compares by identity, so a null value matches index 0. For example, BOTH gives 3 in the leaf
	 * array and 2 in the branch array, and FLAT in the branch array gives -1.
	 */
	private int getSearchableTypeIndex(Hierarchical value) {
		if (mCurrentSearchableComboValues != null) {
			for (int i = 0; i < mCurrentSearchableComboValues.length; i++) {
				if (value == mCurrentSearchableComboValues[i])
					return i;
			}
			return -1;
		}
		return -1;
	}

	private void setSearchableComboValues(Hierarchical[] values) {
		mCurrentSearchableComboValues = values;
		// removeAll also drops the selection, so callers select an index afterwards.
		mSearchableCombo.removeAll();
		for (Hierarchical h : values) {
			if (h == null)
				mSearchableCombo.add(Messages.getString("MetadataNodeDetailsComposite.NotSearchable"));
			else
				mSearchableCombo.add(Messages.getString("MetadataNodeDetailsComposite." + h));
		}
	}

	private void createApplyOnComposite(FormToolkit formToolkit) {
		mApplyMetadataLabel = new Label(this, SWT.NONE);
		mApplyMetadataLabel.setText(Messages.getString("MetadataNodeDetailsComposite.applyMetadata")); //$NON-NLS-1$
		mApplyMetadataLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mApplyMetadataOn = new Composite(this, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		mApplyMetadataOn.setLayoutData(layoutData);
		// Six columns: data binding, insert-to-doc, separator, model, separator, data source.
		GridLayout layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mApplyMetadataOn.setLayout(layout);

		mBtnDataBinding = formToolkit.createButton(mApplyMetadataOn, Messages.getString("MetadataNodeDetailsComposite.DataBinding"), SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		mBtnDataBinding.setLayoutData(layoutData);
		mBtnDataBinding.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = ((Button) e.getSource()).getSelection();
				// Unticking data binding while insert-to-doc is ticked also clears and toggles the
				// insert-to-doc flag, so that flag does not stay set without data binding.
				if (mBtnDataBindingInstanciate.getSelection() && !enabled) {
					mBtnDataBindingInstanciate.setSelection(false);
					mOperations.doToggleMetadataResourceTypeInstanciate(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode(),
							MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
				}
				if (!mLoading) {
					mOperations.doToggleMetadataResourceType(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode(),
							MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
				}
				// The insert-to-doc box is shown only while data binding is ticked, and its parent
				// is laid out again so the hidden box frees its cell.
				mBtnDataBindingInstanciate.setVisible(enabled);
				((GridData) mBtnDataBindingInstanciate.getLayoutData()).exclude = !enabled; 
				mBtnDataBindingInstanciate.getParent().layout();
			}
		});

		mBtnDataBindingInstanciate = formToolkit.createButton(mApplyMetadataOn, Messages.getString("InsertMetadataToDocInstances"), SWT.CHECK);
		mBtnDataBindingInstanciate.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		mBtnDataBindingInstanciate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!mLoading) {
					mOperations.doToggleMetadataResourceTypeInstanciate(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode(),
							MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
				}
			}
		});

		Label label = new Label(mApplyMetadataOn, SWT.VERTICAL | SWT.SEPARATOR);
		layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		// A height hint of 1 keeps the separator from making the row taller, while vertical FILL
		// stretches it to the row height.
		layoutData.heightHint = 1;
		label.setLayoutData(layoutData);
		mBtnModel = formToolkit.createButton(mApplyMetadataOn, Messages.getString("MetadataNodeDetailsComposite.Model"), SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// Indents the check box away from the preceding separator.
		layoutData.horizontalIndent = 5;
		mBtnModel.setLayoutData(layoutData);
		mBtnModel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!mLoading) {
					mOperations.doToggleMetadataResourceType(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode(),
							MetadataNode.METADATA_RESOURCETYPE_MODEL);
				}
			}
		});
		label = new Label(mApplyMetadataOn, SWT.VERTICAL | SWT.SEPARATOR);
		layoutData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		layoutData.heightHint = 1;
		label.setLayoutData(layoutData);
		mBtnDataSource = formToolkit.createButton(mApplyMetadataOn, Messages.getString("MetadataNodeDetailsComposite.DataSource"), SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		layoutData.horizontalIndent = 5;
		mBtnDataSource.setLayoutData(layoutData);
		mBtnDataSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!mLoading) {
					mOperations.doToggleMetadataResourceType(
							mTreeViewer,
							(MetadataNode) mDataModelNode.getNode(),
							MetadataNode.METADATA_RESOURCETYPE_DATASOURCE);
				}
			}
		});
	}
	
	/**
	 * Create the editor control of a system node: a table with toolbar for multiple values,
	 * otherwise a document language or assignee control.
	 *
	 * @param parent Parent control.
	 * @return Top control.
	 */
	private Control getSystemControl(Composite parent)
	{
		DataModelNode node = mDataModelNode.getNode();
		Control result = null;
		
		GridData data = (GridData) mValueLabel.getLayoutData();
		// A multi-valued node gets the list editor with the section filling vertically (at least
		// 200 pixels high). The value label moves to the top with a 3-pixel indent to line up with
		// the toolbar.
		if (node.isMultiple()) {
			
			GridData sectionLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			sectionLayoutData.minimumHeight = 200;
			changeSectionLayoutData(sectionLayoutData);

			result = createListEditor(parent);

			data.verticalAlignment = SWT.BEGINNING;
			data.verticalIndent = 3;
		}
		else {

			data.verticalAlignment = GridData.CENTER;
			data.verticalIndent = 0;

			// A single-valued node is matched by name, ignoring case. The document-language node
			// gets the language field and every other node the assignee field.
			if (MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME
					.equalsIgnoreCase(node.getName())) {

				result = createMetadataDocumentLanguageControl(parent);
			}
			else {
				result = createAssigneeControl(parent);
			}
		}
		return result;
	}

	private void changeSectionLayoutData(GridData sectionLayoutData) {
		// Assumes that the parent of mValueComposite's grandparent is a Section. Any other nesting
		// makes the cast throw.
		final Composite detailComposite = mValueComposite.getParent().getParent();
		final Section detailSection = (Section) detailComposite.getParent();		
		detailSection.setLayoutData(sectionLayoutData);
	}

	/**
	 * Proposal for one locale. The content inserted is the language short name, and the label
	 * appends the locale's display name in parentheses.
	 */
	public class LocaleContentProposal implements IContentProposal {
		private final Locale mLocale;

		public LocaleContentProposal(Locale item) {
			mLocale = item;
		}

		@Override
		public String getLabel() {
			return getContent() + " (" + mLocale.getDisplayName() + ")";
		}
		/**
		 * No description text is supplied, so no details are shown next to the proposal.
		 */
		public String getDescription() {
			return null;
		}

		public int getCursorPosition() {
			// Reports cursor position 0 after insertion.
			return 0;
		}

		@Override
		public String getContent() {
			return UserLanguage.getLanguageShortName(mLocale);
		}
		
		/**
		 * Read by the label provider to pick a flag image.
		 */
		public Locale getLocale() {
			return mLocale;
		}
	}
	
	public class DocumentLanguageContentProposalProvider extends SyntaxElementContentProposalProvider {
		private Locale[] mItems;

		public DocumentLanguageContentProposalProvider(boolean filterProposals) {
			super(filterProposals);
		}

		/**
		 * Initialize from syntax element.
		 * 
		 * @param element Syntax element.
		 * @param editedFile Currently edited file.
		 * @param types Data provider type.
		 * @param items Items to add to proposal list.
		 */
		public void connect(ISyntaxElement element, IFile editedFile, int types, Locale[] items) {
			// The locales must be set through this method before the first proposal list is built,
			// since createProposalList reads them once.
			super.connect(element, editedFile, types, true);
			mItems = items;
		}

        @Override
        protected List<IContentProposal> createProposalList()
        {
           // Builds only once. The locales are inserted at the front in their given order by
           // walking backwards with add(0, …). For example, locales [a, b, c] insert c, then b,
           // then a, giving [a, b, c, …] before the inherited proposals.
           if (mProposalList == null) {
        	   List<IContentProposal> proposalList = super.createProposalList();
        	   if (mItems != null) {
        		   for (int i = mItems.length - 1; i >= 0; i--) {
        			   Locale item = mItems[i];
        			   proposalList.add(0, new LocaleContentProposal(item));
        		   }
        	   }
           }
           return mProposalList;
        }
	}

	/**
	 * Creates the locale-aware provider. An empty activation-character array means no character
	 * typed triggers the popup automatically.
	 */
	public class DocumentLanguageContentProposalProviderFactory extends
			SyntaxElementContentProposalProviderFactory {

		@Override
		public AbstractContentProposalProvider createContentProposalProvider(
				boolean filterProposals) {
			return new DocumentLanguageContentProposalProvider(filterProposals);
		}
		
		@Override
		public char[] getAutoActivationCharacters() {
			return new char[0];
		}
	}

	public IContentProposal[] validateLang(AutoCompleteTextHelper languageTextHelper, String text) {
		// Asks for proposals for the whole text, with the cursor placed at its end.
		IContentProposal[] proposals =
			languageTextHelper.getProposalProvider().getProposals(text, text.length());
		return proposals;
	}

	private Control createMetadataDocumentLanguageControl(Composite parent) {
		Composite container = mFormToolkit.createComposite(parent);
		container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		// Registered so the next rebuild disposes the field together with its container.
		mValidationDetails.add(container);

		AutoCompleteTextHelper mDocLanguageTextHelper =
			new AutoCompleteTextHelper(
					container,
					mFormToolkit,
					true,
					true,
					null,
					true,
					new DocumentLanguageContentProposalProviderFactory());

		// Stored in a field so loadSystemEditor and the listeners can reach the text widget.
		mDocLanguageText = mDocLanguageTextHelper.getTextWidget();
		mDocLanguageTextHelper.setLabelProvider(new ContentProposalLabelProvider() {

			// Caches one image per flag resource. dispose releases them together with this label
			// provider.
			private ImageRegistry mImageRegistry = new ImageRegistry();

			/**
			 * Add flag from proposal, might be overwritten from derived class if new images shall be created.
			 *
			 * @param element Element representing proposal.
			 * @return Prepared image.
			 *
			 * @see de.dorrevia.mtext.workbench.common.editor.contentassist.ContentProposalLabelProvider#getImage(java.lang.Object)
			 */
			@Override
			public Image getImage(Object element) {
				
				if (element instanceof LocaleContentProposal) {
					// For example, "en_US_X" is cut to "en_US", while "en_US" and "en" stay as
					// they are.
					String localeShort = cutLocaleVariant(((LocaleContentProposal) element).getLocale().toString());
					String resourceName = "/de/dorrevia/mtext/editor/ui/resource/flag_" + localeShort + ".gif";
					Image image = mImageRegistry.get(resourceName);
					
					if (image == null) {
						// The flag is loaded from the classpath relative to Editor. A missing
						// resource yields null, and the inherited image is used.
						InputStream is = Editor.class.getResourceAsStream(resourceName);
						if (is != null)
						{
							try {
								// Registered so each flag image is created once and disposed with
								// the registry. The stream is closed in every case.
								image = new Image(Display.getDefault(), is);
								mImageRegistry.put(resourceName, image);
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// ignore
								}
							}
						}
					}
					if (image != null)
						return image;
				}
				return super.getImage(element);
			}

			@Override
			public String getText(Object element) {
				// Bare Locale elements are labelled with their display name.
				if (element instanceof Locale) {
					return ((Locale) element).getDisplayName();
				}
				return super.getText(element);
			}

			public void dispose() {
				mImageRegistry.dispose();
			}
		});

		int types = 0;
		// Data-provider proposals are included only in the read-only view and only when the editor
		// has a syntax element. Otherwise types stays 0.
		if (!mAllowEditMetadata && mEditor.getSyntaxElement() != null) {
			types = SyntaxElementContentProposalProvider.DATA_PROVIDERS;
		}

		// The TreeSet sorts with the lexical comparator and drops locales that the comparator
		// considers equal.
		Set<Locale> locales = new TreeSet<Locale>(UI.getInstance().getLexicalComparator());
		try {
			String realResourceName = mDataModelNode.getNode().getDataModel().getRealResourceName();
			List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(new DocumentName(realResourceName));
			// The project's languages take priority. Only when there are none does the list fall
			// back to the installed spell dictionaries.
			if (projectLanguages.size() > 0) {
				locales.addAll(projectLanguages);
			}
			else {
				locales.addAll(CommonPlugin.getInstance().getSpellDictionaryProvider(true, false).getInstalledDictionaries());
			}
		} catch (MSpellException e1) {
			// TODO Perhaps we should at least display a warning...
			e1.printStackTrace();
		}

		((DocumentLanguageContentProposalProvider)
				mDocLanguageTextHelper.getProposalProvider()).connect(
						mEditor.getSyntaxElement(),
						mEditor.getEditedFile(),
						types,
						locales.toArray(new Locale[locales.size()]));

		mDocLanguageTextHelper.getAdapter().addContentProposalListener(new IContentProposalListener() {
			
			// An accepted proposal writes its content as the node value, then moves the caret to
			// the end of the text.
			@Override
			public void proposalAccepted(IContentProposal proposal) {
				mOperations.doSetNodeInstanceValueAction(
						(MetadataNodeInstance) mDataModelNode,
						proposal.getContent(),
						mTreeViewer);
				mDocLanguageText.setSelection(mDocLanguageText.getText().length());
			}
		});
		// Handles the one case not covered by proposals: clearing the text.
		mDocLanguageText.addModifyListener(new AssigneeModifyListener());

		if (mAllowEditMetadata)
			createOverwriteButton(mValueComposite, 3);

		return container;
	}

	private String cutLocaleVariant(String locale) {
		int lastDivider = locale.lastIndexOf(LOCALE_DIVIDER);
		if (lastDivider > locale.indexOf(LOCALE_DIVIDER))
			return locale.substring(0, lastDivider);
		return locale;
	}
	
	private Control createAssigneeControl(Composite parent) {
		Composite container = mFormToolkit.createComposite(parent);
		container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Three columns: the read-only name field, the clear button and the chooser button.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		mValidationDetails.add(container);
		mAssigneeText = new Text(container, SWT.BORDER);
		// The assignee can only be changed through the buttons, never typed.
		mAssigneeText.setEditable(false);
		mAssigneeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mAssigneeClearButton = mFormToolkit.createButton(container, "", SWT.NONE);
		GridData layoutData = new GridData(GridData.END, SWT.BEGINNING, false, false);
		mAssigneeClearButton.setLayoutData(layoutData);
		mAssigneeClearButton.setImage(DataMappingPlugin.getImage("icons/delete.gif")); //$NON-NLS-1$
		mAssigneeClearButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing writes the reserved "removed" value, then reloads so the field shows
				// the resulting display value.
				mOperations.doSetNodeInstanceValueAction(
						(MetadataNodeInstance) mDataModelNode,
						MetadataNodeInstance.SYSTEM_METADATA_VALUE_REMOVED,
						mTreeViewer);
				loadSystemEditor();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		mAssigneeButton = mFormToolkit.createButton(container, "", SWT.NONE);
		layoutData = new GridData(GridData.END, SWT.BEGINNING, false, false);
		mAssigneeButton.setLayoutData(layoutData);
		mAssigneeButton.setImage(DataMappingPlugin.getImage("icons/dots.gif")); //$NON-NLS-1$
		mAssigneeButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				MTextActivationServer mTextActivationServer = checkServerConnection(false);
				if (mTextActivationServer != null) {
					final UsersSelectionDialog dialog = new UsersSelectionDialog(
							getShell(), mTextActivationServer, false);
					final UsersViewContentProvider mOrigProvider = (UsersViewContentProvider) dialog.getProvider();
					// Same delegation as the roles dialog, except that a virtual user carrying the
					// reserved "current user" value is put first, labelled with the sign-on
					// message.
					dialog.setProvider(new UsersViewContentProvider(null) {
						@Override
						public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
							mOrigProvider.inputChanged(viewer, oldInput, newInput);
						}

						@Override
						public boolean isShownAsTree() {
							return mOrigProvider.isShownAsTree();
						}

						@Override
						public void setShowAsTree(boolean showAsTree) {
							mOrigProvider.setShowAsTree(showAsTree);
						}

						@Override
						public void refresh() {
							mOrigProvider.refresh();
						}

						@Override
						public void dispose() {
							mOrigProvider.dispose();
						}
						
						@Override
						public boolean hasChildren(Object element) {
							return mOrigProvider.hasChildren(element);
						}
						
						@Override
						public Object getParent(Object element) {
							return mOrigProvider.getParent(element);
						}
						
						@Override
						public Object[] getElements(Object inputElement) {
							Object[] elements = mOrigProvider.getElements(inputElement);
							List<Object> arrayList = new ArrayList<Object>(Arrays.asList(elements));
							arrayList.add(0, new VirtualUser(MetadataNodeInstance.SYSTEM_METADATA_VALUE_CURRENT_USER, Messages.getString("MetaDataTreeContentProvider.Signon")));
							return arrayList.toArray();
						}
						
						@Override
						public Object[] getChildren(Object parentElement) {
							return mOrigProvider.getChildren(parentElement);
						}
					});
					dialog.setFilter(new DialogFilter());
					
		    		if (dialog.open() == Window.OK) {
		    			
		    			// Takes only the first selected user. Its key is cast to String and stored
		    			// as the value, which for the virtual user is the reserved value.
		    			MTextUser user = (MTextUser) dialog.getResult().get(0);
		    			String userGuid = (String) user.getKey();
						// The displayed name is updated before the operation runs, without waiting
						// for a reload.
						mAssigneeText.setText(user.getPresentationName());
						mOperations.doSetNodeInstanceValueAction(
								(MetadataNodeInstance) mDataModelNode,
								userGuid,
								mTreeViewer);
						getParent().getParent().getParent().layout(true, true);
					}
		    	}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		if (mAllowEditMetadata)
			createOverwriteButton(mValueComposite, 3);

		return container;
	}

	/**
	 * Load the current roles, users or document language into the system node editor.
	 */
	private void loadSystemEditor() {
		// The finally block resets the flag even if filling throws, so the modify listener cannot
		// stay muted.
		mSystemEditorLoading = true;
		try {
			// The cast requires a VirtualSystemNodeInstance, which needsSystemNodeEditor ensures
			// for its callers.
			ArrayList<MetadataNodeInstance> virtualChildrenList =
					((VirtualSystemNodeInstance) mDataModelNode).getVirtualChildrenList();
			if (mBtnCanBeOverwritten != null && !mBtnCanBeOverwritten.isDisposed())
				mBtnCanBeOverwritten.setVisible(mAllowEditMetadata);
			if (mDataModelNode.getNode().isMultiple()) {
				// Sizes the table to all children first, fills the items by index while skipping
				// deleted instances and "everyone removed" markers, then trims to the number
				// filled. For example, 4 children with one deleted and one marker leave 2 rows.
				mValidationListValues.setItemCount(virtualChildrenList.size());
				//deleted entries and removed 'everyone' values are not shown
				int i = 0;
				for (MetadataNodeInstance inst : virtualChildrenList) {
					if (inst.isDeleted() || MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE_REMOVED.equals(inst.getValue()))
						continue;
					TableItem item = mValidationListValues.getItem(i++);
					// Reserved values are shown through a message lookup keyed by the value. Other
					// values appear as stored.
					item.setText(inst.isSystemReservedValue() ? Messages.getString(inst.getValue()) : inst.getValue());
					item.setData(inst);
					if (inst.isTopLevel())
						item.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
				}
				mValidationListValues.setItemCount(i);
				updateListActions();
			}
			else {
				// The document-language node shows its own instance value. Other single-valued
				// nodes show a display value built from their virtual children.
				if (MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME.equalsIgnoreCase(mDataModelNode.getNode().getName()))
					mDocLanguageText.setText(((MetadataNodeInstance) mDataModelNode).getValue());
				else {
					MetadataNode metadata = ((MetadataNodeInstance) mDataModelNode).getMetadata();
					mAssigneeText.setText(MetaDataTreeContentProvider.getAssigneeDisplayValue(virtualChildrenList));
					// The buttons work in edit mode on nodes that are not read-only, or on any
					// node marked as overwritable.
					boolean enabled = (mAllowEditMetadata && !metadata.isReadOnly()) || metadata.canBeOverWritten();
					mAssigneeButton.setEnabled(enabled);
					mAssigneeClearButton.setEnabled(enabled);
				}
			}
		}
		finally {
			mSystemEditorLoading = false;
		}
	}
	
	protected void disposeOldValidationDetails() {
		// Disposing a container also disposes the widgets inside it. Clearing the list keeps it
		// from holding disposed controls.
		for(Control ctrl : mValidationDetails)
			ctrl.dispose();
		
		mValidationDetails.clear();
	}

	protected void registerHandler(ActionHandler handler)
	{
		mHandlers.add(handler);
	}

	protected void unregisterHandler(ActionHandler handler)
	{
		mHandlers.remove(handler);
	}

	protected void updateListActions() {
		// Requires a MetadataNodeInstance. Add and remove are allowed when the node can be
		// overwritten or, in edit mode, when it is not read-only.
		MetadataNode metadata = ((MetadataNodeInstance) mDataModelNode).getMetadata();
		boolean enabled = (!mValidationListValues.isDisposed() && metadata.canBeOverWritten())
				|| (mAllowEditMetadata && !metadata.isReadOnly());
		mActionRemove.setEnabled(enabled);
		mActionAdd.setEnabled(enabled);
		mButtonAdd.setEnabled(enabled);
		int selectionIndex = mValidationListValues.getSelectionIndex();
		TableItem item = selectionIndex >= 0 ? mValidationListValues.getItem(selectionIndex) : null;
		MetadataNodeInstance metadataInst = (item != null && (MetadataNodeInstance) item.getData() != null) ? 
		(MetadataNodeInstance) item.getData() : null;
		// Remove additionally needs a selected row whose instance is top-level, a reserved value,
		// or has a UUID.
		mButtonRemove.setEnabled(
				enabled
				&& metadataInst != null
				&& (metadataInst.isTopLevel() || metadataInst.isSystemReservedValue() || metadataInst.hasUUID()));
	}

	/**
	 * Create table and toolbar for values.
	 *
	 * @param parent Parent control.
	 * @return Topmost UI control.
	 */
	Control createListEditor(Composite parent)
	{
		final Composite composite = mFormToolkit.createComposite(parent);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans both columns of the value composite, so the table gets the full width.
		layoutData.horizontalSpan = 2;
		composite.setLayoutData(layoutData);
		mValidationDetails.add(composite);

		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		ToolBar toolBar = new ToolBar(composite, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		createButtonAdd(toolBar);
		createButtonRemove(toolBar);
		// A trailing separator item ends the toolbar.
		new ToolItem(toolBar, SWT.SEPARATOR);
		mValidationDetails.add(toolBar);

		// Always created here, unlike for the other node types. nodeChanged and loadSystemEditor
		// set its visibility to mAllowEditMetadata.
		createOverwriteButton(composite, 1);

		mValidationListValues = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.horizontalSpan = 2;
		// At least 150 pixels high, within the section's minimum height of 200 set by
		// getSystemControl.
		layoutData.minimumHeight = 150;
		mValidationListValues.setLayoutData(layoutData);

		TableColumn column = new TableColumn(mValidationListValues, SWT.NONE);
		column.setText(Messages.getString("LeafNodeDetailsComposite.VALIDATION_VALUES_COLUMN")); //$NON-NLS-1$
		column.setWidth(300);
		mValidationListValues.setHeaderVisible(true);
		mValidationListValues.setLinesVisible(true);

		mValidationDetails.add(mValidationListValues);

		mValidationListValues.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				Rectangle area = mValidationListValues.getClientArea();
				// Stretches the single column to the client width only when the width differs and
				// the area is taller than the header, which skips the collapsed state during
				// layout.
				if (mValidationListValues.getColumn(0).getWidth() != area.width && area.height > mValidationListValues.getHeaderHeight())
					mValidationListValues.getColumn(0).setWidth(area.width);
			}
		});
		mValidationListValues.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selection changes whether Remove applies, so the buttons are recomputed.
				updateListActions();
			}
		});

		return composite;
	}
	
	/**
	 * Check if there's a connection to ManagementServer.
	 * 
	 * @param silent Whether the dialog asking for connection shall be suppressed.
	 * @return Established connection.
	 */
	protected MTextActivationServer checkServerConnection(boolean silent) {
		MTextActivationServer mTextActivationServer = getOperationHandler() != null ?
				getOperationHandler().getMTextActivationServer() :
					null;
		// If there is no server or it is closed, the connect dialog is offered unless silent, and
		// then the handler is asked again.
		if (mTextActivationServer == null || mTextActivationServer.isClosed()) {
			if (!silent) {
				IServerConnectDialog scd = (IServerConnectDialog) PlatformUI.getWorkbench().getService(IServerConnectDialog.class);
				scd.open();
			}
			mTextActivationServer = getOperationHandler() != null ?
					getOperationHandler().getMTextActivationServer() :
						null;
			// Even in silent mode a still-missing connection produces an error message before null
			// is returned.
			if (mTextActivationServer == null || mTextActivationServer.isClosed()) {
				CommonPlugin.errorMessage(
						MetadataNodeDetailsComposite.this.getClass(),
						Messages.getString("MetadataNodeDetailsComposite.Error"), //$NON-NLS-1$
						Messages.getString("MetadataNodeDetailsComposite.CSNotConnected")); //$NON-NLS-1$
				return null;
			}
		}
		return mTextActivationServer;
	}
	
	/**
	 * Set current value to the value cell editor.
	 */
	public void nodeInstanceChanged() {
		// Refreshes values for the same node without rebuilding any controls, unlike nodeChanged.
		if (mDataModelNode != null) {
			if (mDescriptionEditor != null && mDataModelNode instanceof MetadataNodeInstance) {
				// The helper is rebound first so the model name and description value reflect the
				// changed instance and current locale.
				mMetadataResourceBundleHelper.setInstance(mDataModelNode);
				mMetadataResourceBundleHelper.setCurrentLocale(mEditor.getCurrentLocale());
				mDescriptionEditor.setModelName(mMetadataResourceBundleHelper.getOriginResourceName());

				setDescEditorValue();
			}
			if (needsSystemNodeEditor())
				loadSystemEditor();
			
			// Reloads the cell editor from the model, replacing whatever it currently shows.
			if (mCurrentValueEditor != null) {
				Object value = mEditingSupport.getValue(mDataModelNode);
				mCurrentValueEditor.setValue(value);
			}
		}
	}
	
	/**
	 * Set the description label width to the width of this composite minus 25.
	 *
	 * @param force Force setting label-size.
	 * @return Whether size has changed.
	 */
	private boolean adjustDescriptionLabelSize(boolean force) {
		GridData lgd = (GridData) mValueDescriptionLabel.getLayoutData();

		// For example, a composite 400 pixels wide gives a width hint of 375.
		int width = getSize().x - 25;
		if (!force && width == lgd.widthHint)
			return false;

		// New layout data is created rather than changed in place, keeping the exclude flag that
		// visibility updates set.
		GridData modified = createDescriptionLabelGridData(width, lgd.exclude);		
		mValueDescriptionLabel.setLayoutData(modified);
		return true;
	}

	private GridData createDescriptionLabelGridData(int width, boolean exclude) {
		// Spans both columns without grabbing space, so the width hint alone sets the wrap width.
		GridData modified = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		modified.widthHint = width;
		modified.horizontalSpan = 2;
		modified.exclude = exclude;
		return modified;
	}
	
	/**
	 * Updates the model when the editor value is applied.
	 */
	private class CurrentValueEditorCellListener implements ICellEditorListener {
		public void applyEditorValue() {
			// Writes only for node instances whose editor value is valid.
			if (mDataModelNode instanceof MetadataNodeInstance
					&& mCurrentValueEditor.isValueValid()) {
				Object value = mEditingSupport.getValue(mDataModelNode);
				Object currentVal = mCurrentValueEditor.getValue();
				// Writes only on an actual change. Both values null means no write. Model "a" and
				// editor "a" also means none.
				if ((value == null && currentVal != null)
						|| (value != null && !value.equals(currentVal)))
				{
					// The editor value is serialized to a string before the undoable set
					// operation.
					String val = DataModelNodeValueSerializer.serialize(currentVal);
					IStatus status = mOperations.doSetNodeInstanceValueAction(
							(MetadataNodeInstance) mDataModelNode,
							val,
							mTreeViewer);
					
					handleActionResult(status);
				}
			}
		}
		public void cancelEditor() {
			// Cancelling restores the model value from the editing provider.
			mCurrentValueEditor.setValue(mEditingSupport.getValue(mDataModelNode));
		}
		public void editorValueChanged(boolean oldValidState, boolean newValidState) {}
	}

	/** 
	 * Updates the description when the editor value is applied.
	 */
	private class DescriptionEditorCellListener implements ICellEditorListener {
		
		public DescriptionEditorCellListener() {
		}

		public void applyEditorValue() {
			if (mDataModelNode instanceof MetadataNodeInstance
					&& mDescriptionEditor.isValueValid()) {

				// The display value is handed to the resource-bundle helper as a string.
				Object currentVal = mDescriptionEditor.getDisplayValue();
				mMetadataResourceBundleHelper.setValue((String)currentVal);
			}
		}

		public void cancelEditor() {
			// Resets the editor to the "key;text" form built by getDescriptionValue.
			String descriptionValue = getDescriptionValue();
			mDescriptionEditor.setValue(descriptionValue);
		}

		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			// Each change to a valid state notifies an instance editor with false. Other editor
			// types are not notified.
			if (newValidState && mEditor instanceof IDataModelInstanceEditor)
				((IDataModelInstanceEditor) mEditor).nodeInstanceChanged(false);
		}
	}
}
