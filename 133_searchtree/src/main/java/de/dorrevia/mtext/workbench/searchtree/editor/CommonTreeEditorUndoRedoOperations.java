package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.editor.model.Assert;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.modeltree.CycleDetectedException;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeQueryNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeQueryRootNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.internal.runtime.LocalizationUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Implementation of undoable tree operations for the common-tree-editor and
 * model-tree-editor. Undo/redo operations are implemented using inner
 * classes extending AbstractModelTreeAction.
 *
 *
 */
public class CommonTreeEditorUndoRedoOperations {
	/**
	 * error status to be returned in case of error.
	 */
	protected static final Status ERROR_STATUS = new Status(IStatus.ERROR,
			"org.eclipse.core.runtime", IStatus.ERROR,
			LocalizationUtils.safeLocalize("error"), null);

	private static final String PATH_DELIMITER = "/";

	/**
	 * Move direction: up.
	 */
	public static final int UP = 0;
	/**
	 * Move direction: down.
	 */
	public static final int DOWN = 1;
	/**
	 * custom position: user defines insertion point.
	 */
	public static final int CUSTOM = 2;

	private int mTempIndex;

	private ICommonTreeEditorOperationsExtension mEditor;

	private IUndoContext mUndoContext;

	private IOperationHistory mHistory;

	/**
	 * Properties that can be set.
	 */
	public static enum NodeProperty {
		name, description, operator, value, nodetype, inherit, allowmodels, allowtext,
		showModelSearchTree, empty
	};

	/**
	 * Constructor.
	 *
	 * @param editor
	 *            The current editor
	 */
	public CommonTreeEditorUndoRedoOperations(
			ICommonTreeEditorOperationsExtension editor) {
		mEditor = editor;
		mUndoContext = mEditor.getUndoContext();
		mHistory = mEditor.getOperationHistory();
	}

	protected InsertData getUpDownInsertData(TreeNode node, int direction) {
		TreeNode nextNode = null;
		switch (direction) {
		case UP:
			nextNode = getPreviousSameNode(node);
			if (nextNode == null) {
				return null;
			}
			break;
		case DOWN:
			nextNode = getNextSameNode(node);
			if (nextNode == null) {
				return null;
			}
			nextNode = getNextSameNode(nextNode);
			break;
		}

		return new InsertData(nextNode, node.getParentNode());
	}

	protected InsertData getInsertData(TreeNode node, TreeNode targetNode,
			int insertMode) {
		TreeNode parentNode = null;
		TreeNode nextNode = null;

		switch (insertMode) {
		case 1:
			parentNode = targetNode;
			break;
		case 2:
			nextNode = targetNode;
			parentNode = targetNode.getParentNode();
			break;
		case 4:
			TreeNode nextSibling = getNextSameNode(targetNode);
			if (node.equals(nextSibling)) {
				// the moved node directly follows the target: skip it
				nextSibling = getNextSameNode(nextSibling);
			}
			if (nextSibling != null) {
				nextNode = nextSibling;
			}
			parentNode = targetNode.getParentNode();
			break;
		}
		return new InsertData(nextNode, parentNode);
	}

	/**
	 * Creates a new folder node with the given parent node.
	 *
	 * @param id
	 *            The nodes id or null.
	 * @param nodeType
	 *            The type of the new node.
	 * @param folderName
	 *            The nodes name
	 * @param parent
	 *            The parent node.
	 * @param next
	 *            The next node.
	 * @return The new Node.
	 */
	protected TreeNode createFolderNode(String id, NodeType nodeType,
			String folderName, TreeNode parent, TreeNode next) {
		return createFolderNode(id, nodeType, folderName,
				ModelTreeEditor.SortOrder.custom, parent, next);
	}

	/**
	 * Creates a new folder node with the given parent node.
	 *
	 * @param id
	 *            The nodes id or null.
	 * @param nodeType
	 *            The type of the new node.
	 * @param folderName
	 *            The nodes name
	 * @param sortOrder
	 *            The nodes sort order
	 * @param parent
	 *            The parent node.
	 * @param next
	 *            The next node.
	 * @return The new Node.
	 */
	protected TreeNode createFolderNode(String id, NodeType nodeType,
			String folderName, ModelTreeEditor.SortOrder sortOrder,
			TreeNode parent, TreeNode next) {
		TreeNode newNode;
		switch (nodeType) {
		case query:
			newNode = new ModelTreeQueryRootNode(nodeType, folderName, id);
			break;
		case queryAtom:
			newNode = new ModelTreeQueryNode(Messages
					.getString("CommonTreeEditorUndoRedoOperations.NewQueryFieldName"),
					ListFilterComparison.EQUAL, null);
			break;
		default:
			newNode = new ModelTreeNode(nodeType, folderName, null, id);
			((ModelTreeNode) newNode).setSortOrder(sortOrder);
			break;
		}

		// and append node to parent structure:
		if (next == null) {
			parent.appendChild(newNode);
		} else {
			parent.insertChild(newNode, next);
		}
		return newNode;
	}

	/**
	 * Returns the models children of the given model list node.
	 *
	 * @param modelListDoc
	 *            The node.
	 * @return The list of model nodes.
	 */
	public TreeNode[] getModelNodes(TreeNode modelListDoc) {
		TreeNode[] modelLists = getChildrenByType(modelListDoc,
				new NodeType[] { NodeType.modelList });
		if (modelLists.length > 0) {
			TreeNode modelList = modelLists[0];
			return getChildrenByType(modelList, new NodeType[] { NodeType.model });
		} else {
			return new TreeNode[0];
		}
	}

	protected void cutTreeFromNode(TreeNode node,
			Map<IFile, TreeNode> deletedFiles) {
		TreeNode[] children = getFolderChildren(node);
		for (int i = 0; i < children.length; i++) {
			cutTreeFromNode(children[i], deletedFiles);
		}
		if (node instanceof ModelTreeNode) {
			String id = ((ModelTreeNode) node).getId();
			if (id != null) {
				IFile file = getFileFromId(id);
				if (deletedFiles != null) {
					TreeNode doc = mEditor.getModelListFromFile(file);
					deletedFiles.put(file, doc);
				}
				mEditor.markDirty(file, null);
			}
		}
	}

	private void restoreModelLists(TreeNode node,
			Map<IFile, TreeNode> deletedFiles) {
		if (node.getId() != null) {
			TreeNode[] children = getFolderChildren(node);
			for (int i = 0; i < children.length; i++) {
				restoreModelLists(children[i], deletedFiles);
			}
			IFile file = getModelListFileFromNode((ModelTreeNode) node);
			mEditor.markDirty(file, deletedFiles.get(file));
		}
	}

	protected void removeFolderNode(TreeNode node) {
		node.getParentNode().removeChild(node);
	}

	/**
	 * Returns the previous folder node of the given node.
	 *
	 * @param node
	 *            The node whose previous peer node is expected.
	 * @return The node or null.
	 */
	public TreeNode getPreviousSameNode(TreeNode node) {
		if (node == null)
			return null;

		TreeNode prev = node.getPreviousSibling();
		while ((prev != null) && (!isSameType(prev.getType(), node.getType()))) {
			prev = prev.getPreviousSibling();
		}
		return prev;
	}

	/**
	 * Returns the next folder node of the given node.
	 *
	 * @param node
	 *            The node whose next peer node is expected.
	 * @return The node or null.
	 */
	public TreeNode getNextSameNode(TreeNode node) {
		return getNextSameNode(node, 1);
	}

	/**
	 * Returns the next folder node of the given node.
	 *
	 * @param node
	 *            The node whose next peer node is expected.
	 * @param pos
	 *            The next position (1=next,2=after next,3=...).
	 * @return The node or null.
	 */
	public TreeNode getNextSameNode(TreeNode node, int pos) {
		if (node == null)
			return null;

		int index = 0;
		TreeNode next = node;
		while (index < pos) {
			next = next.getNextSibling();
			if (next == null) {
				break;
			} else {
				if (isSameType(next.getType(), node.getType())) {
					index++;
				}
			}
		}
		return next;
	}

	private boolean isSameType(NodeType a, NodeType b) {
		if (a == b) {
			return true;
		} else if (NodeType.folder.equals(a) || NodeType.folder.equals(b)) {
			return false;
		} else {
			return true;
		}
	}

	private void getSubtreeExpandStates(TreeNode node, List<Boolean> states,
			TreeViewer viewer) {
		states.add(Boolean.valueOf(viewer.getExpandedState(node)));
		TreeNode[] children = getChildrenByType(node,
				new NodeType[] { NodeType.folder });
		for (int i = 0; i < children.length; i++)
			getSubtreeExpandStates(children[i], states, viewer);
	}

	private void setSubtreeExpandStates(TreeNode node, List<Boolean> states,
			TreeViewer viewer) {
		viewer.setExpandedState(node, states.get(mTempIndex++).booleanValue());
		TreeNode[] children = getChildrenByType(node,
				new NodeType[] { NodeType.folder });
		for (int i = 0; i < children.length; i++)
			setSubtreeExpandStates(children[i], states, viewer);
	}

	private void copyExpandStates(TreeViewer viewer, TreeNode original,
			TreeNode target) {
		List<Boolean> expandedStates = new ArrayList<Boolean>();
		getSubtreeExpandStates(original, expandedStates, viewer);
		viewer.refresh();
		mTempIndex = 0;
		setSubtreeExpandStates(target, expandedStates, viewer);
	}

	private void refreshTreePaths(TreeViewer viewer, TreeNode targetNode) {
		Object[] objects = viewer.getExpandedElements();
		viewer.refresh();
		viewer.setExpandedElements(objects);
		viewer.setExpandedState(targetNode, true);
	}

	/**
	 * Returns the folder's folder children.
	 *
	 * @param parent
	 *            The folder.
	 * @return A list of folder nodes.
	 */
	protected TreeNode[] getFolderChildren(TreeNode parent) {
		return getChildrenByType(parent, new NodeType[] { NodeType.folder });
	}

	private void setTreeSelection(Object selected, TreeViewer viewer) {
		IStructuredSelection sel;
		if (selected != null) {
			if (selected instanceof Object[]) {
				sel = new StructuredSelection((Object[]) selected);
			} else {
				sel = new StructuredSelection(selected);
			}
			viewer.setSelection(sel, true);
		} else {
			// clear selection
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Removes the given node.
	 *
	 * @param document
	 *            The document that contains the node.
	 * @param selectedNode
	 *            The node to delete.
	 * @return The status.
	 */
	public IStatus doRemoveFolderNodeAction(IFile file, TreeNode document,
			TreeNode selectedNode, TreeViewer viewer) {
		return doAction(new DeleteFolderNodeAction(file, document, selectedNode,
				viewer));
	}

	/**
	 * Moves the given folder up or down.
	 *
	 * @param document
	 *            The Document.
	 * @param node
	 *            The node.
	 * @param direction
	 *            The direction; 0 for "up" and 1 for "down".
	 * @return The status.
	 */
	public IStatus doMoveFolderAction(IFile file, TreeNode document,
			TreeNode node, int direction, TreeViewer viewer) {
		InsertData data = getUpDownInsertData(node, direction);
		if (data == null) {
			return ERROR_STATUS;
		}
		return doAction(new MoveFolderAction(file, document, node, data, viewer));
	}

	/**
	 * Moves the given folder relative to the target node.
	 *
	 * @param document
	 *            The Document.
	 * @param node
	 *            The node.
	 * @param targetNode
	 * @param insertMode
	 * @return The status.
	 */
	public IStatus doMoveFolderAction(IFile file, TreeNode document,
			TreeNode node, TreeNode targetNode, int insertMode, TreeViewer viewer) {
		return doAction(new MoveFolderAction(file, document, node, getInsertData(
				node, targetNode, insertMode), viewer));
	}

	/**
	 * Sets a value of a single property of a single TreeNode. The property will
	 * be changed and the node will updated in the viewer. If changed, the
	 * current editor will be marked dirty.
	 *
	 * @param document
	 *            The current document.
	 * @param selectedNode
	 *            The node to be changed.
	 * @param property
	 *            the property to change (see above).
	 * @param object
	 *            the new value for the property.
	 * @return a status object that indicates success or failure.
	 * @throws ClassCastException
	 *             if the selected node has the wrong type.
	 */
	public IStatus doSetNodePropertyAction(IFile file, TreeNode document,
			TreeNode selectedNode, NodeProperty property, Object object,
			TreeViewer viewer) {
		return doSetNodePropertiesAction(file, document, selectedNode,
				new NodeProperty[] { property }, new Object[] { object }, viewer);
	}

	public IStatus doSetNodePropertiesAction(IFile file, TreeNode document,
			TreeNode selectedNode, NodeProperty[] properties, Object[] values,
			TreeViewer viewer) {
		String actionName = getPropertyActionName(properties[0]);
		return doAction(new SetNodePropertiesAction(actionName, file, document,
				selectedNode, properties, values, viewer));
	}

	protected String getPropertyActionName(NodeProperty property) {
		return "Set Node Property Action";
	}

	/**
	 * Creates a new query node below the given parent node.
	 *
	 * @param document
	 *            The document.
	 * @param nodeType
	 *            The type of node to create.
	 * @return The status.
	 */
	public IStatus doCreateQueryNodeAction(TreeNode document, IFile file,
			TreeNode parentNode, TreeNode nextNode, NodeType nodeType,
			TreeViewer viewer) {
		return doAction(new CreateQueryNodeAction(document, file, parentNode,
				nextNode, nodeType, null, viewer));
	}

	/**
	 * Creates a new query node below the given parent node.
	 *
	 * @param document
	 *            The document.
	 * @param nodeType
	 *            The type of node to create.
	 * @return The status.
	 */
	public IStatus doCreateQueryNodeAction(TreeNode document, IFile file,
			TreeNode parentNode, TreeNode nextNode, NodeType nodeType,
			String nodeName, TreeViewer viewer) {
		return doAction(new CreateQueryNodeAction(document, file, parentNode,
				nextNode, nodeType, nodeName, viewer));
	}

	/**
	 * Executes the given operation.
	 *
	 * @param operation
	 *            The operation to execute.
	 * @return The status.
	 */
	protected IStatus doAction(IUndoableOperation operation) {
		if (operation instanceof ModelTreeEditorUndoRedoOperations.ComboAction) {
			operation = ((ModelTreeEditorUndoRedoOperations.ComboAction) operation)
					.unwind();
		}
		operation.addContext(mUndoContext);
		IStatus result = Status.CANCEL_STATUS;
		try {
			result = mHistory.execute(operation, null, null);
		} catch (ExecutionException e) {
			SearchTreePlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
		return result;
	}

	/**
	 * Moves the given node to the selected position. The node is inserted
	 * before the given next node, or appended if there is none.
	 *
	 * @param node
	 *            The node to move.
	 * @param next
	 *            The node before which the given node is to be inserted.
	 * @param parent
	 *            The new parent node.
	 * @return True if successful.
	 */
	protected boolean moveNode(TreeNode node, TreeNode next, TreeNode parent) {
		if (next != null) {
			return parent.insertChild(node, next);
		} else {
			return parent.appendChild(node);
		}

	}

	protected TreeNode getFirstNamedChild(TreeNode parent,
			NodeType[] allowedNodeTypes) {
		TreeNode child = parent.getFirstChild();
		List<NodeType> allowed = Arrays.asList(allowedNodeTypes);
		while (child != null) {
			if (allowed.contains(child.getType())) {
				return child;
			}
			child = child.getNextSibling();
		}
		return null;
	}

	/**
	 * Returns a subset of the children of the given node. Only children of type
	 * specified in the array will be returned.
	 *
	 * @param parent
	 *            The parent node.
	 * @param types
	 *            The types to return.
	 * @return The matching children.
	 */
	public TreeNode[] getChildrenByType(TreeNode parent, NodeType[] types) {
		List<NodeType> allowed = Arrays.asList(types);
		if (parent == null)
			return new TreeNode[0];

		List<TreeNode> children = parent.getChildren();
		int childCount = children.size();
		List<TreeNode> tempList = new ArrayList<TreeNode>();
		for (int i = 0; i < childCount; i++) {
			TreeNode adept = children.get(i);
			if (allowed.contains(adept.getType()))
				tempList.add(adept);
		}
		return tempList.toArray(new TreeNode[tempList.size()]);
	}

	/**
	 * Shows a dialog asking whether a folder is to be deleted.
	 *
	 * @param folderName
	 *            name of the folder to be deleted.
	 * @return The user's answer.
	 */
	protected int showConfirmDeleteFolderDialog(String folderName) {
		MessageBox box = new MessageBox(Display.getCurrent().getActiveShell(),
				SWT.YES | SWT.NO | SWT.ICON_WARNING);
		box.setText(Messages
				.getString("CommonTreeEditorUndoRedoOperations.DELETE_FOLDER"));
		box.setMessage(Messages
				.format(
						"CommonTreeEditorUndoRedoOperations.DELETE_FOLDER_MESSAGE", CommonPlugin.trimResourceKeyLabel(folderName)));
		return box.open();
	}

	/**
	 * For the given (resolved) reference node, returns the corresponding model
	 * list file.
	 *
	 * @param node
	 *            The reference node.
	 * @return A file
	 */
	public IFile getModelListFileFromNode(ModelTreeNode node) {
		String id = node.getId();
		String project = node.getProjectName();
		Assert.notNull(id, "model list node without id"); //$NON-NLS-1$
		return getFileFromId(project, id);
	}

	/**
	 * Returns the file that is identified by the given id.
	 * <p>
	 *
	 * @param id
	 *            The given id.
	 * @return The file.
	 */
	protected IFile getFileFromId(String id) {
		return getFileFromId(null, id);
	}

	/**
	 * Returns the file that is identified by the given id.
	 * <p>
	 *
	 * @param id
	 *            The given id.
	 * @return The file.
	 */
	protected IFile getFileFromId(String projectName, String id) {
		String filename = mEditor.getSaveFolder() + PATH_DELIMITER + id + "."
				+ mEditor.getEditorExtension();
		if (projectName == null) {
			IProject project = mEditor.getProject();
			return project.getFile(filename);
		} else {
			filename = PATH_DELIMITER + projectName + PATH_DELIMITER + filename;
			return WorkspaceResourceUtils.getFile(filename);
		}
	}

	/**
	 * For the given (resolved) reference node, fetches the model list's root doc.
	 *
	 * @param node
	 *            The reference node.
	 * @return The model list document or null.
	 */
	protected TreeNode getModelListFromNode(ModelTreeNode node) {
		IFile file = getModelListFileFromNode(node);
		return mEditor.getModelListFromFile(file);
	}

	/**
	 * Marks the document dirty.
	 */
	protected void markDirty() {
		mEditor.markDirty();
	}

	/**
	 * Sets a value of a single property of a single TreeNode. The property will
	 * be changed and the node will updated in the viewer. If changed, the
	 * current editor will be marked dirty.
	 *
	 */
	protected class SetNodePropertyAction extends SetNodePropertiesAction {
		public SetNodePropertyAction(String actionName, IFile file,
				TreeNode document, TreeNode selected, NodeProperty property,
				Object value, TreeViewer viewer) {
			super(actionName, file, document, selected,
					new NodeProperty[] { property },
					new Object[] { value }, viewer);
		}

		protected Object getOldValue() {
			return super.getOldValue(0);
		}

		protected Object getNewValue() {
			return super.getNewValue(0);
		}
	}

	protected class SetNodePropertiesAction extends AbstractModelTreeAction {
		private final TreeNode mNode;
		private final Object[] mNewValues;
		private Object[] mOldValues;
		private final NodeProperty[] mProperties;

		public SetNodePropertiesAction(String actionName, IFile file,
				TreeNode document, TreeNode selected,
				NodeProperty[] properties, Object[] values, TreeViewer viewer) {
			super(actionName, file, document, viewer);
			mNode = selected;
			mProperties = properties;
			mNewValues = values;
			mOldValues = new Object[values.length];
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return execute(monitor, info, true);
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info,
				boolean redo) throws ExecutionException {
			for (int i = 0; i < mProperties.length; i++) {
				switch (mProperties[i]) {
				case name:
					mOldValues[i] = mNode.getName();
					break;
				case description:
					mOldValues[i] = ((TreeNode.IDescriptionTreeNode) mNode)
							.getDescription();
					break;
				case operator:
					mOldValues[i] = ((ModelTreeQueryNode) mNode).getOperator();
					break;
				case value:
					mOldValues[i] = ((ModelTreeQueryNode) mNode).getValue();
					break;
				case nodetype:
					mOldValues[i] = mNode.getType();
					break;
				case inherit:
					mOldValues[i] = ((ModelTreeQueryRootNode) mNode).getInherit();
					break;
				case allowmodels:
					mOldValues[i] = ((InsertionPointRulesNode) mNode).getAllowModels();
					break;
				case allowtext:
					mOldValues[i] = ((InsertionPointRulesNode) mNode).getAllowText();
					break;
				case showModelSearchTree:
					mOldValues[i] = ((InsertionPointRulesNode) mNode).getShowTree().ordinal();
					break;
				case empty:
					mOldValues[i] = ((ModelTreeNode) mNode).isEmpty();
					break;
				}
			}
			return redo ? redo(monitor, info) : applyValues();
		}

		private boolean compareValues(Object v1, Object v2) {
			if (v1 == null) {
				if (v2 == null) {
					return true;
				} else {
					return false;
				}
			} else {
				if (v2 == null) {
					if ("".equals(v1)) {
						return true;
					} else {
						return false;
					}
				} else {
					return v1.equals(v2);
				}
			}
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return applyValues();
		}

		protected IStatus applyValues() {
			boolean changed = false;
			for (int i = 0; i < mProperties.length; i++) {
				if (compareValues(mOldValues[i], mNewValues[i])) {
					continue;
				} else {
					switch (mProperties[i]) {
					case name:
						mNode.setName((String) mNewValues[i]);
						break;
					case description:
						((TreeNode.IDescriptionTreeNode) mNode)
								.setDescription((String) mNewValues[i]);
						break;
					case operator:
						((ModelTreeQueryNode) mNode)
								.setOperator((ListFilterComparison) mNewValues[i]);
						break;
					case value:
						((ModelTreeQueryNode) mNode).setValue((String) mNewValues[i]);
						break;
					case nodetype:
						mNode.setType((NodeType) mNewValues[i]);
						break;
					case inherit:
						((ModelTreeQueryRootNode) mNode).setInherit((Boolean) mNewValues[i]);
						break;
					case allowmodels:
						((InsertionPointRulesNode) mNode).setAllowModels(mNewValues[i].toString());
						break;
					case allowtext:
						((InsertionPointRulesNode) mNode).setAllowText(mNewValues[i].toString());
						break;
					case showModelSearchTree:
						int idx = (Integer)mNewValues[i];
						((InsertionPointRulesNode) mNode).setShowTree(InsertionPointRules.ShowModelSearchTree.values()[idx]);
						break;
					case empty:
						((ModelTreeNode) mNode).setEmpty((Boolean) mNewValues[i]);
						break;
					}
					changed = true;
					markDirty();
					refreshTreeNode(mNode);
				}
			}
			return changed ? Status.OK_STATUS : Status.CANCEL_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			for (int i = 0; i < mProperties.length; i++) {
				switch (mProperties[i]) {
				case name:
					mNode.setName((String) mOldValues[i]);
					break;
				case description:
					((TreeNode.IDescriptionTreeNode) mNode)
							.setDescription((String) mOldValues[i]);
					break;
				case operator:
					((ModelTreeQueryNode) mNode)
							.setOperator((ListFilterComparison) mOldValues[i]);
					break;
				case value:
					((ModelTreeQueryNode) mNode).setValue((String) mOldValues[i]);
					break;
				case nodetype:
					mNode.setType((NodeType) mOldValues[i]);
					break;
				case inherit:
					((ModelTreeQueryRootNode) mNode).setInherit((Boolean) mOldValues[i]);
					break;
				case allowmodels:
					((InsertionPointRulesNode) mNode).setAllowModels(mOldValues[i].toString());
					break;
				case allowtext:
					((InsertionPointRulesNode) mNode).setAllowText(mOldValues[i].toString());
					break;
				case showModelSearchTree:
					int idx = (Integer)mOldValues[i];
					((InsertionPointRulesNode) mNode).setShowTree(InsertionPointRules.ShowModelSearchTree.values()[idx]);
					break;
				case empty:
					((ModelTreeNode) mNode).setEmpty((Boolean) mOldValues[i]);
					break;
				}
			}
			markDirty();
			refreshTreeNode(mNode);
			return Status.OK_STATUS;
		}

		protected Object getOldValue(int i) {
			return mOldValues[i];
		}

		protected Object getNewValue(int i) {
			return mNewValues[i];
		}

	}

	private class MoveFolderAction extends AbstractModelTreeAction {
		TreeNode mNode;
		TreeNode mNext;
		TreeNode mParent;
		TreeNode mUndoTarget;
		TreeNode mUndoParent;

		public MoveFolderAction(IFile file, TreeNode document,
				TreeNode selNode, InsertData insertData, TreeViewer treeViewer) {
			super(
					Messages
							.getString("CommonTreeEditorUndoRedoOperations.MOVE_FOLDER"), file, document, treeViewer);
			mNode = selNode;
			mNext = insertData.getNextNode();
			mParent = insertData.getParentNode();
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mUndoParent = mNode.getParentNode();
			mUndoTarget = getNextSameNode(mNode);
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (moveNode(mNode, mNext, mParent)) {
				refreshTreePaths(mParent);
				markDirty();
				setTreeSelection(mNode);
				return Status.OK_STATUS;
			} else {
				return ERROR_STATUS;
			}
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (moveNode(mNode, mUndoTarget, mUndoParent)) {
				refreshTreePaths(mUndoParent);
				markDirty();
				setTreeSelection(mNode);
				return Status.OK_STATUS;
			} else {
				return ERROR_STATUS;
			}
		}
	}

	/**
	 * Remembers the data needed to insert a node at an new insertion point. The
	 * node is inserted before a given next-node. If next-node is null, then
	 * the node is inserted as last child.
	 */
	protected class InsertData {
		private TreeNode mParentNode = null;
		private TreeNode mNextNode = null;

		protected InsertData(TreeNode next, TreeNode parent) {
			mParentNode = parent;
			mNextNode = next;
		}

		public TreeNode getParentNode() {
			return mParentNode;
		}

		public TreeNode getNextNode() {
			return mNextNode;
		}
	}

	private class DeleteFolderNodeAction extends AbstractModelTreeAction {

		private TreeNode mNode;
		private TreeNode mParent;
		private TreeNode mNext;
		private Map<IFile, TreeNode> mDeletedFiles;
		private List<Boolean> mExpandStates;

		/**
		 * Constructor. Uses the node to delete; its parent and next sibling are
		 * stored on execution to restore the position.
		 *
		 * @param document
		 *            The node's document.
		 * @param selNode
		 *            The node that has been or will be removed.
		 */
		public DeleteFolderNodeAction(IFile file, TreeNode document,
				TreeNode selNode, TreeViewer treeViewer) {
			super(Messages
					.getString("CommonTreeEditorUndoRedoOperations.DELETE_FOLDER"), file, document, treeViewer);
			mNode = selNode;
			mDeletedFiles = new HashMap<IFile, TreeNode>();
			mExpandStates = new ArrayList<Boolean>();
		}

		/**
		 * Remove the node.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (mNode == null) {
				return ERROR_STATUS;
			}
			mParent = mNode.getParentNode();
			mNext = getNextSameNode(mNode);
			return redo(monitor, info);
		}

		/**
		 * Deletes all model definition files for this model list node, if the
		 * currently selected node contains a model list. Models that are referenced
		 * by the current node are left untouched.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			if (!mNode.isReferenceNode()) {
				TreeNode[] subfolders = getFolderChildren(mNode);
				if (subfolders.length > 0) {
					if (!mNode.isReferenceNode()) {
						if (showConfirmDeleteFolderDialog(mNode.getName()) != SWT.YES) {
							return Status.CANCEL_STATUS;
						}
					}
				} else {
					if ((mNode instanceof ModelTreeNode)
							&& (((ModelTreeNode) mNode).getId() != null)) {
						TreeNode modelListDoc = getModelListFromNode((ModelTreeNode) mNode);
						TreeNode[] modelNodes = getModelNodes(modelListDoc);
						if ((modelNodes.length > 0) && (showConfirmDeleteFolderDialog(mNode.getName()) != SWT.YES)) {
							return Status.CANCEL_STATUS;
						}
					}
				}
				getSubtreeExpandStates(mNode, mExpandStates);
				cutTreeFromNode(mNode, mDeletedFiles);
			}
			mParent.removeChild(mNode);
			refreshTreeNode(mParent);
			setTreeSelection(mParent);
			markDirty();
			return Status.OK_STATUS;
		}

		/**
		 * Restores node position in document.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				if (mNext != null) {
					mParent.insertChild(mNode, mNext);
				} else {
					mParent.appendChild(mNode);
				}
			} catch (CycleDetectedException ex) {
				mEditor.displayCycleError();
				return new Status(
						IStatus.CANCEL,
						"de.dorrevia.mtext.workbench.searchtree",
						Messages
								.getString("ModelTreeEditorUndoRedoOperations.ERROR_CYCLIC_REF"), ex);
			}

			if (!mNode.isReferenceNode()) {
				restoreModelLists(mNode, mDeletedFiles);
				mTempIndex = 0;
				refreshTreeNode(mParent);
				setSubtreeExpandStates(mNode, mExpandStates);
			}
			setTreeSelection(mNode);
			markDirty();
			return Status.OK_STATUS;
		}
	}

	/**
	 * A special status object used to return the created folder node.
	 *
	 */
	public static class CreationStatus extends Status {
		/**
		 * The created or null if status is in error state.
		 */
		private final TreeNode mNewNode;

		public CreationStatus(TreeNode newNode, String pluginId, String message) {
			super(IStatus.OK, pluginId, message);
			mNewNode = newNode;
		}

		/**
		 * Returns the created node of null.
		 *
		 * @return The created or null if status is in error state.
		 */
		public TreeNode getNewNode() {
			return mNewNode;
		}
	}

	/**
	 * Creates a new query node.
	 *
	 */
	protected class CreateQueryNodeAction extends AbstractModelTreeAction {
		private final TreeNode mParentNode;
		private final TreeNode mNextNode;
		private final NodeType mNodeType;
		private final String mNodeName;
		private TreeNode mNewNode;

		public CreateQueryNodeAction(TreeNode document, IFile file,
				TreeNode parentNode, TreeNode nextNode, NodeType nodeType,
				String nodeName, TreeViewer viewer) {
			super(
					Messages
							.getString("CommonTreeEditorUndoRedoOperations.ADD_QUERY_NODE_UNDO_TITLE"), file, document, viewer);
			mParentNode = parentNode;
			mNextNode = nextNode;
			mNodeType = nodeType;
			mNodeName = nodeName;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mNewNode = createFolderNode(null, mNodeType, null, null, mParentNode,
					mNextNode);
			if (mNodeName != null) {
				mNewNode.setName(mNodeName);
			}
			if ((NodeType.query).equals(mNodeType)) {
				createFolderNode(null, NodeType.queryAnd, null, null, mNewNode, null);
			}
			refreshTreeNode(mParentNode);
			setTreeSelection(mNewNode);
			markDirty();
			return new CreationStatus(mNewNode,
					"de.dorrevia.mtext.workbench.searchtree", "OK"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			removeFolderNode(mNewNode);
			markDirty();
			refreshTreeNode(mParentNode);
			setTreeSelection(mParentNode);
			return Status.OK_STATUS;
		}
	}

	protected class CheckboxAction extends SetNodePropertyAction {
		private final Button mButton;

		public CheckboxAction(Button checkbox, String actionName,
				TreeNode document, TreeNode selected,
				NodeProperty property, Boolean value, TreeViewer viewer) {
			super(actionName, null, document, selected, property, value, viewer);
			mButton = checkbox;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mButton.setSelection((getNewValue() instanceof Boolean) ? ((Boolean) getNewValue())
					.booleanValue()
					: false);
			return super.redo(monitor, info);
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			mButton.setSelection((getOldValue() instanceof Boolean) ? ((Boolean) getOldValue())
					.booleanValue()
					: false);
			return super.undo(monitor, info);
		}
	}

	/**
	 * A super class for all common-tree-editor actions.
	 *
	 */
	public abstract class AbstractModelTreeAction extends AbstractOperation {
		private final IFile mFile;
		private final TreeNode mDocument;
		private final TreeViewer mViewer;

		public AbstractModelTreeAction(String label, IFile file,
				TreeNode document, TreeViewer treeViewer) {
			super(label);
			mFile = file;
			mDocument = document;
			mViewer = treeViewer;
		}

		protected void markDirty() {
			if (mFile == null) {
				mEditor.markDirty();
			} else {
				mEditor.markDirty(mFile, mDocument);
			}
		}

		protected void refresh() {
			mViewer.refresh();
		}

		protected void refreshTreePaths(TreeNode parent) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.refreshTreePaths(mViewer, parent);
			}
		}

		protected void refreshTreeNode(TreeNode node) {
			if (mViewer != null) {
				mViewer.refresh(node);
			}
		}

		protected void setTreeSelection(TreeNode node) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.setTreeSelection(node, mViewer);
			}
		}

		protected void setTreeSelection(TreeNode[] node) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.setTreeSelection(node, mViewer);
			}
		}

		protected void getSubtreeExpandStates(TreeNode node, List<Boolean> states) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.getSubtreeExpandStates(node, states, mViewer);
			}
		}

		protected void setSubtreeExpandStates(TreeNode node, List<Boolean> states) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.setSubtreeExpandStates(node, states, mViewer);
			}
		}

		protected void copyExpandStates(TreeNode original, TreeNode target) {
			if (mViewer != null) {
				CommonTreeEditorUndoRedoOperations.this.copyExpandStates(mViewer, original, target);
			}
		}

		protected TreeNode getDocument() {
			return mDocument;
		}
	}
}
