/*
 * Provides the metadata page of the data model editor: a two-column tree (name, value) of metadata
 * node instances with a toolbar, a context menu and an editable value column. Actions built in
 * createTreeActions delegate their edits to a MetadataEditorUndoRedoOperations held in
 * mOperations, while deleting and renaming metadata nodes go through LTK refactoring wizards. An
 * operation history listener adds the editor's undo context to refactoring-triggered operations so
 * they join this editor's undo stack. setTreeActionsAvailability derives every action's and
 * button's enabled state from the current selection and clipboard. It dereferences the actions and
 * tool items, so they must exist before it runs.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceStateHelper;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelContentComposite;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelNodeSelectionListener;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider.RootMetadataNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider.VirtualSystemNodeInstance;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.datamapping.refactoring.DeleteMetadataProcessor;
import de.dorrevia.mtext.workbench.datamapping.refactoring.RenameMetadataProcessor;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.TriggeredOperations;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.internal.core.refactoring.UndoableOperation2ChangeAdapter;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardPage;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wst.jsdt.internal.ui.refactoring.reorg.RenameRefactoringWizard;
import org.w3c.dom.Document;

public class MetadataContentComposite extends
		DataModelContentComposite<MetadataNodeInstance> {

	/**
	 * Context id returned by getActiveContextId for this page.
	 */
	private static final String METADATA_EDITOR_PAGE = "de.dorrevia.mtext.workbench.datamodeleditor.metadataPage"; //$NON-NLS-1$

	/**
	 * Command ids bound to the add-instance, remove-instance and edit-instance actions in
	 * createTreeActions.
	 */
	protected static final String ADD_INSTANCE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.addInstance"; //$NON-NLS-1$

	protected static final String REMOVE_INSTANCE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.removeInstance"; //$NON-NLS-1$

	protected static final String EDIT_INSTANCE_ACTION_DEFINITION_ID = "de.dorrevia.mtext.workbench.datamodeleditor.content.editInstance"; //$NON-NLS-1$

	/**
	 * Viewer column for the value column, which carries the label provider and the editing
	 * support.
	 */
	private TreeViewerColumn mValueViewerColumn;

	/**
	 * Actions created in createTreeActions; the matching tool items and menu entries run them, and
	 * setTreeActionsAvailability toggles them.
	 */
	public AbstractAction mActionAddNodeInstance;

	public AbstractAction mActionRemoveNodeInstance;

	public AbstractAction mActionResetToParent;

	private ToolItem mButtonSetToParent;

	private ToolItem mButtonAddNodeInstance;

	private ToolItem mButtonRemoveNodeInstance;

	/**
	 * Kept so AddNodeInstanceAction can open the inline value editor instead of duplicating an
	 * empty leaf instance.
	 */
	private EditInstanceAction mActionEditValue;

	/**
	 * Held so dispose can remove exactly the listener that addHistoryListener registered.
	 */
	private IOperationHistoryListener mHistoryListener;

	/**
	 * Resolves nodePath (split by the data model path separator) under the input's node, then asks
	 * the metadata content provider for the tree element showing that node and selects it. It
	 * returns false when there is no metadata input or no node matches. It returns true once the
	 * node is found in the model.
	 */
	@Override
	public boolean selectNode(String nodePath, boolean includesRoot) {
		IDataModelNodeHolder input = getInput();
		if (input == null || !(input instanceof MetadataNodeInstance)) {
			return false;
		}
		DataModelNode foundNode = input.getNode().findChildNode(nodePath,
				DataModelNode.NODE_PATH_SEPARATOR_STRING, includesRoot);
		if (foundNode != null) {
			setSelection(((MetaDataTreeContentProvider) mTreeViewer
					.getContentProvider()).findNodeInstance(foundNode));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The base class's operations are replaced with metadata-specific ones. Many methods cast
	 * mOperations to MetadataEditorUndoRedoOperations, so it must keep that type. The history
	 * listener is registered last.
	 */
	public MetadataContentComposite(Composite parent,
			IDataModelInstanceEditor editor, FormToolkit formToolkit,
			DataModelTreeContentProvider dataModelTreeContentProvider,
			IDataModelNodeSelectionListener listener, boolean allowEditMetadata) {
		super(parent, editor, formToolkit, dataModelTreeContentProvider,
				listener, allowEditMetadata);
		mOperations = new MetadataEditorUndoRedoOperations(editor);
		addHistoryListener();
	}

	/**
	 * Registers the listener on the editor's operation history. Calling this again overwrites
	 * mHistoryListener, so dispose would remove only the most recent listener.
	 */
	public void addHistoryListener() {
		mHistoryListener = new IOperationHistoryListener() {
			public void historyNotification(OperationHistoryEvent event) {
				// Only done, redone and undone events are handled; the switch ignores all other
				// event types.
				switch (event.getEventType()) {
				case OperationHistoryEvent.DONE:
				case OperationHistoryEvent.REDONE:
				case OperationHistoryEvent.UNDONE:
					IUndoableOperation operation = event.getOperation();
					// LTK wraps a refactoring's change in UndoableOperation2ChangeAdapter. Only a
					// TriggeredOperations whose trigger is such an adapter receives the editor's
					// undo context, which makes delete and rename refactorings undoable from this
					// editor.
					IUndoableOperation triggeringOperation = operation instanceof TriggeredOperations ? ((TriggeredOperations) operation)
							.getTriggeringOperation()
							: null;
					if (triggeringOperation instanceof UndoableOperation2ChangeAdapter) {
						operation.addContext(mEditor.getUndoContext());
					}
				}
			}
		};
		mEditor.getOperationHistory()
				.addOperationHistoryListener(mHistoryListener);
	}

	/**
	 * The history belongs to the editor and outlives this composite, so the listener is removed
	 * before the widgets are disposed.
	 */
	@Override
	public void dispose() {
		mEditor.getOperationHistory().removeOperationHistoryListener(
				mHistoryListener);
		super.dispose();
	}

	/**
	 * Builds a single flat toolbar. With metadata editing allowed the order is: add | remove,
	 * rename | add instance, remove instance | reset to parent | move down, move up. Without it,
	 * only the instance buttons and the reset button appear. The metadata-editing tool items exist
	 * only in the first case, and setTreeActionsAvailability guards them with the same flag.
	 */
	@Override
	protected void createButtonsComposite() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		SWTUtils.resetMarginsGridLayout(gridLayout);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING,
				false, false);
		mCompositeButtons = mFormToolkit.createComposite(this, SWT.NONE);
		mCompositeButtons.setLayoutData(gridData);
		mCompositeButtons.setLayout(gridLayout);
		ToolBar toolBar = new ToolBar(mCompositeButtons, SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (mAllowEditMetadata) {
			createButtonAdd(toolBar);
			new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
			createButtonRemove(toolBar);
			createButtonRename(toolBar);
			new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		}
		createButtonAddNodeInstance(toolBar);
		createButtonRemoveNodeInstance(toolBar);
		new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		createButtonSetToParent(toolBar);
		if (mAllowEditMetadata) {
			new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
			createButtonMoveDown(toolBar);
			createButtonMoveUp(toolBar);
		}
		mFormToolkit.adapt(toolBar);
	}

	/**
	 * The button only forwards to mActionAdd. That action exists only when metadata editing is
	 * allowed, which is also the only case in which this method is called.
	 */
	@Override
	protected void createButtonAdd(ToolBar toolBar) {
		mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
		mButtonAdd.setImage(DataMappingPlugin.getImage("icons/add.gif"));
		mButtonAdd.setToolTipText(Messages.getString("DataModelPage.ADD"));
		mButtonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionAdd.run();
			}
		});
	}

	/**
	 * Maps the selected tree element to an instance: a plain instance is returned as is, and a
	 * root wrapper yields its data model instance. Any other holder, or no selection, gives null.
	 * Callers such as the reset and instance actions receive that null as it is.
	 */
	@Override
	protected MetadataNodeInstance getSelectedInstance() {
		IDataModelNodeHolder selectedNode = super.getSelectedNode();
		if (selectedNode instanceof MetadataNodeInstance) {
			return (MetadataNodeInstance) selectedNode;
		}
		if (selectedNode instanceof RootMetadataNodeInstance) {
			RootMetadataNodeInstance rootMetadataNodeInstance = (RootMetadataNodeInstance) selectedNode;
			return rootMetadataNodeInstance.getDataModelInstance();
		}
		return null;
	}

	/**
	 * Recomputes every enabled flag from scratch. All flags start false, so with no input, or no
	 * selected metadata node, everything except reset-to-parent stays disabled.
	 */
	@Override
	protected void setTreeActionsAvailability() {
		IDataModelNodeHolder input = getInput();
		boolean enabledMoveDown = false;
		boolean enabledMoveUp = false;
		boolean enabledRemove = false;
		boolean enabledAdd = false;
		boolean enabledRename = false;
		boolean enabledAddFromSourceData = false;
		boolean enabledResetToParent = false;
		boolean enabledAddNodeInstance = false;
		boolean enabledRemoveNodeInstance = false;
		boolean enabledCopy = false;
		boolean enabledCut = false;
		boolean enabledPaste = false;
		if (input != null) {
			MetadataNodeInstance selectedNodeInstance = getSelectedInstance();
			DataModelNode selectionNode = getSelectionNode();
			MetadataNode selectionMetaData = selectionNode instanceof MetadataNode ? (MetadataNode) selectionNode
					: null;
			IDataModelNodeHolder selectedNode = getSelectedNode();
			boolean root = selectedNode instanceof RootMetadataNodeInstance;
			// Reset is offered when there is an instance and either of two cases holds. The first
			// case needs the instance to be inherited, virtual-system or backed by a system node,
			// and also needs either a non-system root or a top-level instance whose metadata is
			// absent, top-level or marked for store. The second case is a top-level virtual system
			// instance. Example: an inherited, top-level instance whose metadata is top-level
			// enables reset.
			enabledResetToParent = selectedNodeInstance != null
					&& (((selectedNodeInstance.getInheritedFrom() != null
							|| selectedNodeInstance instanceof VirtualSystemNodeInstance || (selectionMetaData != null && selectionMetaData
							.isSystemNode())) && ((root
							&& !((RootMetadataNodeInstance) super
									.getSelectedNode()).isSystemNode() || (selectedNodeInstance
							.isTopLevel() && (selectionMetaData == null
							|| selectionMetaData.isTopLevel() || selectionMetaData
							.isMarkedForStore())))) || ((selectedNodeInstance instanceof VirtualSystemNodeInstance && selectedNodeInstance
							.isTopLevel()))));
			if (selectionNode != null) {
				DataModelNode parent = selectionNode.getParentNode();
				// The selection must belong to the owned root tree, excluding read-only leaf
				// metadata. This gates adding and adding from a data source.
				boolean ownedRootTree = selectionNode.isOwnedRootTree()
						&& (selectionMetaData == null
								|| !selectionMetaData.isReadOnly() || !selectionMetaData
								.isLeaf());
				boolean isTopLevel = selectionMetaData == null
						|| selectionMetaData.isTopLevel();
				boolean isNotRoot = parent != null;
				boolean systemNode = selectionMetaData != null
						&& selectionMetaData.isSystemNode();
				boolean canBeOverWritten = selectionMetaData == null
						|| selectionMetaData.canBeOverWritten();
				// Hierarchy-part metadata only accepts additions while it has no children.
				// Metadata with 0 children allows adding, and metadata with 2 children blocks it.
				boolean allowAddToHierarchy = selectionMetaData == null
						|| !selectionMetaData.isHierarchyPart()
						|| selectionNode.getChildLength() == 0;
				// Moving needs the operations to allow it in that direction, a top-level node and
				// a non-system node.
				enabledMoveDown = mOperations.canMoveDown(selectionNode)
						&& isTopLevel && !systemNode;
				enabledMoveUp = mOperations.canMoveUp(selectionNode)
						&& isTopLevel && !systemNode;
				// New instances can only be added to non-system metadata that allows multiple
				// instances.
				enabledAddNodeInstance = selectionMetaData != null
						&& selectionMetaData.isMultiple()
						&& !systemNode;
				// An instance of multiple metadata can be removed when it is top-level, or when
				// its metadata can be overwritten and the instance has a UUID. System nodes are
				// excluded.
				enabledRemoveNodeInstance = selectionMetaData != null
						&& selectionMetaData.isMultiple()
						&& selectedNodeInstance != null
						&& (selectedNodeInstance.isTopLevel() || (canBeOverWritten && selectedNodeInstance
								.hasUUID()))
						&& !systemNode;
				enabledAdd = ownedRootTree && !systemNode
						&& allowAddToHierarchy;
				// Delete excludes any node for which reset is offered, so an inherited top-level
				// instance shows reset instead of delete. Rename, copy and cut follow delete
				// exactly.
				enabledRemove = isNotRoot && !enabledResetToParent
						&& isTopLevel && selectedNodeInstance != null
						&& selectedNodeInstance.isTopLevel()
						&& !systemNode;
				enabledRename = enabledRemove;
				enabledAddFromSourceData = ownedRootTree;
				enabledCopy = enabledRemove;
				enabledCut = enabledCopy & enabledRemove;
				// The clipboard is read on every recomputation. Paste needs add to be enabled, a
				// metadata node or instance on the clipboard, and a selection that is not a system
				// node.
				Clipboard clipboard = getClipboard();
				Object contents = clipboard
						.getContents(getDataModelNodeHolderTransfer());
				enabledPaste = enabledAdd
						&& (contents instanceof MetadataNode || contents instanceof MetadataNodeInstance)
						&& (root ? !((RootMetadataNodeInstance) selectedNode)
								.isSystemNode()
								: !((MetadataNode) selectionNode).isSystemNode());
			}
		}
		// These actions and buttons are created only when metadata editing is allowed, so they are
		// touched only under the same flag.
		if (mAllowEditMetadata) {
			mActionRemove.setEnabled(enabledRemove);
			mButtonRemove.setEnabled(enabledRemove);
			mActionRemoveGlobal.setEnabled(enabledRemove);
			mActionAdd.setEnabled(enabledAdd);
			mButtonAdd.setEnabled(enabledAdd);
			mActionMoveDown.setEnabled(enabledMoveDown);
			mButtonMoveDown.setEnabled(enabledMoveDown);
			mActionMoveUp.setEnabled(enabledMoveUp);
			mButtonMoveUp.setEnabled(enabledMoveUp);
			mActionRename.setEnabled(enabledRename);
			mButtonRename.setEnabled(enabledRename);
			mActionAddFromDataSource.setEnabled(enabledAddFromSourceData);
			mActionCopyGlobal.setEnabled(enabledCopy);
			mActionCutGlobal.setEnabled(enabledCut);
			mActionPasteGlobal.setEnabled(enabledPaste);
		}
		// The instance and reset actions and buttons exist in both modes and are always updated.
		mActionAddNodeInstance.setEnabled(enabledAddNodeInstance);
		mButtonAddNodeInstance.setEnabled(enabledAddNodeInstance);
		mButtonRemoveNodeInstance.setEnabled(enabledRemoveNodeInstance);
		mActionRemoveNodeInstance.setEnabled(enabledRemoveNodeInstance);
		mActionResetToParent.setEnabled(enabledResetToParent);
		mButtonSetToParent.setEnabled(enabledResetToParent);
	}

	/**
	 * Tool item that runs mActionResetToParent, which must already exist when the button is
	 * pressed.
	 */
	protected void createButtonSetToParent(ToolBar toolBar) {
		mButtonSetToParent = new ToolItem(toolBar, SWT.FLAT);
		mButtonSetToParent.setImage(DataMappingPlugin
				.getImage("icons/defaults_ps.gif"));
		mButtonSetToParent
				.setToolTipText(Messages.getString("ResetMetadataNodeInstance"));
		mButtonSetToParent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionResetToParent.run();
			}
		});

	}

	/**
	 * Tool item that runs mActionAddNodeInstance.
	 */
	protected void createButtonAddNodeInstance(ToolBar toolBar) {
		mButtonAddNodeInstance = new ToolItem(toolBar, SWT.FLAT);
		mButtonAddNodeInstance.setImage(DataMappingPlugin
				.getImage("icons/add_instance.gif"));
		mButtonAddNodeInstance.setToolTipText(Messages
				.getString("AddMetadataInstance"));
		mButtonAddNodeInstance.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionAddNodeInstance.run();
			}
		});
	}

	/**
	 * Tool item that runs mActionRemoveNodeInstance.
	 */
	protected void createButtonRemoveNodeInstance(ToolBar toolBar) {
		mButtonRemoveNodeInstance = new ToolItem(toolBar, SWT.FLAT);
		mButtonRemoveNodeInstance.setImage(DataMappingPlugin
				.getImage("icons/delete_instance.gif"));
		mButtonRemoveNodeInstance.setToolTipText(Messages
				.getString("RemoveMetadataInstance"));
		mButtonRemoveNodeInstance.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mActionRemoveNodeInstance.run();
			}
		});
	}

	/**
	 * The operations receive the new model first, so they already refer to it when the base class
	 * processes the input.
	 */
	@Override
	public void setInput(IDataModelNodeHolder dataModel) {
		((MetadataEditorUndoRedoOperations) mOperations).setInput(dataModel);
		super.setInput(dataModel);
	}

	/**
	 * Instance actions come first, then the metadata-editing actions when allowed. Reset follows,
	 * and cut, copy, paste and the move actions come last when allowed.
	 */
	@Override
	protected void createTreePopupMenu() {
		final Tree tree = mTreeViewer.getTree();
		MenuManager popupMenu = new MenuManager();
		popupMenu.add(mActionAddNodeInstance);
		popupMenu.add(mActionRemoveNodeInstance);
		if (mAllowEditMetadata) {
			popupMenu.add(mActionAdd);
			popupMenu.add(mActionRemove);
			popupMenu.add(mActionRename);
		}
		popupMenu.add(new Separator());
		popupMenu.add(mActionResetToParent);
		if (mAllowEditMetadata) {
			popupMenu.add(new Separator());
			popupMenu.add(mActionCutGlobal);
			popupMenu.add(mActionCopyGlobal);
			popupMenu.add(mActionPasteGlobal);
			popupMenu.add(new Separator());
			popupMenu.add(mActionMoveUp);
			popupMenu.add(mActionMoveDown);
		}
		Menu menu = popupMenu.createContextMenu(tree);
		tree.setMenu(menu);
		// The MenuManager is not owned by the tree, so it is disposed together with the tree.
		tree.addDisposeListener(e -> {
			popupMenu.dispose();
		});
	}

	/**
	 * Deletes the selected metadata node through a refactoring, so references to it can be handled
	 * by DeleteMetadataProcessor. It receives the document name derived from the edited file's
	 * workspace path, the node and the tree viewer.
	 */
	public class DeleteWizardAction extends AbstractAction {

		public DeleteWizardAction(String text) {
			super(text);
		}

		/**
		 * Leaves the action text unset.
		 */
		public DeleteWizardAction() {
		}

		@Override
		public void run() {
			DataModelNode selectedNode = getSelectionNode();
			// Nodes whose parent is a DOM Document are skipped, and in that case run does nothing.
			if (!(selectedNode.getParentNode() instanceof Document)) {
				ProcessorBasedRefactoring refactoring = new ProcessorBasedRefactoring(
						new DeleteMetadataProcessor(PathUtil.toDocumentName(mEditor.getEditedFile().getFullPath()), selectedNode, mTreeViewer));
				// Initial conditions are checked as the wizard opens. Its only input page shows a
				// warning icon beside the delete warning text.
				RefactoringWizard deleteMetadataNodeWizard = new RefactoringWizard(
						refactoring, RefactoringWizard.CHECK_INITIAL_CONDITIONS_ON_OPEN) {
					@Override
					protected void addUserInputPages() {
						addPage(new UserInputWizardPage(Messages
								.getString("MetadataContentComposite.node_delete_action")) { //$NON-NLS-1$

							public void createControl(Composite parent) {
								Composite superComposite = new Composite(
										parent, SWT.NONE);
								setControl(superComposite);
								initializeDialogUnits(superComposite);
								superComposite.setLayout(new GridLayout());
								Composite composite = new Composite(
										superComposite, SWT.NONE);
								composite.setLayoutData(new GridData(
										GridData.FILL_HORIZONTAL));
								GridLayout layout = new GridLayout();
								layout.numColumns = 2;
								layout.marginHeight = 0;
								layout.marginWidth = 0;
								composite.setLayout(layout);
								Label image = new Label(composite, SWT.NONE);
								image.setImage(PlatformUI.getWorkbench()
										.getDisplay()
										.getSystemImage(SWT.ICON_WARNING));
								Label label = new Label(composite, SWT.NONE);
								label.setText(Messages
										.getString("MetadataContentComposite.delete_warning")); //$NON-NLS-1$
								Dialog.applyDialogFont(superComposite);
							}
						});
					}
				};
				RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(
						deleteMetadataNodeWizard);
				// The open operation runs with an empty title. An InterruptedException from it
				// ends run without further handling.
				try {
					op.run(getShell(), ""); //$NON-NLS-1$
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Metadata-editing actions are created only when allowed. The edit, instance,
	 * add-from-data-source and reset actions are always created. Each registered handler is tied
	 * to the command id set just before it.
	 */
	@Override
	protected void createTreeActions() {
		if (mAllowEditMetadata) {
			mActionAdd = new AddAction(Messages.getString("AddNode")); //$NON-NLS-1$
			mActionAdd.setActionDefinitionId("de.dorrevia.mtext.workbench.datamodeleditor.content.add"); //$NON-NLS-1$
			mActionAdd.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add.gif"));
			registerHandler(mActionAdd.getActionHandler());

			mActionRemove = new DeleteWizardAction(Messages
					.getString("DeleteNode"));
			mActionRemove.setActionDefinitionId("de.dorrevia.mtext.workbench.datamodeleditor.content.remove"); //$NON-NLS-1$
			mActionRemove.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/delete.gif"));
			registerHandler(mActionRemove.getActionHandler());

			mActionMoveUp = new MoveUpAction(Messages.getString("MoveNodeUp"));
			mActionMoveUp.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/up.gif"));
			mActionMoveUp.setActionDefinitionId("de.dorrevia.mtext.workbench.datamodeleditor.content.up"); //$NON-NLS-1$
			registerHandler(mActionMoveUp.getActionHandler());

			mActionMoveDown = new MoveDownAction(Messages
					.getString("MoveNodeDown"));
			mActionMoveDown.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/down.gif"));
			mActionMoveDown.setActionDefinitionId("de.dorrevia.mtext.workbench.datamodeleditor.content.down"); //$NON-NLS-1$
			registerHandler(mActionMoveDown.getActionHandler());

			mActionRename = new RenameAction(Messages.getString("RenameNode"));
			mActionRename.setActionDefinitionId("de.dorrevia.mtext.workbench.datamodeleditor.content.rename"); //$NON-NLS-1$
			mActionRename.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/rename.gif"));

			// A second delete action with the same behaviour as mActionRemove, bound to the
			// platform's standard delete command instead of the editor-specific one.
			mActionRemoveGlobal = new DeleteWizardAction(Messages.getString("DeleteNode"));
			mActionRemoveGlobal.setActionDefinitionId("org.eclipse.ui.edit.delete"); //$NON-NLS-1$
			registerHandler(mActionRemoveGlobal.getActionHandler());

			IWorkbenchWindow window = EclipseUtils.getActiveWorkbenchWindow();
			Clipboard clipboard = getClipboard();

			// Cut, copy and paste take their labels and images from the workbench's standard
			// actions and share this composite's clipboard.
			ActionFactory.IWorkbenchAction workbenchActionCUT = ActionFactory.CUT
					.create(window);
			mActionCutGlobal = new CutAction(clipboard, workbenchActionCUT.getText());
			mActionCutGlobal.setActionDefinitionId("org.eclipse.ui.edit.cut"); //$NON-NLS-1$
			mActionCutGlobal.setImageDescriptor(workbenchActionCUT
					.getImageDescriptor());
			mActionCutGlobal.setDisabledImageDescriptor(workbenchActionCUT
					.getDisabledImageDescriptor());
			registerHandler(mActionCutGlobal.getActionHandler());

			ActionFactory.IWorkbenchAction workbenchActionCOPY = ActionFactory.COPY
					.create(window);
			mActionCopyGlobal = new CopyAction(clipboard, workbenchActionCOPY.getText());
			mActionCopyGlobal.setActionDefinitionId("org.eclipse.ui.edit.copy"); //$NON-NLS-1$
			mActionCopyGlobal.setImageDescriptor(workbenchActionCOPY
					.getImageDescriptor());
			mActionCopyGlobal.setDisabledImageDescriptor(workbenchActionCOPY
					.getDisabledImageDescriptor());
			registerHandler(mActionCopyGlobal.getActionHandler());

			ActionFactory.IWorkbenchAction workbenchActionPASTE = ActionFactory.PASTE
					.create(window);
			mActionPasteGlobal = new PasteAction(clipboard, workbenchActionPASTE.getText());
			mActionPasteGlobal.setActionDefinitionId("org.eclipse.ui.edit.paste"); //$NON-NLS-1$
			mActionPasteGlobal.setImageDescriptor(workbenchActionPASTE
					.getImageDescriptor());
			mActionPasteGlobal.setDisabledImageDescriptor(workbenchActionPASTE
					.getDisabledImageDescriptor());
			registerHandler(mActionPasteGlobal.getActionHandler());
		}
		mActionEditValue = new EditInstanceAction(Messages
				.getString("EditMetadataInstance")); //$NON-NLS-1$
		mActionEditValue.setActionDefinitionId(EDIT_INSTANCE_ACTION_DEFINITION_ID);
		registerHandler(mActionEditValue.getActionHandler());

		mActionAddNodeInstance = new AddNodeInstanceAction(Messages.getString("AddMetadataInstance"));
		mActionAddNodeInstance.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add_instance.gif"));
		mActionAddNodeInstance.setActionDefinitionId(ADD_INSTANCE_ACTION_DEFINITION_ID);
		registerHandler(mActionAddNodeInstance.getActionHandler());

		mActionRemoveNodeInstance = new RemoveNodeInstanceAction(Messages.getString("RemoveMetadataInstance"));
		mActionRemoveNodeInstance.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/delete_instance.gif"));
		mActionRemoveNodeInstance.setActionDefinitionId(REMOVE_INSTANCE_ACTION_DEFINITION_ID);
		registerHandler(mActionRemoveNodeInstance.getActionHandler());

		mActionAddFromDataSource = new AddFromDataSourceAction(Messages.getString("DataModelPage.ADD_FROM_DATA_SOURCE"));
		mActionAddFromDataSource.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/add_to_buildpath.gif"));

		mActionResetToParent = new ResetToParentAction(Messages.getString("ResetMetadataNodeInstance"));
		mActionResetToParent.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/defaults_ps.gif"));
	}

	/**
	 * Editing support for the value column. Cell editors and displayed values come from
	 * MetadataCellEditorProvider, which is built for the tree with the editing flag and the
	 * editor.
	 */
	private final class MetadataEditingSupport extends EditingSupport {
		private MetadataCellEditorProvider mMetadataCellEditorProvider;

		private MetadataEditingSupport(ColumnViewer viewer) {
			super(viewer);
			mMetadataCellEditorProvider = new MetadataCellEditorProvider(
					mTreeViewer.getTree(), mFormToolkit, mAllowEditMetadata,
					mEditor, false);
		}

		/**
		 * The new value is serialized to a string and compared with the instance's current value.
		 * Only a real change runs the undoable set-value operation, so confirming an unchanged
		 * cell adds nothing to the history.
		 */
		public void setValue(Object element, Object value) {
			String val = DataModelNodeValueSerializer.serialize(value);
			IStatus status = null;
			if (!val.equals(((MetadataNodeInstance) element).getValue())) {

				status = ((MetadataEditorUndoRedoOperations) mOperations)
						.doSetNodeInstanceValueAction(
								(MetadataNodeInstance) element, val,
								mTreeViewer);
				handleActionResult(status);
			}
		}

		protected Object getValue(Object element) {
			return mMetadataCellEditorProvider.getValue(element);
		}

		public CellEditor getCellEditor(Object element) {
			CellEditor cellEditor = mMetadataCellEditorProvider
					.getCellEditor(element);
			return cellEditor;
		}

		/**
		 * An invalid cell editor value is dropped here and never reaches setValue.
		 */
		@Override
		protected void saveCellEditorValue(CellEditor cellEditor,
				ViewerCell cell) {
			if (cellEditor.isValueValid()) {
				super.saveCellEditorValue(cellEditor, cell);
			}
		}

		/**
		 * Only metadata instances the state helper allows can be edited. System nodes are editable
		 * only when the helper classifies them as simple system nodes.
		 */
		public boolean canEdit(Object element) {
			if (element instanceof MetadataNodeInstance
					&& MetadataNodeInstanceStateHelper.canEdit(element)) {
				MetadataNodeInstance node = (MetadataNodeInstance) element;
				return !node.getMetadata().isSystemNode()
						|| MetadataNodeInstanceStateHelper
								.isSimpleSystemNode(node.getNode());
			}
			return false;
		}

	}

	/**
	 * Resets the selected instance to its inherited state through the operations, which also
	 * receive the metadata content provider and the viewer.
	 */
	public class ResetToParentAction extends AbstractAction {

		public ResetToParentAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			IStatus status = null;
			MetadataNodeInstance selectedNode = getSelectedInstance();
			status = ((MetadataEditorUndoRedoOperations) mOperations)
					.doResetToParentAction(
							selectedNode,
							(MetaDataTreeContentProvider) mTreeViewer
									.getContentProvider(),
							mTreeViewer);
			handleActionResult(status);
		}
	}

	/**
	 * Removes the selected instance and then moves the selection to the parent tree item.
	 */
	public class RemoveNodeInstanceAction extends AbstractAction {

		public RemoveNodeInstanceAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			IStatus status = null;
			MetadataNodeInstance selectedNode = getSelectedInstance();
			// The parent item is read before the operation changes the tree. The tree allows
			// single selection, so only the first selected item matters.
			TreeItem[] selection = mTreeViewer.getTree().getSelection();
			TreeItem parentItem = (selection == null || selection.length == 0) ? null
					: selection[0].getParentItem();
			status = ((MetadataEditorUndoRedoOperations) mOperations)
					.doRemoveNodeInstanceAction(selectedNode, mTreeViewer);
			if (parentItem != null && status.isOK()) {
				mTreeViewer.setSelection(new StructuredSelection(parentItem
						.getData()));
			}
			// The last-instance warning carries no exception: the operation shows it itself.
			if (status.getException() != null) {
				handleActionResult(status);
			}

		}
	}

	/**
	 * Opens the inline editor on column 1, the value column created second in initColumns.
	 */
	public class EditInstanceAction extends AbstractAction {

		public EditInstanceAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			mTreeViewer.editElement(getSelectedInstance(), 1);
		}
	}

	/**
	 * Adds an instance to multiple metadata. A multiple leaf whose selected instance is still
	 * empty gets its value edited in place rather than duplicated. Any other case duplicates the
	 * instance through the operations.
	 */
	public class AddNodeInstanceAction extends AbstractAction {

		public AddNodeInstanceAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			IStatus status = null;
			MetadataNodeInstance selectedNode = getSelectedInstance();
			if (selectedNode.getNode().isMultiple() && selectedNode.isEmpty()
					&& selectedNode.getNode().isLeaf()) {
				mActionEditValue.run();
			} else {
				status = ((MetadataEditorUndoRedoOperations) mOperations)
						.doDuplicateNodeInstanceAction(selectedNode,
								mTreeViewer);
				handleActionResult(status);
			}
		}
	}

	/**
	 * Column headers are shown, and the columns are added after the base class has created the
	 * tree.
	 */
	@Override
	protected void createTreeComposite() {
		super.createTreeComposite();
		mTreeViewer.getTree().setHeaderVisible(true);
		initColumns();
	}

	/**
	 * Single selection keeps the selected instance unambiguous for the instance actions.
	 */
	@Override
	protected int getTreeStyle() {
		return SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE | BORDER_STYLE;
	}

	/**
	 * Column 0 shows names and column 1 shows values. The value column's labels come from the
	 * content provider, which must implement ITableLabelProvider, asked for column 1.
	 */
	protected void initColumns() {
		final TreeColumn treeNameColumn = new TreeColumn(mTreeViewer.getTree(),
				SWT.LEFT);
		treeNameColumn.setText(Messages
				.getString("MetadataContentComposite.NameColumn"));
		treeNameColumn.setWidth(220);
		final TreeColumn treeValueColumn = new TreeColumn(mTreeViewer.getTree(),
				SWT.LEFT);
		treeValueColumn.setText(Messages
				.getString("MetadataContentComposite.ValueColumn"));
		treeValueColumn.setWidth(330);

		mValueViewerColumn = new TreeViewerColumn(mTreeViewer, treeValueColumn);

		mValueViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			public Image getImage(Object element) {
				return ((ITableLabelProvider) mDataModelTreeContentProvider)
						.getColumnImage(element, 1);
			}

			public String getText(Object element) {
				return ((ITableLabelProvider) mDataModelTreeContentProvider)
						.getColumnText(element, 1);
			}
		});
		mValueViewerColumn.setEditingSupport(new MetadataEditingSupport(
				mTreeViewer));
		// On resize the value column takes the remaining width. Example: a 600-pixel tree with a
		// 220-pixel name column gives 600 - 220 - 33 = 347.
		mTreeViewer.getTree().addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				int width = mTreeViewer.getTree().getSize().x;
				treeValueColumn.setWidth(width - treeNameColumn.getWidth() - 33);
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
	}

	/**
	 * Exposes mOperations with its metadata-specific type.
	 */
	public MetadataEditorUndoRedoOperations getOperations() {
		return (MetadataEditorUndoRedoOperations) mOperations;
	}

	/**
	 * Description changes are ignored entirely. A null node falls back to the selected instance.
	 * Error-state changes skip makeTopNode but still refresh the tree and the action states.
	 */
	public void nodeChanged(IDataModelEditor.NodeChangeType type, IDataModelNodeHolder dataModelNode) {
		if (type == IDataModelEditor.NodeChangeType.DESCRIPTION) {
			return;
		}
		IDataModelNodeHolder selectedNode = dataModelNode == null? getSelectedInstance(): dataModelNode;
		if (selectedNode != null && type != IDataModelEditor.NodeChangeType.ERROR_STATE) {
			getOperations().makeTopNode(selectedNode);
		}
		refreshTree();
		setTreeActionsAvailability();
	}

	@Override
	protected String getActiveContextId() {
		return METADATA_EDITOR_PAGE;
	}

	/**
	 * Renames the selected node through RenameMetadataProcessor. The wizard adds its warning page
	 * before the rename wizard's own pages. Inline editing of the name column then starts on the
	 * same element, whatever the wizard's outcome.
	 */
	protected void doRename() {
        IDataModelNodeHolder selected = getSelectedNode();
        ProcessorBasedRefactoring refactoring = new ProcessorBasedRefactoring(
        		new RenameMetadataProcessor(PathUtil.toDocumentName(mEditor.getEditedFile().getFullPath()), selected));
		RenameRefactoringWizard renameMetadataNodeWizard = 
				new RenameRefactoringWizard(refactoring, Messages.getString("MetadataContentComposite.node_rename_action"), "", null, null) {
					@Override
					protected void addUserInputPages() {
						addPage(new RefactoringWizardPage(Messages.getString("MetadataContentComposite.node_rename_action")) {

							public void createControl(Composite parent) {
								Composite superComposite = new Composite(parent, SWT.NONE);
								setControl(superComposite);
								initializeDialogUnits(superComposite);
								superComposite.setLayout(new GridLayout());
								Composite composite = new Composite(superComposite, SWT.NONE);
								composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
								GridLayout layout = new GridLayout();
								layout.numColumns = 2;
								layout.marginHeight = 0;
								layout.marginWidth = 0;
								composite.setLayout(layout);
								Label image = new Label(composite, SWT.NONE);
								image.setImage(PlatformUI.getWorkbench().getDisplay().getSystemImage(SWT.ICON_WARNING));
								Label label = new Label(composite, SWT.NONE);
								label.setText(Messages.getString("MetadataContentComposite.rename_warning"));
								Dialog.applyDialogFont(superComposite);
							}

						});
						super.addUserInputPages();
					}
		};
		RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(renameMetadataNodeWizard);
		try {
			op.run(getShell(), "");
		} catch (InterruptedException e1) {
		}
		mTreeViewer.editElement(selected, 0);
	}

	/**
	 * Refreshes the tree, then recomputes the action states against the refreshed content.
	 */
	public void nodeInstanceChanged() {
		refreshTree();
		setTreeActionsAvailability();
	}

	/**
	 * Forwards to doRename.
	 */
	private class RenameAction extends AbstractAction {

		public RenameAction(String text) {
			super(text);
		}

		@Override
		public void run() {
			doRename();
		}
	}

	/**
	 * Instance labels come from the content provider's text when one is set, otherwise from the
	 * node name. All other items use the base class's label.
	 */
	@Override
	public String getItemLabel(Object item) {
		if (item instanceof RootMetadataNodeInstance || item instanceof MetadataNodeInstance) {
			if (mDataModelTreeContentProvider != null) {
				return mDataModelTreeContentProvider.getText(item);
			}
			return ((DataModelNode) item).getName();
		}
		return super.getItemLabel(item);
	}

}
