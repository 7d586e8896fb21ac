package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeFormatFactory;
import de.dorrevia.mtext.format.datamapping.DataModelNodeRef;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceModelTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.SourceNodeDialog;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.ui.dialogs.SaveDialog;
import de.dorrevia.mtext.workbench.datamapping.util.DataMappingUtils;
import de.dorrevia.tools.util.ObjectUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.internal.runtime.LocalizationUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Provides undoable operations for manipulating the data model shown in a
 * data model editor.
 */
public class DataModelEditorUndoRedoOperations {
	
	/**
	 * Error status for the category of this plug-in.
	 */
	protected final static Status ERROR_STATUS = new org.eclipse.core.runtime.Status(
													IStatus.ERROR,
													"org.eclipse.core.runtime",
													IStatus.ERROR,
													LocalizationUtils
														.safeLocalize("error"),
													null);
	
	/**
	 * Error status for node creation, when node namn already exists in the
	 * parent node.
	 */
	private static final Status DUPLICTY_NODE_NAME_ERROR_STATUS = new org.eclipse.core.runtime.Status(
													IStatus.ERROR,
													"org.eclipse.core.runtime",
													IStatus.ERROR,
													Messages
														.getString("data-model-editor.node-already-exists"),
													null);
	
	/**
	 * Directions for getUpDownInsertData. CUSTOM gets no branch of its own there.
	 */
	public static final int UP = 0;
	
	public static final int DOWN = 1;
	
	public static final int CUSTOM = 2;
	
	/**
	 * The editor holding the data model which changes may be done with this
	 * class.
	 */
	protected IDataModelEditor mEditor;
	
	private IUndoContext mUndoContext;
	
	private IOperationHistory mHistory;
	
	private IDataModelEditor.NodeChangeType mDefaultChangeType;
	
	public IUndoContext getUndoContext() {
		return mUndoContext;
	}
	
	public IOperationHistory getHistory() {
		return mHistory;
	}
	
	/**
	 * Instantiates a new data model editor undo redo operations.
	 * 
	 * @param ownerEditor
	 *            the editor owning this instance.(must not be <tt>null</tt>)
	 * @param defaultChangeType
	 *            the change type reported to the editor by default
	 */
	public DataModelEditorUndoRedoOperations(IDataModelEditor ownerEditor,
			IDataModelEditor.NodeChangeType defaultChangeType) {
		mEditor = ownerEditor;
		// With a null editor, the undo context and history stay null, and doAction needs both.
		mUndoContext = (mEditor == null ? null : mEditor.getUndoContext());
		mHistory = (mEditor == null ? null : mEditor.getOperationHistory());
		mDefaultChangeType = defaultChangeType;
	}
	
	/**
	 * Instantiates a new data model editor undo redo operations.
	 * 
	 * @param ownerEditor
	 *            the editor owning this instance.(must not be <tt>null</tt>)
	 */
	public DataModelEditorUndoRedoOperations(IDataModelEditor ownerEditor) {
		this(ownerEditor, IDataModelEditor.NodeChangeType.GENERAL);
	}
	
	/**
	 * Creates the node.
	 * 
	 * @param treeParent
	 *            the tree parent
	 * @param treeViewer
	 *            the tree viewer showing the node to replace the previous
	 *            selected node
	 * 
	 * @return the status of the operation
	 */
	public IStatus doCreateNodeAction(DataModelNode treeParent,
			TreeViewer treeViewer) {
		return doAction(new CreateNodeOperation(treeParent, treeViewer));
	}
	
	/**
	 * Opens a {@link SourceNodeDialog} to find one or several nodes to add them
	 * to the data model.
	 * 
	 * @param treeParent
	 *            the tree parent to add the new node
	 * @param treeViewer
	 *            the tree viewer
	 * 
	 * @return the ok status if at least one node was added to the data model
	 */
	public IStatus doAddFromDataSourceAction(DataModelNode treeParent,
			TreeViewer treeViewer) {
		return doAction(new AddNodeFromDataSourceOperation(treeParent,
				treeViewer));
	}
	
	public IStatus doCreateRefNodeAction(DataModelNode treeParent,
			TreeViewer treeViewer) {
		// The editor input must be a FileEditorInput. Its file is the one a chosen reference is
		// compared with for cycles.
		FileEditorInput fileEditorInput = (FileEditorInput)mEditor
				.getEditorInput();
		IFile file = fileEditorInput.getFile();
		return doAction(new CreateRefNodeOperation(treeParent, treeViewer,
				file, null));
	}
	
	/**
	 * Removes the specified node from the data model.
	 * 
	 * @param selectedNode
	 *            the node to remove
	 * @param viewer
	 * 
	 * @return the status of the operation
	 */
	public IStatus doRemoveNodeAction(DataModelNode selectedNode,
			final TreeViewer viewer) {
		return doAction(new DeleteNodeOperation(selectedNode, viewer));
	}
	
	public IStatus doRenameNodeAction(IDataModelNodeHolder node, String value,
			final TreeViewer viewer) {
		return doAction(new RenameNodeOperation(node, value, viewer));
	}
	
	public IStatus doMoveNodeAction(IDataModelNodeHolder node, int direction,
			final TreeViewer viewer) {
		// When no move is possible, the error status is returned without involving the history.
		InsertData data = getUpDownInsertData(node.getNode(), direction);
		if (data == null) {
			return ERROR_STATUS;
		}
		return doAction(new MoveNodeOperation(node, data, viewer));
	}
	
	/**
	 * 
	 * @param node
	 *            the source node
	 * @param dndFeedBack
	 *            defines where the node should be placed. One of the
	 *            following flags is evaluated:
	 *            <ul>
	 *            <li>1: the node becomes a child of the target node</li>
	 *            <li>2: the node is inserted before the target node</li>
	 *            <li>4: the node is inserted after the target node</li>
	 *            </ul>
	 * @param targetNode
	 *            the target node
	 * @param viewer
	 *            the viewer
	 * 
	 * @return the i status
	 */
	public IStatus doMoveNodeAction(DataModelNode node, int dndFeedBack,
			DataModelNode targetNode, final TreeViewer viewer) {
		
		InsertData data = getDNDInsertData(dndFeedBack, targetNode);
		if (data == null) {
			return ERROR_STATUS;
		}
		return doAction(new MoveNodeOperation(node, data, viewer));
	}
	
	/**
	 * 
	 * @param node
	 *            The source node to be copied
	 * @param dndFeedback
	 * @param targetNode
	 *            User selected target
	 * @param viewer
	 * 
	 * @return The node copied to target node
	 */
	public DataModelNode doCopyNodeAction(DataModelNode node, int dndFeedback,
			DataModelNode targetNode, final TreeViewer viewer) {
		InsertData data = getDNDInsertData(dndFeedback, targetNode);
		return doCopyNodeAction(node, data, viewer);
	}
	
	/**
	 * 
	 * @param node
	 *            The source node to be copied
	 * @param data
	 * @param viewer
	 * @return The DataModelNode copied
	 */
	protected DataModelNode doCopyNodeAction(DataModelNode node,
			InsertData data, final TreeViewer viewer) {
		if (data == null) {
			return null;
		}
		CopyNodeOperation operation = new CopyNodeOperation(node, data, viewer);
		IStatus status = doAction(operation);
		// Only a successful execution returns the copy. A null insert position, a cancel or an
		// error returns null.
		return (status.isOK() ? operation.createdNode : null);
	}
	
	/**
	 * 
	 * @param node
	 *            The source node whose properties will be copied
	 * @param targetNode
	 *            User selected target node
	 * @param viewer
	 * @return The operation status
	 */
	public IStatus doCopyNodePropertiesAction(final DataModelNode node,
			DataModelNode targetNode, int propertiesTypes,
			final TreeViewer viewer) {
		return doAction(new CopyNodePropertiesOperation(node, targetNode,
				propertiesTypes, viewer));
	}
	
	/**
	 * Adds the a node instance to another node instance.
	 * 
	 * @param source
	 *            the source node instance to add
	 * @param target
	 *            the target node instance to add the source node instance to
	 * @param viewer
	 */
	public IStatus doAddNodeInstanceAction(final DataModelNodeInstance source,
			DataModelNodeInstance target, final TreeViewer viewer) {
		return doAction(new AddNodeInstanceOperation(source, target, viewer));
	}
	
	/**
	 * Extracts the fragment of the .datamodel file that is represented by the
	 * specified datamodel node to a new file. Then linking to this referenced
	 * file is done.
	 * 
	 * @param selectedNode
	 *            The node to be extracted to the referenced file.
	 * @param viewer
	 *            The viewer showing the data model
	 * 
	 * @return nodeStatus The operation status
	 */
	public IStatus doExtractRefNodeAction(DataModelNode selectedNode,
			final TreeViewer viewer) {
		IStatus status = null;
		if (viewer != null) {
			Shell shell = viewer.getControl().getShell();
			SaveDialog saveAsDialog = new SaveDialog(shell);
			saveAsDialog.setTitle(Messages.getString("ExtractRef"));
			String defaultFileName = selectedNode.getName() + ".datamodel";
			IFile file = ((FileEditorInput)mEditor.getEditorInput()).getFile();
			saveAsDialog.setOriginalFile(file);
			saveAsDialog.setPredefinedFilename(defaultFileName);
			if (saveAsDialog.open() == Window.OK) {
				IPath path = saveAsDialog.getResult();
				String fileExtension = path.getFileExtension();
				// The extension is added only when missing: "x.datamodel" stays as it is, and "x"
				// becomes "x.datamodel".
				if (!"datamodel".equals(fileExtension)) {
					path = path.addFileExtension("datamodel");
				}
				try {
					String mtextPath = PathUtil.toMTextPath(
							path, // mainResourcePath
							true // etlFile
							);
					String string = path.toOSString();
					// The subtree is written to the new file before the node is replaced. If
					// saving reports false, the model is left unchanged and CANCEL is returned.
					// Undo of the resulting operation restores the subtree but leaves the written
					// file in place.
					boolean saved = DataModelLoader.saveDataModel(
							selectedNode, // ref
							string, // path
							null // monitor
							);
					if (saved) {
						status = doAction(new ExtractRefNodeOperation(
								selectedNode, // oldNode
								mtextPath, // ref
								viewer // viewer
								));
					} else {
						status = Status.CANCEL_STATUS;
					}
				} catch (IOException e) {
					CommonPlugin.logError(this.getClass(), "ExtractRefAction failed", e);
				} catch (CoreException e) {
					CommonPlugin.logError(this.getClass(), "ExtractRefAction failed", e);
				}
				
			}
		}
		return status;
	}
	
	/**
	 * Changes the linking of an extracted referenced file to another already
	 * existing partial data model file. When the relinking is chosen, the old
	 * extracted sub-tree then is replaced by the referenced file.
	 * 
	 * @param node
	 *            The root node of the sub-tree whose link should be changed.
	 * @param treeViewer
	 * 
	 * @return nodeStatus The operation status.
	 */
	public IStatus doRelinkRefNodeAction(DataModelNode node,
			TreeViewer treeViewer) {
		FileEditorInput fileEditorInput = (FileEditorInput)mEditor
				.getEditorInput();
		IFile file = fileEditorInput.getFile();
		return doAction(new RelinkRefNodeOperation(node, treeViewer, file));
	}
	
	/**
	 * Sets the hidden flag of the given node and updates the hidden state of
	 * its parents.
	 * 
	 * @param selectedNode
	 * @param hidden
	 * @param viewer
	 */
	public IStatus doSetHiddenNodeAction(DataModelNode selectedNode,
			boolean hidden, final TreeViewer viewer) {
		IStatus status = null;
		if (viewer != null) {
			selectedNode.setHidden(hidden);
			// Showing a node shows every ancestor up to the root. Hiding climbs only while each
			// ancestor has all children hidden, and stops at the first one with a visible child.
			// This change is made directly, not through the history, and the result is always
			// null.
			for (DataModelNode parent = selectedNode.getParentNode(); parent != null; parent = parent
					.getParentNode()) {
				if (hidden == false) {
					parent.setHiddenInternal(hidden);
				} else {
					if (!parent.hasAllChildrenHidden()) {
						break;
					} else {
						parent.setHiddenInternal(true);
					}
				}
			}
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			return status;
		}
		return status;
	}
	
	/**
	 * Sets the tree selection.
	 * 
	 * @param node
	 *            the node to select.
	 * @param viewer
	 *            the viewer to set the selection
	 */
	protected void setTreeSelection(final IDataModelNodeHolder node,
			final TreeViewer viewer) {
		setTreeSelection(node, viewer, -1);
	}
	
	/**
	 * Sets the tree selection.
	 * 
	 * @param node
	 *            the node to select.
	 * @param viewer
	 *            the viewer to set the selection
	 */
	protected void setTreeSelection(final IDataModelNodeHolder node,
			final TreeViewer viewer, int expandLevel) {
		// An expandLevel of -1 means no expansion. The selection is queued on the display thread,
		// so it is applied after the calling operation has finished its own refresh. Clearing the
		// selection for a null node happens at once.
		if (node != null) {
			if (expandLevel > -1) {
				viewer.expandToLevel(node, expandLevel);
			}
			// the selection is set asynchronously
			Display display = EclipseUtils.getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					viewer.setSelection(new StructuredSelection(node), true);
				}
			});
			
		} else {
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}
	
	/**
	 * Removes the specified node from its parent node. Does not remove the
	 * node from the GUI. Validation references to the node are removed.
	 * 
	 * @param node
	 *            the node to remove
	 */
	protected void removeNode(final DataModelNode node) {
		
		// Validation references are cleared before the node is detached, because its path and data
		// model are read from its place in the tree. The node must have a parent.
		DataModelNode nodeNode = node.getNode();
		String nodeValidationFromPath = DataModelNodeValidation
				.getNodeValidationFromPath(nodeNode.getPath());
		DataModel dataModel = nodeNode.getDataModel();
		updateValidationReferences(dataModel, nodeValidationFromPath, null);
		
		DataModelNode parent = node.getParentNode();
		parent.removeChild(node);
	}
	
	/**
	 * Adds the node. Does not add the node to the GUI.
	 * 
	 * @param node
	 *            the node to add
	 * @param parent
	 *            the parent node to add the node
	 * @param next
	 *            the next node. If next node is specified, the node will be
	 *            added to the parent node before the next node. If next node is
	 *            null, the node will be appended.
	 * 
	 * @return true, if successful. The result is the result of the corresponding
	 *         method {@link DataModelNode#insertBefore(DataModelNode, DataModelNode)}
	 *         or {@link DataModelNode#appendChild(DataModelNode)} respectively
	 */
	protected boolean insertNode(final DataModelNode node,
			final DataModelNode parent, final DataModelNode next) {
		if (next == null) {
			return parent.appendChild(node);
		} else {
			return parent.insertBefore(node, next);
		}
	}
	
	/**
	 * Every operation is tagged with the editor's undo context before it runs, so it appears in
	 * that editor's undo and redo. The history keeps only operations whose execute returns an OK
	 * status, so cancelled or refused ones leave no undo step. An ExecutionException is logged and
	 * returned as an error status instead of being thrown.
	 */
	protected IStatus doAction(IUndoableOperation operation) {
		operation.addContext(mUndoContext);
		IStatus result = Status.CANCEL_STATUS;
		try {
			result = mHistory.execute(operation, null, null);
		} catch (ExecutionException e) {
			DataMappingPlugin.logError(this.getClass(),
					e.getLocalizedMessage(), e);
			result = new Status(IStatus.ERROR,
					"de.dorrevia.mtext.workbench.datamapping", e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Creates the new data model node. Optionally can add an undo information
	 * item to the specified node instance undo information holder. If a node
	 * instance undo information holder is given, this may be used to undo
	 * changes done for the node instance, when the created data model is merged
	 * with the given data.
	 * 
	 * @param nodeName
	 *            the node name
	 * @param multiply
	 *            the multiple flag of the new node
	 * @param parent
	 *            the parent node
	 * @param next
	 *            the next node
	 * @param nodeInstanceUndoInformation
	 *            the node instance undo information
	 * 
	 * @return the created data model node
	 */
	protected DataModelNode createDataModelNode(String nodeName,
			boolean multiply, DataModelNode parent, DataModelNode next,
			NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
		DataModelNode newNode = getNewNodeInstance(nodeName);
		newNode.setMultiple(multiply);
		// A child under a hidden parent starts hidden too.
		newNode.setHidden(parent.isHidden());
		insertNode(newNode, parent, next);
		// The creation is recorded only when a set is given. The caller's undo can then detach the
		// node, and redo reinsert it at the same position.
		if (nodeInstanceUndoInformation != null) {
			nodeInstanceUndoInformation.add(new NodeCreateNew(newNode, parent,
					next));
		}
		return newNode;
	}
	
	/**
	 * Appends a given child to the given parent at the given position. Will
	 * optionaly add undo information for node instance needed after the
	 * operation was done.
	 * 
	 * 
	 * @param node
	 * @param parent
	 * @param next
	 * @param nodeInstanceUndoInformation
	 */
	protected void appendDataModelNodeChild(DataModelNode node,
			DataModelNode parent, DataModelNode next,
			NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
		insertNode(node, parent, next);
		if (nodeInstanceUndoInformation != null) {
			nodeInstanceUndoInformation.add(new NodeCreateNew(node, parent,
					next));
		}
	}
	
	/**
	 * Gets a new instance of the node. This method is called by
	 * {@link #createDataModelNode(String, boolean, DataModelNode, DataModelNode, NodeInstanceUndoInformationSet)}.
	 * 
	 * @param nodeName
	 *            the node name
	 * 
	 * @return the new node instance
	 */
	protected DataModelNode getNewNodeInstance(String nodeName) {
		return new DataModelNode(nodeName);
	}
	
	
	/**
	 * Short form that appends at the end of the parent and adjusts the name on conflict.
	 */
	public DataModelNode createDataRefModelNode(String name, String refPath, boolean multiply, DataModelNode parent) {
		return createDataRefModelNode(name, refPath, multiply, parent, null, true);
	}
	
	/**
	 * Creates the data reference model node.
	 * 
	 * @param name
	 * @param refPath
	 * @param multiply
	 * @param parent
	 * @param next
	 * @param checkNames If true then names will be checked for conflicts with
	 *                   other names and adapted to avoid such conflicts.
	 * 
	 * @return the data model node representing the references data model of the
	 *         given path
	 */
	public DataModelNode createDataRefModelNode(String name, String refPath,
	                                            boolean multiply,
	                                            DataModelNode parent,
	                                            DataModelNode next,
	                                            boolean checkNames)
	{
		IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		DataModelNode refDataModel = new DataModelNodeRef(name, refPath, new de.dorrevia.mtext.format.datamapping.DataModelLoader(resourceProvider));
		refDataModel.setMultiple(multiply);
		if (!StringUtilities.isEmpty(name)) {
			String origName = name;
			int i = 1;
			// The counter is appended to the original name, not to the previous attempt, until the
			// validator accepts it. With "Customer" and "Customer1" taken, the tries are
			// "Customer1" then "Customer2". This only runs for a non-empty name with checkNames
			// set.
			while (checkNames && DataModelNodeNameValidator.isValid(parent,
					name) != null) {
				name = origName + (i++);
			}
			refDataModel.setName(name);
		}
		insertNode(refDataModel, parent, next);
		return refDataModel;
	}
	
	public void relinkDataRefModelNode(DataModelNodeRef node, String newRefPath) {
		DataModelNodeRef newNodeRef = new DataModelNodeRef(node.getName(), newRefPath, new de.dorrevia.mtext.format.datamapping.DataModelLoader(CommonPlugin.getWorkbenchResourceProvider()));
		node.getParentNode().replaceChild(node, newNodeRef);
	}
	
	/**
	 * Renames the specified node.
	 * 
	 * @param node
	 *            the node
	 * @param newName
	 *            the new name
	 */
	protected void renameNode(final IDataModelNodeHolder node,
			final String newName) {
		updateValidationReferences(node.getNode().getDataModel(),
				DataModelNodeValidation.getNodeValidationFromPath(node
						.getNode().getPath()), newName);
		node.getNode().setName(newName);
	}
	
	/**
	 * Replaces refrences in {@link DataModelNodeValidation} objects if a name
	 * of a data model node will be changed using
	 * {@link #renameNode(IDataModelNodeHolder, String)}. If the new node name
	 * is specified as <code>null</code>, all references to the data
	 * model node will be removed. This may be used when a data model node will
	 * be removed.
	 * 
	 * @param root
	 *            the data model node, where to start the recursion to update
	 *            data model validations
	 * @param origPath
	 *            The original node path
	 * @param newName
	 *            the new name
	 */
	private void updateValidationReferences(DataModelNode root,
			String origPath, String newName) {
		// Walks the whole tree below root and rewrites every DATAMODEL_NODE validation that targets
		// origPath or a node below it. The part of origPath up to and including its last dot
		// is kept, the last segment becomes newName, and the rest of the stored path is appended.
		// Example: origPath "a.b", newName "x", stored path "a.b.c" gives "a.x.c". With a null
		// newName the stored path becomes null, which is how removing a node drops references to
		// it.
		DataModelNodeValidation validation = root.getValidation();
		if (validation != null
				&& DataModelNodeValidation.ValidationType.DATAMODEL_NODE
						.equals(validation.getValidationType())) {
			String dataModelNodePath = validation.getDataModelNodePath();
			if (dataModelNodePath != null
					&& (dataModelNodePath.equals(origPath) || dataModelNodePath.startsWith(origPath + "."))) {
				String newDataModelNodePath;
				if (newName != null) {
					newDataModelNodePath = origPath.substring(0, origPath
							.lastIndexOf('.') + 1)
							+ newName
							+ dataModelNodePath.substring(origPath.length());
				} else {
					newDataModelNodePath = null;
				}
				validation.setDataModelNodePath(newDataModelNodePath);
			}
		}
		for (DataModelNode child : root.getChildren()) {
			updateValidationReferences(child, origPath, newName);
		}
	}
	
	/**
	 * Gets the previous node relative to the specified node.
	 * 
	 * @param node
	 *            the node to get the previous node
	 * 
	 * @return the previous node
	 */
	public DataModelNode getPreviousNode(DataModelNode node) {
		return node.getPreviousNode();
	}
	
	/**
	 * Gets the next node relative to the specified node.
	 * 
	 * @param node
	 *            the node to get the next node
	 * 
	 * @return the next node
	 */
	public DataModelNode getNextNode(DataModelNode node) {
		return node.getNextNode();
	}
	
	/**
	 * Computes where a one-step move up or down puts the node, as a parent plus the node to insert
	 * before. A null next node means append as last child. Returns null when no move is possible,
	 * and canMoveUp and canMoveDown turn that into false. Example with siblings A, B, C under P:
	 * moving B up gives (next A, parent P), so P holds B, A, C. Moving B down gives (next null,
	 * parent P), so P holds A, C, B.
	 */
	protected InsertData getUpDownInsertData(DataModelNode node, int direction) {
		DataModelNode nextNode = null;
		DataModelNode parentNode = node.getParentNode();
		DataModelNode referenceParent = node.getReferenceTopParent();
		
		// A node below the top of a referenced model has a reference top parent other than itself,
		// so it stays where it is. The reference node itself can be moved.
		if (referenceParent != null && referenceParent != node)
		{
			// nodes inside a referenced data model cannot be moved
            return null;
		}
		
		switch (direction) {
			case UP:
				// By default the node goes in front of its previous sibling, which swaps the two.
				nextNode = getPreviousNode(node);
				// The first child moves up out of its parent and lands just before that parent in
				// the grandparent. A child of the root has no grandparent, so the move is refused.
				if (nextNode == null) {
					if (parentNode != null
							&& parentNode.getParentNode() != null) {
						nextNode = parentNode;
						parentNode = parentNode.getParentNode();
					} else {
						return null;
					}
				} else {
					// if the previous node is owned and has children,
					// then append the node as last child of the owned node
					if (nextNode.isOwnedRootTree()
							&& !nextNode.isLeaf()) {
						parentNode = nextNode;
						nextNode = null;
					}
				}
				break;
			
			case DOWN:
				nextNode = getNextNode(node);
				// The last child moves down out of its parent. It is inserted before the parent's
				// next sibling in the grandparent, or appended there when the parent is itself
				// last.
				if (nextNode == null) {
					if (parentNode != null
							&& parentNode.getParentNode() != null) {
						nextNode = parentNode;
						nextNode = getNextNode(nextNode);
						parentNode = parentNode.getParentNode();
					} else {
						return null;
					}
				} else {
					// if the target node is owned and has children,
					// then use the first child as reference, otherwise
					// use the next node as refernce
					if (nextNode.isOwnedRootTree()
							&& !nextNode.isLeaf()) {
						parentNode = nextNode;
						// An owned sibling with children takes the node as its first child. With
						// no child present, next stays null and the node is appended to it.
						nextNode = (parentNode.getChildLength() > 0 ? parentNode
								.getChild(0)
								: null);
					} else {
						// Inserting before the sibling after next places the node right behind its
						// next sibling. When that sibling is last, the null result appends the
						// node.
						nextNode = getNextNode(nextNode);
					}
				}
				break;
			// CUSTOM and any other value fall through with next null and the current parent, so
			// the node would be re-appended as the last child of its own parent.
			default:
				break;
		}
		return new InsertData(nextNode, parentNode);
	}
	
	/**
	 * Can move down.
	 * 
	 * @param node
	 *            the node
	 * 
	 * @return true, if can move down
	 */
	public boolean canMoveDown(DataModelNode node) {
		if (getUpDownInsertData(node, DOWN) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Can move up.
	 * 
	 * @param node
	 *            the node
	 * 
	 * @return true, if can move up
	 */
	public boolean canMoveUp(DataModelNode node) {
		if (getUpDownInsertData(node, UP) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the computed next and parent node of an insertion.
	 */
	class InsertData {
		DataModelNode parentNode = null;
		
		DataModelNode nextNode = null;
		
		/**
		 * Arguments come as (next, parent), the reverse of the field order. A null next means
		 * append to the parent.
		 */
		protected InsertData(DataModelNode next, DataModelNode parent) {
			parentNode = parent;
			nextNode = next;
		}
		
		private DataModelNode getParentNode() {
			return parentNode;
		}
		
		private DataModelNode getNextNode() {
			return nextNode;
		}
	}
	
	/**
	 * Turns drag-and-drop feedback bits into an insert position. The bits are tested in the order
	 * 1, 2, 4, so when several are set, dropping onto the target wins. With 1 the node is appended
	 * as the target's last child, and with 2 it goes before the target. With 4 it goes before the
	 * target's next sibling, or is appended to the target's parent when the target is last. With
	 * none of the bits set, both next and parent stay null.
	 */
	private InsertData getDNDInsertData(final int dndFeetback,
			DataModelNode targetNode) {
		DataModelNode nextNode = null;
		DataModelNode parentNode = null;
		/*
		 * We need next node ,parent node and the node being dropped to do
		 * either move or copy operations.
		 */
		if ((dndFeetback & 1) != 0) {
			// drop onto the target node
			parentNode = targetNode;
		} else if ((dndFeetback & 2) != 0) {
			// insert before the target node
			nextNode = targetNode;
			parentNode = targetNode.getParentNode();
		} else if ((dndFeetback & 4) != 0) {
			// insert after the target node
			nextNode = getNextNode(targetNode);
			parentNode = targetNode.getParentNode();
		}
		return new InsertData(nextNode, parentNode);
	}
	
	/**
	 * Refreshes the viewer, restores the previously expanded elements and
	 * expands the target node.
	 */
	private void refreshTreePaths(final TreeViewer viewer,
			DataModelNode targetNode) {
		// Expanded elements are saved before the refresh and restored after it, so the tree keeps
		// its open branches. The target is then expanded as well.
		Object[] objects = viewer.getExpandedElements();
		viewer.refresh();
		viewer.setExpandedElements(objects);
		viewer.setExpandedState(targetNode, true);
	}
	
	/**
	 * Like the other change, set and remove methods below, this changes the node directly, outside
	 * the operation history, and then reports the change type to the editor.
	 */
	public void changeMultiply(TreeViewer viewer, DataModelNode node) {
		if (node == null) {
			return;
		}
		boolean multiple = !node.isMultiple();
		setMultiple(viewer, node, multiple);
	}
	
	public void setMultiple(TreeViewer viewer, DataModelNode node,
			boolean multiple) {
		if (node == null) {
			return;
		}
		// The root's multiple flag is never changed.
		DataModelNode parentNode = node.getParentNode();
		if (parentNode == null) {
			return;
		}
		boolean currentMmultiple = node.isMultiple();
		// An unchanged value returns early, so no change is reported.
		if (currentMmultiple && multiple || !currentMmultiple && !multiple) {
			return;
		}
		node.setMultiple(multiple);
		mEditor.nodeChanged(getDefaultNodeChangeType());
		viewer.refresh();
	}
	
	public void changeSearchable(TreeViewer viewer, DataModelNode node,
			DataModelNode.Hierarchical hierarchical) {
		if (node == null) {
			return;
		}
		// The root is left unchanged. A node is searchable exactly when a hierarchy mode is given.
		if (node.getParentNode() != null) {
			node.setSearchable(hierarchical != null);
			node.setHierarchical(hierarchical);
			mEditor.nodeChanged(getDefaultNodeChangeType());
			viewer.refresh();
		}
	}
	
	public void changeDataType(DataModelNode node,
			DataModelNode.DataModelNodeDataType type) {
		if (node == null) {
			return;
		}
		node.setDataType(type);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	/**
	 * Changes the subtype of the node. Formats and validation of the node are
	 * removed.
	 */
	public void changeSubtype(DataModelNode node, DataNodeSubtype newSubtype) {
		if (node == null) {
			return;
		}
		node.setSubtype(newSubtype);
		node.setOutputFormat(null);
		node.setInputFormat(null);
		node.setEditFormat(null);
		node.setValidation(null);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeDescription(DataModelNode node, String description) {
		if (node == null) {
			return;
		}
		node.setDescription(description);
		mEditor.nodeChanged(getDefaultNodeChangeType());
		fireNodeDescChanged(node);
	}
	
	/**
	 * Listeners are notified in list order. The list is raw, so its elements must be
	 * IDataModelEditorCompositeListener instances.
	 */
	private void fireNodeDescChanged(DataModelNode node) {
		if (mEditor != null
				&& mEditor.getDataModelEditorCompositeListeners() != null) {
			List list = mEditor.getDataModelEditorCompositeListeners();
			Iterator<IDataModelEditorCompositeListener> iterator = list
					.iterator();
			while (iterator.hasNext()) {
				IDataModelEditorCompositeListener l = iterator.next();
				l.nodeDescriptionChanged(node);
			}
		}
	}
	
	public void changeValidationDialogField(
			DataModelNodeValidation validation,
			DataModelNodeValidation.DataModelNodeFieldType dialogField) {
		if (validation == null) {
			return;
		}
		validation.setDialogField(dialogField);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationDialogLabel(
			DataModelNodeValidation validation, String label) {
		if (validation == null) {
			return;
		}
		validation.setLabel(label);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationType(DataModelNodeValidation validation,
			DataModelNodeValidation.ValidationType type) {
		if (validation == null) {
			return;
		}
		validation.setValidationType(type);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationAllowEmptyValues(
			DataModelNodeValidation validation, boolean allowed) {
		if (validation == null) {
			return;
		}
		validation.setEmptyValueAllowed(allowed);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationDataModelNodeName(
			DataModelNodeValidation validation, String dataModelNodeName) {
		if (validation == null) {
			return;
		}
		validation.setDataModelNodePath(dataModelNodeName);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationValues(DataModelNodeValidation validation,
			DataModelNodeValidation.ValidationValue[] values) {
		if (validation == null) {
			return;
		}
		validation.setValues(values);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	/**
	 * Changes the validation operator. For date and time validations the
	 * values are reset to the current date, with a second value for range
	 * operators; otherwise the values are removed.
	 */
	public void changeValidationOperator(DataModelNodeValidation validation,
			DataModelNodeValidation.ValidationOperator validationOperator) {
		if (validation == null) {
			return;
		}
		validation.setValidationOperator(validationOperator);
		if (DataModelNodeValidation.ValidationOperator.ANY
				.equals(validationOperator)) {
			validation.setValues(null);
		} else {
			switch (validation.getValidationType()) {
				case DATE:
				case TIME:
					// The array always has two entries. The second is null unless the operator is
					// BETWEEN or NOT_BETWEEN.
					validation.setValues(new DataModelNodeValidation.ValidationValue[] {
							new DataModelNodeValidation.ValidationValue(new Date()),
							!DataModelNodeValidation.ValidationOperator.BETWEEN
									.equals(validationOperator)
									&& !DataModelNodeValidation.ValidationOperator.NOT_BETWEEN
											.equals(validationOperator) ? null
									: new DataModelNodeValidation.ValidationValue(
											new Date()) });
					break;
				default:
					validation.setValues(null);
					break;
			}
		}
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeValidationErrorMessage(
			DataModelNodeValidation validation, String errorMessage) {
		if (validation == null) {
			return;
		}
		validation.setErrorMessage(errorMessage);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeOutputFormat(DataModelNode node,
			AbstractValueFormat format) {
		// A null format leaves the current format as it is. Use removeAllFormats or
		// removeEditFormat to clear.
		if (format == null) {
			return;
		}
		node.setOutputFormat(DataModelNodeFormatFactory.getInstance()
				.createDataModelNodeFormat(format));
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeInputFormat(DataModelNode node,
			AbstractValueFormat format) {
		if (format == null) {
			return;
		}
		node.setInputFormat(DataModelNodeFormatFactory.getInstance()
				.createDataModelNodeFormat(format));
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeEditFormat(DataModelNode node, AbstractValueFormat format) {
		if (format == null) {
			return;
		}
		node.setEditFormat(DataModelNodeFormatFactory.getInstance()
				.createDataModelNodeFormat(format));
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void removeAllFormats(DataModelNode node) {
		node.setOutputFormat(null);
		node.setInputFormat(null);
		node.setEditFormat(null);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void removeEditFormat(DataModelNode node) {
		node.setEditFormat(null);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void changeScript(DataModelNode node, String content) {
		if (node != null) {
			node.setScript(content);
			// Script edits report SCRIPT_DATA instead of the default change type.
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.SCRIPT_DATA);
		}
	}
	
	public void changeValidationScript(DataModelNode node, String content) {
		if (node != null) {
			DataModelNodeValidation validation = node.getValidation();
			if (validation != null) {
				validation.setScript(content);
				mEditor.nodeChanged(getDefaultNodeChangeType());
			}
		}
	}
	
	public void changeDeprecated(DataModelNode node, String value) {
		if (node != null) {
			node.setDeprecation(value);
			mEditor.nodeChanged(getDefaultNodeChangeType());
		}
	}
	
	/**
	 * Falls back to GENERAL when the instance was built with a null change type.
	 */
	protected IDataModelEditor.NodeChangeType getDefaultNodeChangeType() {
		return mDefaultChangeType == null ? IDataModelEditor.NodeChangeType.GENERAL
				: mDefaultChangeType;
	}
	
	protected DataModelNodeInstance copyNodeInstance(
			DataModelNodeInstance node, DataModelNodeInstance parent) {
		DataModelNodeInstance result = (DataModelNodeInstance)node
				.copy(parent);
		return result;
	}
	
	public void setFormats(DataModelNode node,
			AbstractValueFormat outputFormat, AbstractValueFormat inputFormat,
			AbstractValueFormat editFormat) {
		node.setOutputFormat(outputFormat);
		node.setInputFormat(inputFormat);
		node.setEditFormat(editFormat);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void removeValidation(DataModelNode dataModelNode) {
		dataModelNode.setValidation(null);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	public void setValidation(DataModelNode dataModelNode,
			DataModelNodeValidation validation) {
		dataModelNode.setValidation(validation);
		mEditor.nodeChanged(getDefaultNodeChangeType());
	}
	
	private class RenameNodeOperation extends AbstractOperation {
		
		private IDataModelNodeHolder node;
		
		private String newName;
		
		private String oldName;
		
		private TreeViewer viewer;
		
		/**
		 * Instantiates a new rename node operation.
		 * 
		 * @param selected
		 *            the node
		 * @param value
		 *            the new name
		 * @param tViewer
		 *            the tree viewer
		 */
		public RenameNodeOperation(final IDataModelNodeHolder selected,
				final String value, final TreeViewer tViewer) {
			super(Messages.getString("RenameNode"));
			node = selected;
			// The name is normalized here, so the comparison in redo and the stored name use the
			// same form.
			newName = DataModelNodeNameMatcher.toDataModelNodeName(value, false);
			viewer = tViewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The old name is taken only on the first execution. Redo and undo then switch between
			// the two stored names.
			oldName = node.getNode().getName();
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Returning CANCEL for an unchanged name keeps the history from recording an empty
			// step.
			if (oldName.equals(newName)) {
				return Status.CANCEL_STATUS;
			}
			// A name that differs only in letter case is not checked against the siblings, so the
			// node's own current name cannot block it.
			if (!oldName.equalsIgnoreCase(newName)) {
				DataModelNode parentNode = node.getNode().getParentNode();
				String ret = DataModelNodeNameValidator.isValid(parentNode,
						newName);
				if (ret != null) {
					return new Status(IStatus.ERROR,
							"de.dorrevia.mtext.workbench.datamapping", ret);
				}
			}
			renameNode(node, newName);
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh();
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			renameNode(node, oldName);
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh();
			return Status.OK_STATUS;
		}
		
	}
	
	/**
	 * Operation to delete a node. Also used by {@link RelinkRefNodeOperation}
	 * to remove the old reference node.
	 */
	public class DeleteNodeOperation extends AbstractOperation {
		
		protected DataModelNode node;
		
		private DataModelNode parent;
		
		private DataModelNode next;
		
		private TreeViewer viewer;
		
		/**
		 * Instantiates a new delete node operation.
		 * 
		 * @param selNode
		 *            the selected node
		 * @param treeViewer
		 *            the tree viewer
		 */
		public DeleteNodeOperation(final DataModelNode selNode,
				final TreeViewer treeViewer) {
			super(Messages
					.getString("DataModelEditorUndoRedoOperations.DELETE_NODE"));
			node = selNode;
			viewer = treeViewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (node == null) {
				return ERROR_STATUS;
			}
			// Parent and following sibling are recorded before removal, so undo reinserts the node
			// at the same position. A last child has a null next and is appended again.
			parent = node.getParentNode();
			next = getNextNode(node);
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			removeNode(node);
			if (viewer != null) {
				
				// Refresh and selection run later on the UI thread. The following sibling is
				// selected, or the parent when none follows. A null viewer, as used by
				// RelinkRefNodeOperation, skips this.
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						
						viewer.refresh();
						if (next != null) {
							setTreeSelection(next, viewer);
						} else {
							setTreeSelection(parent, viewer);
						}
					}
				});
			}
			if (mEditor != null) {
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			}
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			insertNode(node, parent, next);
			if (viewer != null) {
				viewer.refresh();
				setTreeSelection(node, viewer);
			}
			if (mEditor != null) {
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			}
			return Status.OK_STATUS;
		}
		
	}
	
	/**
	 * An undo information item which can be undone and redone.
	 */
	protected static interface INodeInstanceUndoInformationItem {
		
		public void undo();
		
		public void redo();
		
	}
	
	/**
	 * The undo information for a node instance (
	 * <tt>DataModelNodeInstance</tt>).
	 */
	protected static class NodeInstanceValueChange implements
			INodeInstanceUndoInformationItem {
		
		private DataModelNodeInstance mNode;
		
		private String mValue;
		
		private String mRedoValue;
		
		/**
		 * Instantiates a new node instance value change undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param value
		 *            the old <tt>value</tt> to set by an undo
		 */
		public NodeInstanceValueChange(DataModelNodeInstance node, String value) {
			mNode = node;
			mValue = value;
			// The redo value is read from the node when this item is built, so the item must be
			// created after the new value has been set. The constructor argument is the value from
			// before the change.
			mRedoValue = node.getValue();
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			mNode.setValue(mValue);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			mNode.setValue(mRedoValue);
		}
		
	}
	
	/**
	 * A set of undo information items, undone in reverse order.
	 */
	protected static class NodeInstanceUndoInformationSet implements
			INodeInstanceUndoInformationItem {
		
		private List<INodeInstanceUndoInformationItem> mItems = new ArrayList<>();
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			// Items are undone last to first, so each one meets the state it recorded. For nodes
			// created recursively, children are removed before their parent. Redo replays them
			// first to last.
			for (int i = mItems.size() - 1; i >= 0; i--) {
				INodeInstanceUndoInformationItem nodeInstanceUndoInformationItem = mItems
						.get(i);
				nodeInstanceUndoInformationItem.undo();
			}
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			int count = mItems.size();
			for (int i = 0; i < count; i++) {
				INodeInstanceUndoInformationItem nodeInstanceUndoInformationItem = mItems
						.get(i);
				nodeInstanceUndoInformationItem.redo();
			}
		}
		
		/**
		 * Adds the given undo information item to the set.
		 * 
		 * @param item
		 *            the undo information item to add to the set
		 */
		public void add(INodeInstanceUndoInformationItem item) {
			mItems.add(item);
		}
		
	}
	
	/**
	 * The undo information for the script of a data model node.
	 */
	protected static class NodeScriptChange implements
			INodeInstanceUndoInformationItem {
		
		private DataModelNode mNode;
		
		private String mScript;
		
		private String mRedoScript;
		
		/**
		 * Instantiates a new node script change undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param script
		 *            the old script text
		 */
		public NodeScriptChange(DataModelNode node, String script) {
			mNode = node;
			mScript = script;
			// As with the other items, the current script becomes the redo value, so build this
			// only after the new script is set.
			mRedoScript = node.getScript();
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			mNode.setScript(mScript);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			mNode.setScript(mRedoScript);
		}
		
	}
	
	/**
	 * The undo information for the data type of a data model node.
	 */
	protected static class NodeDataTypeChange implements
			INodeInstanceUndoInformationItem {
		
		private DataModelNode mNode;
		
		private DataModelNode.DataModelNodeDataType mDataType;
		
		private DataModelNode.DataModelNodeDataType mRedoValue;
		
		/**
		 * Instantiates a new node data type change undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param dataType
		 *            the old <tt>dataType</tt> to set by an undo
		 */
		public NodeDataTypeChange(DataModelNode node,
				DataModelNode.DataModelNodeDataType dataType) {
			mNode = node;
			mDataType = dataType;
			// The current data type becomes the redo value, so build this only after the new type
			// is set.
			mRedoValue = node.getDataType();
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			mNode.setDataType(mDataType);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			mNode.setDataType(mRedoValue);
		}
		
	}
	
	/**
	 * The undo information for the can-be-overwritten flag of a metadata
	 * node.
	 */
	protected static class MetadataNodeCanBeOverWrittenChange implements
			INodeInstanceUndoInformationItem {
		
		private MetadataNode mNode;
		
		private boolean mCanBeOverWritten;
		
		private boolean mRedoCanBeOverWritten;
		
		/**
		 * Instantiates a new node can-be-overwritten change undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param canBeOverwritten
		 *            the old <tt>canBeOverwritten</tt> to set by an undo
		 */
		public MetadataNodeCanBeOverWrittenChange(MetadataNode node,
				boolean canBeOverwritten) {
			mNode = node;
			mCanBeOverWritten = canBeOverwritten;
			// The current flag becomes the redo value, so build this only after the flag was
			// changed.
			mRedoCanBeOverWritten = node.canBeOverWritten();
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			mNode.setCanBeOverWritten(mCanBeOverWritten);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			mNode.setCanBeOverWritten(mRedoCanBeOverWritten);
		}
		
	}
	
	protected static class MetadataNodeInstanceCreateNew implements
			INodeInstanceUndoInformationItem {
		
		private MetadataNodeInstance mNode;
		
		private DataModelNodeInstance mParent;
		
		private DataModelNode mNext;
		
		/**
		 * Instantiates a new meta node instance create new undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param next
		 *            the next old node or <tt>null</tt>
		 */
		public MetadataNodeInstanceCreateNew(MetadataNodeInstance node,
				DataModelNode next) {
			mNode = node;
			// The parent is taken from the instance when this item is built, so it must be created
			// while the instance is attached.
			mParent = node.getParent();
			mNext = next;
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			mParent.remove(mNode);
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			// Redo puts the instance before the first child whose node equals mNext. If no child
			// matches, the instance is not added. Without a next node it is appended. All children
			// must be MetadataNodeInstance.
			if (mNext != null) {
				for (int i = 0; i < mParent.count(); i++) {
					MetadataNodeInstance child = (MetadataNodeInstance)mParent
							.get(i);
					if (child.getNode().equals(mNext)) {
						mParent.add(i, mNode);
						break;
					}
				}
			} else {
				mParent.add(mNode);
			}
		}
		
	}
	
	/**
	 * Not static, because undo and redo use the outer insertNode and updateValidationReferences.
	 */
	protected class NodeCreateNew implements INodeInstanceUndoInformationItem {
		
		private DataModelNode mNode;
		
		private DataModelNode mParent;
		
		private DataModelNode mNext;
		
		/**
		 * Instantiates a new node creation undo information.
		 * 
		 * @param node
		 *            the new node to save undo information for
		 * @param parent
		 *            the parent node
		 * @param next
		 *            the next old node or <tt>null</tt>
		 */
		public NodeCreateNew(DataModelNode node, DataModelNode parent,
				DataModelNode next) {
			mNode = node;
			mParent = parent;
			mNext = next;
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#undo()
		 */
		public void undo() {
			// Undo drops validation references to the node and then detaches it. Each step is
			// skipped when the node has no data model or no parent.
			DataModel dataModel = mNode.getNode().getDataModel();
			String path = mNode.getNode().getPath();
			String nodeValidationFromPath = DataModelNodeValidation
					.getNodeValidationFromPath(path);
			if (dataModel != null) {
				updateValidationReferences(dataModel, nodeValidationFromPath,
						null);
			}
			
			DataModelNode parent = mNode.getParentNode();
			if (parent != null) {
				parent.removeChild(mNode);
			}
		}
		
		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations.INodeInstanceUndoInformationItem#redo()
		 */
		public void redo() {
			// Redo reinserts the same node under the recorded parent, before the recorded next
			// node.
			insertNode(mNode, mParent, mNext);
		}
		
	}
	
	public class MoveNodeOperation extends AbstractOperation {
		
		IDataModelNodeHolder node;
		
		DataModelNode next;
		
		DataModelNode parent;
		
		DataModelNode undoTarget;
		
		DataModelNode undoParent;
		
		TreeViewer viewer;
		
		/**
		 * Instantiates a new move node operation.
		 * 
		 * @param selNode
		 *            the node
		 * @param insertData
		 *            the target position
		 * @param treeViewer
		 *            the tree viewer
		 */
		public MoveNodeOperation(final IDataModelNodeHolder selNode,
				final InsertData insertData, final TreeViewer treeViewer) {
			super(
					Messages
							.getString("DataModelEditorUndoRedoOperations.MOVE_NODE"));
			node = selNode;
			next = insertData.getNextNode();
			parent = insertData.getParentNode();
			viewer = treeViewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The old parent and following sibling are taken only on the first execution, so undo
			// can put the node back in front of the same sibling. Redo reuses the target from the
			// constructor.
			undoParent = node.getNode().getParentNode();
			undoTarget = getNextNode(node.getNode());
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			DataModelNode nodeNode = node.getNode();
			// Moving within the same parent always passes. Moving to another parent is refused
			// when that parent already has a child of the same name, and the refused move leaves
			// no undo step.
			String ret = DataModelNodeNameValidator.isValid(parent, nodeNode);
			if (ret != null) {
				return DUPLICTY_NODE_NAME_ERROR_STATUS;
			}
			if (handleMove(monitor, nodeNode, parent, next)) {
				refreshTreePaths(viewer, parent);
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
				setTreeSelection(node, viewer);
				return Status.OK_STATUS;
			}
			return ERROR_STATUS;
		}
		
		private boolean handleMove(IProgressMonitor monitor,
				DataModelNode nodeNode, DataModelNode parentNode,
				DataModelNode nextNode) {
			
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}

			// Validation label and list item translations are read for every available locale
			// before the insert. They are written back with updateTranslationFile only after the
			// insert succeeded. A CoreException while reading is only logged, and the move still
			// goes ahead.
			List<Locale> availableTranslations = null;
			DataModelValidationResourceBundleHelper helper = new DataModelValidationResourceBundleHelper(
					nodeNode, mEditor.getCurrentLocale());

			List<Map<Integer, String>> valListTranslations = new ArrayList<>();
			List<String> labelValues = new ArrayList<>();
			try {
				availableTranslations = helper.getAvailableTranslations(helper
						.getOriginResourceName());
				// Entries in labelValues and valListTranslations are added per locale in the order
				// of availableTranslations, so index i refers to the same locale in all three
				// lists. If reading stops part way, valListTranslations is the shortest list, and
				// the write loop below is bounded by its size.
				for (Locale locale : availableTranslations) {
					labelValues.add(helper.getValidationLabel(locale));
					Map<Integer, String> valListValues = new HashMap<>();
					DataModelNodeValidation.ValidationValue[] nodeValidationValues = nodeNode
							.getValidation() == null ? null : nodeNode.getValidation().getValues();
					if (nodeValidationValues != null) {
						for (int i = 0; i < nodeValidationValues.length; i++) {
							int id = nodeValidationValues[i].getID();
							putAndCheckNull(
									valListValues,
									id,
									helper.getValidationListItemValue(locale,
											id));
						}
					}
					valListTranslations.add(valListValues);
				}
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(),
						"Update of validation label translations failed", e);
			}
			
			boolean inserted = insertNode(nodeNode, parentNode, nextNode);
			try {
				if (inserted && availableTranslations != null) {
					for (int i = 0; i < valListTranslations.size(); i++) {
						IFile file = CommonPlugin.getInstance()
								.getTranslationPropertyFile(
										helper.getOriginResourceName(),
										availableTranslations.get(i));
						Map<String, String> values = new HashMap<>();
						Map<Integer, String> valListValues = valListTranslations
								.get(i);
						for (Map.Entry<Integer, String> valListItemValue : valListValues
								.entrySet()) {
							values.put(
									helper.getValidationListItemTranslationResKey(valListItemValue
											.getKey().intValue()),
									valListItemValue.getValue());
						}
						String labelValue = labelValues.get(i);
						if (labelValue != null) {
							values.put(helper.getValidationLabelTranslationResKey(), labelValue);
						}
						CommonPlugin.getInstance().updateTranslationFile(
								monitor, file, values);
					}
				}
			} catch (IOException | CoreException e) {
				CommonPlugin.logError(getClass(),
						"Update of validation label translations failed",
						e);
			}
			return inserted;
		}
		
		private void putAndCheckNull(Map<Integer, String> valListValues,
				Integer key, String value) {
			// List items without an ID, or without a translation in that locale, are left out
			// instead of being stored as null.
			if ((key != null) && (value != null)) {
				valListValues.put(key, value);
			}
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (handleMove(monitor, node.getNode(), undoParent, undoTarget)) {
				refreshTreePaths(viewer, undoParent);
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
				setTreeSelection(node, viewer);
				return Status.OK_STATUS;
			}
			return ERROR_STATUS;
		}
	}
	
	/**
	 * Input validator checking that a node name is not empty and not already
	 * used by a child of the parent node.
	 */
	public static class DataModelNodeNameValidator implements
			IInputValidator {
				
		final DataModelNode mParentNode;
		
		/**
		 * Instantiates a new data model node name validator, using the provided
		 * parent node to get all child nodes to check the entered node name for
		 * uniqueness among all sibling nodes.
		 * 
		 * @param parentNode
		 *            the parent node
		 */
		public DataModelNodeNameValidator(DataModelNode parentNode) {
			mParentNode = parentNode;
		}
		
		/**
		 * Checks if a new name would be a valid name within the specified
		 * parent node.
		 * 
		 * @param parentNode
		 * 
		 * @return an error message, or <code>null</code> if valid
		 */
		public static String isValid(DataModelNode parentNode, String newName) {
			// An empty name is rejected first. The name is then normalized as it would be stored
			// and looked up among the parent's children. A match gives a message naming the
			// normalized form.
			if (StringUtilities.isEmpty(newName)) {
				return Messages.getString("data-model-editor.nameIsEmpty");
			}
			String newDataModelNodeName = DataModelNodeNameMatcher
					.toDataModelNodeName(newName, false);
			DataModelNode childByName = parentNode.getChildByName(
					newDataModelNodeName, true);
			if (childByName != null) {
				String pattern = Messages
						.getString("data-model-editor.node-name-already-exists_F"); //$NON-NLS-1$
				String message = MessageFormat.format(pattern,
						newDataModelNodeName);
				return message;
			}
			return null;
		}
		
		/**
		 * Checks if the name of the original node would be a valid name within
		 * the specified parent node. If the original node already is a child of
		 * the parent node, the name is valid.
		 * 
		 * @param parentNode
		 * 
		 * @return an error message, or <code>null</code> if valid
		 */
		public static String isValid(DataModelNode parentNode,
				DataModelNode origNode) {
			// A node that stays under the same parent keeps its name valid, so reordering never
			// fails this check.
			if (parentNode.equals(origNode.getParentNode())) {
				return null;
			}
			String newName = origNode.getName();
			return isValid(parentNode, newName);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
		 */
		public String isValid(String newText) {
			return isValid(mParentNode, newText);
		}
		
	}
	
	/**
	 * Operation to create a new node. The name of the node is entered by the
	 * user and must be unique within the parent node.
	 */
	public class CreateNodeOperation extends AbstractOperation {
		
		private DataModelNode parentNode;
		
		private DataModelNode nextNode;
		
		private DataModelNode createdNode;
		
		private String nodeName;
		
		private boolean nodeMultiply;
		
		private TreeViewer viewer;
		
		private NodeInstanceUndoInformationSet mNodeInstanceUndoInformation;
		
		/**
		 * Instantiates a new creates the node operation.
		 * 
		 * @param parent
		 *            the parent
		 * @param treeViewer
		 *            the tree viewer
		 */
		public CreateNodeOperation(final DataModelNode parent,
				final TreeViewer treeViewer) {
			super(Messages.getString("AddNode"));
			parentNode = parent;
			nextNode = null;
			viewer = treeViewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			InputDialog inputDialog = new InputDialog(null, Messages
					.getString("AddNode"), Messages
					.getString("ENTER_NODE_NAME"), null,
					new DataModelNodeNameValidator(parentNode));
			if (inputDialog.open() == Dialog.OK) {
				String inputValue = inputDialog.getValue();
				nodeName = DataModelNodeNameMatcher.toDataModelNodeName(
						inputValue, false);
				// Nodes created here are single-valued and appended as last child, since nextNode
				// is always null.
				nodeMultiply = false;
				
				mNodeInstanceUndoInformation = new NodeInstanceUndoInformationSet();
				createdNode = createDataModelNode(nodeName, nodeMultiply,
						parentNode, nextNode, mNodeInstanceUndoInformation);
				viewer.refresh();
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
				// Expands the new node one level and selects it.
				setTreeSelection(createdNode, viewer, 1);
				return Status.OK_STATUS;
			}
			return Status.CANCEL_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Redo replays the recorded creation, which reinserts the same node object at its old
			// position.
			mNodeInstanceUndoInformation.redo();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh();
			setTreeSelection(createdNode, viewer, 1);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// removeNode detaches the node and clears references first. NodeCreateNew.undo then
			// removes it only if it still has a parent.
			removeNode(createdNode);
			if (mNodeInstanceUndoInformation != null) {
				mNodeInstanceUndoInformation.undo();
			}
			setTreeSelection(parentNode, viewer);
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh();
			return Status.OK_STATUS;
		}
		
	}
	
	private class AddNodeInstanceOperation extends AbstractOperation {
		
		DataModelNodeInstance mNodeInstance;
		
		DataModelNodeInstance mParentNodeInstance;
		
		TreeViewer mViewer;
		
		NodeInstanceUndoInformationSet mUndoInformationSet;
		
		/**
		 * Instantiates a new add node instance operation.
		 * 
		 * @param nodeInstance
		 *            the node instance to add
		 * @param parentNodeInstance
		 *            the parent node instance
		 * @param treeViewer
		 *            the tree viewer
		 */
		public AddNodeInstanceOperation(final DataModelNodeInstance nodeInstance,
				final DataModelNodeInstance parentNodeInstance,
				final TreeViewer treeViewer) {
			super(
					Messages
							.getString("DataModelEditorUndoRedoOperations.COPY_NODE"));
			mNodeInstance = nodeInstance;
			mParentNodeInstance = parentNodeInstance;
			mViewer = treeViewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			DataModelNode parentNode = mParentNodeInstance.getNode();
			DataModelNode node = mNodeInstance.getNode();
			parentNode.appendChild(node);
			// A new set is built on every redo, because assignNode records only the changes it
			// actually makes against the current state.
			mUndoInformationSet = new NodeInstanceUndoInformationSet();
			assignNode(mParentNodeInstance, mUndoInformationSet);
			mParentNodeInstance.add(mNodeInstance);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(mNodeInstance, mViewer);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Undo runs in reverse of redo. The instance and its node are detached first, then the
			// parent's script, type, flag and value are restored.
			mParentNodeInstance.remove(mNodeInstance);
			mParentNodeInstance.getNode().removeChild(mNodeInstance.getNode());
			mUndoInformationSet.undo();
			mViewer.refresh();
			mEditor.nodeChanged(
					IDataModelEditor.NodeChangeType.GENERAL,
					mNodeInstance);
			setTreeSelection(mParentNodeInstance, mViewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * Adapts the parent so it can hold a child instance, and records each change in the given
		 * set so undo can reverse it. A computed parent loses its script. A parent outside a
		 * hierarchy is forced to TEXT and has its instance value cleared. A metadata parent is
		 * made overwritable. Each step is skipped when the parent is already in that state, so
		 * only real changes are recorded. A null set applies the changes without recording them.
		 */
		private void assignNode(DataModelNodeInstance parentInstance,
				NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
			DataModelNode parent = parentInstance.getNode();
			if (parent.isComputed()) {
				String script = parent.getScript();
				if (!StringUtilities.isEmpty(script)) {
					// Each change is made before its undo item is built, because the item reads
					// the new state as its redo value.
					parent.setScript("");
					if (nodeInstanceUndoInformation != null) {
						nodeInstanceUndoInformation.add(new NodeScriptChange(
								parent, script));
					}
				}
			}
			if (!parent.isHierarchyPart()) {
				DataModelNode.DataModelNodeDataType dataType = parent.getDataType();
				if (!DataModelNode.DataModelNodeDataType.TEXT.equals(dataType)) {
					parent.setDataType(DataModelNode.DataModelNodeDataType.TEXT);
					if (nodeInstanceUndoInformation != null) {
						nodeInstanceUndoInformation.add(new NodeDataTypeChange(
								parent, dataType));
					}
				}
			}
			if (parent instanceof MetadataNode) {
				MetadataNode metaDataParent = (MetadataNode)parent;
				boolean canBeOverWritten = metaDataParent.canBeOverWritten();
				if (!canBeOverWritten) {
					((MetadataNode)parent).setCanBeOverWritten(true);
					if (nodeInstanceUndoInformation != null) {
						nodeInstanceUndoInformation
								.add(new MetadataNodeCanBeOverWrittenChange(
										metaDataParent, canBeOverWritten));
					}
				}
			}
			
			if (!parent.isHierarchyPart()) {
				String value = parentInstance.getValue();
				if (!StringUtilities.isEmpty(value)) {
					parentInstance.setValue("");
					if (nodeInstanceUndoInformation != null) {
						nodeInstanceUndoInformation
								.add(new NodeInstanceValueChange(
										parentInstance, value));
					}
				}
			}
			
		}
		
	}
	
	private class AddNodeFromDataSourceOperation extends AbstractOperation {
		
		private DataModelNode mParentNode;
		
		private de.dorrevia.mtext.format.datamapping.DataModelNode[] mCreatedNodes;
		
		private de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode[] mSourceModelNodes;
		
		private TreeViewer viewer;
		
		private SourceModelTreeContentProvider mSourceModelTreeContentProvider;
		
		private NodeInstanceUndoInformationSet mNodeInstanceUndoInformation;
		
		/**
		 * Instantiates a new data node to data model node operation.
		 * 
		 * @param parent
		 *            the parent
		 * @param treeViewer
		 *            the tree viewer
		 */
		public AddNodeFromDataSourceOperation(final DataModelNode parent,
				final TreeViewer treeViewer) {
			super(
					Messages
							.getString("DataModelPage.ADD_FROM_DATA_SOURCE"));
			mParentNode = parent;
			viewer = treeViewer;
			
			mSourceModelTreeContentProvider = new SourceModelTreeContentProvider();
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			ResourceProperties resourceProperties = mEditor
					.getResourceProperties();
			SourceNodeDialog dialog = new SourceNodeDialog(null,
					resourceProperties);
			if (dialog.open() == Dialog.OK) {
				SourceModelNode[] sourceModelNodes = dialog.getFirstResult();
				if (sourceModelNodes != null) {
					boolean mustBeCopy = false;
					// Source nodes whose name already exists under the parent are skipped without
					// notice. The array is compacted only when something was skipped, and the
					// result is OK even if every node was skipped.
					for (int i = 0; i < sourceModelNodes.length; i++) {
						SourceModelNode sourceModelNode = sourceModelNodes[i];
						String name = sourceModelNode.getName();
						DataModelNode childByName = mParentNode
								.getChildByName(name);
						if (childByName != null) {
							sourceModelNodes[i] = null;
							mustBeCopy = true;
						}
					}
					
					if (mustBeCopy) {
						List<SourceModelNode> list = new ArrayList<SourceModelNode>(
								sourceModelNodes.length);
						for (int j = 0; j < sourceModelNodes.length; j++) {
							SourceModelNode sourceModelNode = sourceModelNodes[j];
							if (sourceModelNode != null) {
								list.add(sourceModelNode);
							}
						}
						mSourceModelNodes = list
								.toArray(new SourceModelNode[list.size()]);
					} else {
						mSourceModelNodes = sourceModelNodes;
					}
					
					// Only top-level nodes are kept here. Their children are created by the
					// recursion in createNode and recorded in the undo set.
					mCreatedNodes = new DataModelNode[mSourceModelNodes.length];
					mNodeInstanceUndoInformation = null;
					if (mSourceModelNodes != null) {
						mNodeInstanceUndoInformation = new NodeInstanceUndoInformationSet();
						for (int i = 0, size = mSourceModelNodes.length; i < size; i++) {
							mCreatedNodes[i] = createNode(mSourceModelNodes[i],
									mParentNode, mNodeInstanceUndoInformation);
						}
					}
					viewer.refresh();
					mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
					setTreeSelection(mParentNode, viewer);
					return Status.OK_STATUS;
				}
			}
			return Status.CANCEL_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			for (int i = 0; i < mCreatedNodes.length; i++) {
				insertNode(mCreatedNodes[i], mParentNode, null);
			}
			if (mNodeInstanceUndoInformation != null) {
				mNodeInstanceUndoInformation.redo();
			}
			viewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(mParentNode, viewer);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			for (int i = 0; i < mCreatedNodes.length; i++) {
				removeNode(mCreatedNodes[i]);
			}
			if (mNodeInstanceUndoInformation != null) {
				mNodeInstanceUndoInformation.undo();
			}
			viewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(mParentNode, viewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * Builds the node and its whole subtree from the source structure, appending children in
		 * source order.
		 */
		private DataModelNode createNode(SourceModelNode sourceModelNode,
				final DataModelNode parent,
				final NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
			String name = DataModelNodeNameMatcher
					.toDataModelNodeName(sourceModelNode.getName());
			boolean multiple = sourceModelNode.isMultiple();
			DataModelNode result = createDataModelNode(name, multiple, parent,
					null, // nextNode
					nodeInstanceUndoInformation);
			SourceModelNode[] nodes = (SourceModelNode[])mSourceModelTreeContentProvider
					.getChildren(sourceModelNode);
			for (SourceModelNode sourceModelNodeChild : nodes) {
				createNode(sourceModelNodeChild, result,
						nodeInstanceUndoInformation);
			}
			return result;
		}
		
	}
	
	private class CopyNodeOperation extends AbstractOperation {
		
		DataModelNode createdNode;
		
		DataModelNode nextNode;
		
		DataModelNode parentNode;
		
		TreeViewer viewer;
		
		/**
		 * Instantiates a new copy node operation
		 * 
		 * @param selNode
		 *            the node to copy
		 * @param insertData
		 *            the target position
		 * @param treeViewer
		 *            the tree viewer
		 */
		public CopyNodeOperation(final DataModelNode selNode,
				final InsertData insertData, final TreeViewer treeViewer) {
			super(
					Messages
							.getString("DataModelEditorUndoRedoOperations.COPY_NODE"));
			nextNode = insertData.getNextNode();
			parentNode = insertData.getParentNode();
			viewer = treeViewer;
			
			// The copy and its conflict-free name are made once, here, against the target parent
			// as it is now. Redo reinserts this same object.
			String newName = selNode.getName();
			newName = checkNodeName(parentNode, newName);
			createdNode = selNode.createChildInstance();
			selNode.copy(createdNode, true, null);
			createdNode.setName(newName);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			insertNode(createdNode, parentNode, nextNode);
			viewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(createdNode, viewer);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			removeNode(createdNode);
			viewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(parentNode, viewer);
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Returns a name not yet used by a child of the parent, and a free name is returned unchanged.
	 * Otherwise the name is put through the localized copy-conflict pattern. If that result R is
	 * taken too, " (2)", " (3)" and so on are appended to R until getChildByName finds nothing.
	 * Example: with R and "R (2)" both present, the result is "R (3)".
	 */
	String checkNodeName(DataModelNode parentNode, String newName) {
		DataModelNode childByName = parentNode.getChildByName(newName);
		if (childByName != null) {
			String conflictName = de.dorrevia.mtext.workbench.common.Messages
					.getString("CopyResourceChange.COPY_CONFLICT_RESOURCE_NAME");
			newName = MessageFormat.format(conflictName, newName);
			String baseCopyName = newName;
			childByName = parentNode.getChildByName(newName);
			for (int i = 2; childByName != null; i++) {
				newName = baseCopyName + " (" + i + ")";
				childByName = parentNode.getChildByName(newName);
			}
		}
		return newName;
	}
	
	private class CopyNodePropertiesOperation extends AbstractOperation {
		
		DataModelNode mNode;
		
		DataModelNode mTargetNode;
		
		DataModelNode mUndoNode;
		
		int mPropertiesOption;
		
		TreeViewer mViewer;
		
		/**
		 * Instantiates a new copy node properties operation.
		 * 
		 * @param node
		 *            the source node whose properties will be copied
		 * @param targetNode
		 *            User selected target node
		 * @param viewer
		 */
		public CopyNodePropertiesOperation(final DataModelNode node,
				DataModelNode targetNode, int propertiesTypes,
				final TreeViewer viewer) {
			super(
					Messages
							.getString("DataModelEditorUndoRedoOperations.PASTE_NODE_FORMATS"));
			mNode = node;
			mTargetNode = targetNode;
			mPropertiesOption = propertiesTypes;
			mViewer = viewer;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Set undo before any node gets changed:
			mUndoNode = new DataModelNode(mNode.getName());
			// Only the properties selected by the option bits are saved in the detached node, and
			// only those are restored by undo.
			copyFormats(mTargetNode, mUndoNode, mPropertiesOption);
			setTreeSelection(mTargetNode, mViewer);
			return redo(monitor, info);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			copyFormats(mNode, mTargetNode, mPropertiesOption);
			mViewer.setData("PrevSelected", null);
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(mTargetNode, mViewer);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			copyFormats(mUndoNode, mTargetNode, mPropertiesOption);
			mViewer.setData("PrevSelected", null);
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(mTargetNode, mViewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * Each option bit is checked on its own, so any combination is copied. Input and output
		 * formats are cloned, so source and target do not hold the same format object.
		 */
		private void copyFormats(DataModelNode source, DataModelNode dest,
				int propertiesOption) {
			if ((propertiesOption & DataModelNode.OPTION_PROPERTY_INPUT_FORMAT)
					!= 0) {
				dest.setInputFormat(source.getInputFormat() == null ? null
						: source.getInputFormat().clone());
			}
			if ((propertiesOption & DataModelNode.OPTION_PROPERTY_OUTPUT_FORMAT)
					!= 0) {
				dest.setOutputFormat(source.getOutputFormat() == null ? null
						: source.getOutputFormat().clone());
			}
			if ((propertiesOption & DataModelNode.OPTION_PROPERTY_DESCRIPTION)
					!= 0) {
				dest.setDescription(source.getDescription());
			}
		}
		
	}
	
	private class CreateRefNodeOperation extends AbstractOperation {
		private DataModelNode parentNode;
		
		private DataModelNode nextNode;
		
		private DataModelNode createdNode;
		
		private String mNodeName;
		
		private boolean mNodeMultiply;
		
		private String mRefPath;
		
		private TreeViewer mViewer;
		
		private IFile mEditedFile;
		
		private String mInitFileName;
		
		private AbstractOperation mSlaveOperation;
		
		public CreateRefNodeOperation(final DataModelNode parent,
				final TreeViewer treeViewer, final IFile editedFile,
				final String initFileName, final DataModelNode next,
				final String nodeName, final boolean nodeMultiply,
				AbstractOperation deleteOperation) {
			super(Messages.getString("AddRefNode"));
			parentNode = parent;
			nextNode = next;
			mViewer = treeViewer;
			mEditedFile = editedFile;
			mInitFileName = initFileName;
			mNodeName = nodeName;
			mNodeMultiply = nodeMultiply;
			mSlaveOperation = deleteOperation;
		}
		
		/**
		 * Instantiates a new creates the node operation.
		 * 
		 * @param parent
		 *            the parent
		 * @param treeViewer
		 *            the tree viewer
		 */
		public CreateRefNodeOperation(final DataModelNode parent,
				final TreeViewer treeViewer, final IFile editedFile,
				final DataModelNode next) {
			// Plain creation with no initial file name. The name comes from the chosen file, the
			// node is single-valued, and there is no slave operation.
			this(parent, treeViewer, editedFile, "", next, // nextNode
					null, // nodeName
					false, // nodeMultiply
					null); // deleteOperation
		}
		
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			String prevInput = "";
			String refPath;
			String filename;
			// The file dialog is shown again until the user picks a file that makes no cycle, or
			// cancels. A choice is cyclic when it is the edited file itself, or the reference file
			// of the parent or of any ancestor. After the warning, the last choice is preselected.
			while (true) {
				IProject project = (mEditedFile != null ? mEditedFile.getProject() : null);
				WorkspaceFileDialog inputDialog = new WorkspaceFileDialog(
						null, // parentShell
						new DataModelDialogFilter(project), // filesFilter
						mInitFileName, // initialFilename
						false, // save
						false); // selectFolders
				inputDialog.setTitle(Messages.getString("AddRefNode"));
				if (!StringUtilities.isEmpty(prevInput)) {
					inputDialog.setInitialSelections(new Object[] { prevInput });
				}
				if (inputDialog.open() != Window.OK) {
					return Status.CANCEL_STATUS;
				}
				String absoluteFileName = inputDialog.getFileText();
				refPath = DataMappingUtils.toMTextPath(absoluteFileName);
				filename = WorkspaceResourceUtils.getFileName(absoluteFileName);
				prevInput = absoluteFileName;
				boolean recursivePath = false;
				if (this.getEditedFileName().equals(refPath) == false) {
					for (DataModelNode node = parentNode; node != null; node = node.getParentNode()) {
						String refFile = node.getRefFile();
						if (!StringUtilities.isEmpty(refFile) && refFile.equals(refPath)) {
							recursivePath = true;
							break;
						}
					}
				} else {
					recursivePath = true;
				}
				if (!recursivePath) {
					break;
				}
				MessageDialog.openWarning(null, // parent
						Messages.getString("DataModelEditorUndoRedoOperations.WARNING_TITLE"), // dialogTitle
						Messages.getString("DataModelEditorUndoRedoOperations.CYCLIC_REFERENCES") + refPath // dialogMessage
						);
			}
			mRefPath = refPath;
			// Without a given name, the node is named after the chosen file.
			if (mNodeName == null) {
				mNodeName = DataModelNodeNameMatcher
						.toDataModelNodeName(filename);
			}
			// The slave operation, the delete in a relink, runs only after a file was chosen, so
			// cancelling the dialog leaves the old node in place. It runs before the new node is
			// created, so the old name is free again and the name check adds no counter. A non-OK
			// status from it stops here before anything is created.
			if (mSlaveOperation != null) {
				IStatus slaveStatus = mSlaveOperation.execute(monitor, info);
				if (!slaveStatus.isOK()) {
					return slaveStatus;
				}
			}
			createdNode = createDataRefModelNode(mNodeName, mRefPath, mNodeMultiply, parentNode, nextNode, true);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(parentNode, mViewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * Redo and undo only insert and remove the created node. The slave operation is not
		 * replayed here, since RelinkRefNodeOperation handles both nodes itself.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			insertNode(createdNode, parentNode, nextNode);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(parentNode, mViewer);
			return Status.OK_STATUS;
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			removeNode(createdNode);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			setTreeSelection(parentNode, mViewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * Requires an edited file. The workspace path is converted to the same form as refPath, so
		 * the two can be compared.
		 */
		private String getEditedFileName() {
			String mainFilename = mEditedFile.getFullPath().toString();
			String result = DataMappingUtils.toMTextPath(mainFilename);
			return result;
		}
		
	}
	
	private class RelinkRefNodeOperation extends AbstractOperation {
		
		private DataModelNode mOldRefNode;

		private DataModelNode mCreatedRefNode;

		private DataModelNode mParentNode;

		private DataModelNode mNextNode;

		private TreeViewer mViewer;

		private IFile mEditedFile;

		/**
		 * Instantiates a new relink reference node operation.
		 * 
		 * @param node
		 *            the reference node to relink
		 * @param treeViewer
		 *            the tree viewer
		 * @param editedFile
		 *            the edited file
		 */
		public RelinkRefNodeOperation(final DataModelNode node,
				final TreeViewer treeViewer, final IFile editedFile) {
			super(Messages.getString("RelinkRefNode"));
			mOldRefNode = node;
			mViewer = treeViewer;
			mEditedFile = editedFile;
		}

		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(final IProgressMonitor monitor,
				final IAdaptable option) throws ExecutionException {

			// The position is read before the old node is deleted, so the new reference takes the
			// same place among the same siblings. The delete gets no viewer, so it neither
			// refreshes nor changes the selection itself.
			mParentNode = mOldRefNode.getParentNode();
			mNextNode = getNextNode(mOldRefNode);
			DeleteNodeOperation deleteOperation = new DeleteNodeOperation(
					mOldRefNode, null);
			CreateRefNodeOperation createRefNodeOperation = new CreateRefNodeOperation(
					mParentNode, // parent
					mViewer, // treeViewer
					mEditedFile, // editedFile
					mOldRefNode.getRefFile(), // initFileName
					mNextNode, // next
					mOldRefNode.getName(), // nodeName
					mOldRefNode.isMultiple(), // nodeMultiply
					deleteOperation // deleteOperation
					);
			IStatus createRefNodeOperationStatus = createRefNodeOperation
					.execute(monitor, option);
			// Stays null when the user cancelled the dialog. The non-OK status then keeps this
			// operation out of the history.
			mCreatedRefNode = createRefNodeOperation.createdNode;
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			return createRefNodeOperationStatus;
		}

		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Redo and undo swap the two nodes at the stored position.
			removeNode(mOldRefNode);
			insertNode(mCreatedRefNode, mParentNode, mNextNode);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			return Status.OK_STATUS;
		}

		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			removeNode(mCreatedRefNode);
			insertNode(mOldRefNode, mParentNode, mNextNode);
			mViewer.refresh();
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			return Status.OK_STATUS;
		}

	}
	
	private class ExtractRefNodeOperation extends AbstractOperation {
		
		private DataModelNode oldNode;
		
		private DataModelNode newNode;
		
		private String newRef;
		
		private String oldRef;
		
		private TreeViewer viewer;
		
		/**
		 * Instantiates a new extract reference node operation.
		 * 
		 * @param selected
		 *            the node to extract
		 * @param ref
		 *            the path of the new referenced file
		 * @param tViewer
		 *            the tree viewer
		 */
		public ExtractRefNodeOperation(final DataModelNode selected,
				final String ref, final TreeViewer tViewer) {
			super(Messages.getString("ExtractRef"));
			oldNode = selected;
			newRef = ref;
			viewer = tViewer;
		}
		
		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		@Override
		public IStatus execute(final IProgressMonitor monitor,
				final IAdaptable option) throws ExecutionException {
			// The root cannot be extracted, since the reference node has to be put into a parent.
			if (canExecute()) {
				oldRef = oldNode.getRefFile();
				return redo(monitor, option);
			}
			return Status.CANCEL_STATUS;
		}
		
		/**
		 * 
		 * @return true if this operation can be executed
		 */
		public boolean canExecute() {
			if ((oldNode != null) && oldNode.getParentNode() != null) {
				return true;
			}
			return false;
		}
		
		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Pointing at the same file again changes nothing and is cancelled.
			if (ObjectUtils.equals(oldRef, newRef, false)) {
				return Status.CANCEL_STATUS;
			}
			String name = oldNode.getName();
			IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
			// A fresh reference node is built on each redo. It takes over the name, multiple flag
			// and script of the replaced node.
			DataModelNodeRef dataModelNodeRef = new DataModelNodeRef(
					name,
					newRef,
					new de.dorrevia.mtext.format.datamapping.DataModelLoader(
							workbenchResourceProvider));
			dataModelNodeRef.setMultiple(oldNode.isMultiple());
			dataModelNodeRef.setScript(oldNode.getScript());
			DataModelNode parentNode = oldNode.getParentNode();
			// Inserting before removing keeps the position, so the reference takes the old node's
			// place among its siblings.
			parentNode.insertBefore(dataModelNodeRef, oldNode);
			parentNode.removeChild(oldNode);
			newNode = dataModelNodeRef;
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh(parentNode);
			SWTUtils.setSelectionNode(newNode, viewer);
			return Status.OK_STATUS;
		}
		
		/**
		 * @see org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			DataModelNode parentNode = newNode.getParentNode();
			// Undo puts the original subtree back in the same place and drops the reference node.
			parentNode.insertBefore(oldNode, newNode);
			parentNode.removeChild(newNode);
			newNode = null;
			mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
			viewer.refresh(parentNode);
			SWTUtils.setSelectionNode(oldNode, viewer);
			return Status.OK_STATUS;
		}
		
	}
	
}
