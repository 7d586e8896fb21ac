package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.editor.CommonTreeEditorUndoRedoOperations;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;
import de.dorrevia.mtext.workbench.searchtree.model.property.ResourceBundleStringInputDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.internal.runtime.LocalizationUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Class implements undo/redo actions for all modifications of the model tree
 * editor
 */
public class ModelTreeEditorUndoRedoOperations extends
		CommonTreeEditorUndoRedoOperations
{
	/**
	 * Shared error status returned by the actions here when they fail.
	 */
	private static final Status ERROR_STATUS = new Status(IStatus.ERROR,
			"org.eclipse.core.runtime", IStatus.ERROR, LocalizationUtils //$NON-NLS-1$
					.safeLocalize("error"), null); //$NON-NLS-1$

	private ModelTreeEditor mEditor;

	private ComboAction mComboAction;

	private IModelTreePageActions mPageActions;
	private ModelTreeFolderValidator mValidator;
	private final ModelTreeNodePropertyTranslationKeyProvider mNameTranslationKeyProvider;
	
	/**
	 * Constructor
	 * @param editor  editor that this operations belong to
	 * @param actions  actions of tree page
	 */
	public ModelTreeEditorUndoRedoOperations(ModelTreeEditor editor,
			IModelTreePageActions actions)
	{
		super(editor);
		mEditor = editor;
		mPageActions = actions;
		mNameTranslationKeyProvider = new ModelTreeNodePropertyTranslationKeyProvider(mEditor, null, NodeProperty.name);
		mValidator = new ModelTreeFolderValidator();
	}

	/**
	 * tests if a string array contains a given element (ignore case)
	 * 
	 * @param array
	 *            array
	 * @param element
	 *            element
	 * @return true if named element was found
	 */
	private boolean arrayContainsElementIgnoreCase(TreeNode[] array,
			String element)
	{
		for (TreeNode node : array)
		{
			// element must not be null. A node with a null name simply does not match.
			if (element.equalsIgnoreCase(node.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * tests if an array contains a given element
	 * 
	 * @param array
	 *            array
	 * @param element
	 *            element
	 * @return true if named element was found
	 */
	private boolean arrayContainsElement(Object[] array, Object element)
	{
		for (Object item : array)
		{
			// element must not be null. Matching follows the equals of the given element.
			if (element.equals(item))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the sort order of a folder node
	 * 
	 * @param node
	 *            folder node
	 * @param sortOrder
	 *            sort order
	 */
	private void setSortOrder(TreeNode node, ModelTreeEditor.SortOrder sortOrder)
	{
		// Nodes that are not ModelTreeNode, including null, are ignored.
		if (node instanceof ModelTreeNode)
		{
			((ModelTreeNode) node).setSortOrder(sortOrder);
		}
	}

	/**
	 * sorts the model nodes of a parent
	 * 
	 * @param parent
	 *            parent node of model nodes
	 */
	private void sortNodes(TreeNode parent)
	{
		// Only model children are sorted. appendChild is applied to nodes already under parent,
		// moving each to the end: children F1 m_b F2 m_a become F1 F2 m_a m_b.
		List<TreeNode> nodes = new ArrayList<TreeNode>();

		// move models into extra list and mix folder nodes and models
		List<TreeNode> children = parent.getChildren();
		for (TreeNode node : children)
		{
			if (NodeType.model == node.getType())
			{
				nodes.add(node);
			}
		}

		// compare and sort nodes
		Comparator comparator = new ModelTreeNodesComparator();
		// Collections.sort is stable, so entries the comparator treats as equal keep their current
		// order.
		Collections.sort(nodes, comparator);

		// reappend nodes
		for (TreeNode node : nodes)
		{
			parent.appendChild(node);
		}
	}

	/**
	 * Get a new unique filename according to the convention used by the model
	 * tree editor
	 * 
	 * @return filename
	 */
	public String getNewFileName()
	{
		return ModelTreeEditor.getNewName();
	}

	/**
	 * Copies all referenced model list files in a folder node to new ids and
	 * creates a list file with the corresponding content for the new id
	 * 
	 * @param node
	 *            folder node to copy models for
	 */
	private void copyModelLists(TreeNode node)
	{
		// For a node with an id, its model list document is deep-copied and handed to the editor
		// under a freshly named file.
		String id = node.getId();
		if (null != id)
		{
			IFile file = getFileFromId(id);
			TreeNode documentCopy = mEditor.getModelListFromFile(file)
					.deepCopy();
			String newId = getNewFileName();
			IFile newFile = getFileFromId(newId);
			mEditor.markDirty(newFile, documentCopy);
		}
		// Recurses into the folder children whether or not this node has an id.
		TreeNode[] children = getFolderChildren(node);
		for (int i = 0; i < children.length; i++)
		{
			copyModelLists(children[i]);
		}
	}

	/**
	 * creates a new reference node
	 * 
	 * @param id
	 *            id of new reference node
	 * @param targetFilename
	 *            path+filename of referenced file
	 * @param parent
	 *            parent node
	 * @param next
	 *            next node used for insert
	 * @return newly created ref node
	 * @throws CycleDetectedException 
	 */
	private TreeNode createRefNode(String id, String targetFilename,
			TreeNode parent, TreeNode next) throws CycleDetectedException 
	{
		TreeNode newNode = mEditor.getReferencedModelTree(id, targetFilename);
		// A null next node appends at the end.
		if (next == null)
		{
			parent.appendChild(newNode);
		}
		else
		{
			parent.insertChild(newNode, next);
		}
		return newNode;
	}

	/**
	 * Operation for adding a model list reference to the tree
	 * 
	 * @param path
	 *            resource path of the referenced model list
	 * @param selectedNode
	 *            node to be used as parent
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doAddRefAction(String path, TreeNode selectedNode,
			TreeViewer viewer)
	{
		return doAction(new AddRefAction(path, selectedNode, viewer));
	}

	/**
	 * Operation for adding a folder node
	 * 
	 * @param treeParent
	 *            tree parent
	 * @param treeViewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doCreateFolderNodeAction(TreeNode treeParent,
			TreeViewer treeViewer)
	{
		return doAction(new CreateFolderNodeAction(treeParent, treeViewer));
	}

	/**
	 * Operation for copying a folder node
	 * 
	 * @param node
	 *            tree parent
	 * @param targetNode
	 *            target node,e.g. other folder node
	 * @param insertMode
	 *            insert mode, e.g. insert in folder
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doCopyFolderNodeAction(ModelTreeNode node,
			ModelTreeNode targetNode, int insertMode, TreeViewer viewer)
	{
		return doAction(new CopyFolderNodeAction(node, getInsertData(node,
				targetNode, insertMode), viewer));
	}

	/**
	 * Operation for sorting the models of a model list node
	 * 
	 * @param selectedNode
	 *            selected node
	 * @param document
	 *            document node
	 * @param file
	 *            file
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doSortModelsAction(TreeNode selectedNode, TreeNode document,
			IFile file, TreeViewer viewer)
	{
		return doAction(new SortModelsAction(selectedNode, document, file,
				viewer));
	}

	/**
	 * Operation for removing a model node
	 * 
	 * @param node
	 *            selected node
	 * @param document
	 *            document
	 * @param file
	 *            file
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doRemoveModelAction(TreeNode node, TreeNode document,
			IFile file, TreeViewer viewer)
	{
		return doAction(new RemoveModelAction(node, document, file, viewer));
	}

	/**
	 * operation for switching the list node type of a document
	 *
	 * @param doc
	 *            document node
	 * @param file
	 *            document file
	 * @param type the new list type to set
	 * @return status with result of execution
	 */
	public IStatus switchListNodeType(TreeNode doc, IFile file, NodeType type)
	{
		ComboAction compound = createSwitchListNodeType(doc, file, type);
		return doAction(compound);
	}

	public ComboAction createSwitchListNodeType(TreeNode doc, IFile file, NodeType type)
	{
		ComboAction compound = new ComboAction(
				Messages.getString("ModelTreeEditorUndoRedoOperations.CHANGE_LIST_TYPE_UNDO_TITLE")); //$NON-NLS-1$

		// remove models in reversed order
		for (int i = doc.getChildCount() - 1; i >= 0; i--)
		{
			compound.add(new RemoveModelAction(doc.getChild(i), doc, file, null));
		}

		// add new list node of the given type
		compound.add(new CreateQueryNodeAction(doc, file, doc, null, type, null, null));

		return compound;
	}

	/**
	 * Add an action for switching the node type (or list node type) to the
	 * compound action of a page
	 *
	 * @param doc
	 *            document node
	 * @param file
	 *            document file
	 * @param newNodeType
	 *            node type for new list node
	 * @param name
	 *            translated name of operation
	 */
	public void addSwitchListNodeType(TreeNode doc, IFile file,
			NodeType newNodeType, String name)
	{
		ComboAction compound = createSwitchListNodeType(doc, file, newNodeType);
		addComboAction(compound, name);
	}

	/**
	 * operation for moving a model node up or down
	 *
	 * @param selNode
	 *            selected node
	 * @param dir
	 *            direction
	 * @param doc
	 *            document node
	 * @param file
	 *            document file
	 * @param sortButton
	 *            sort button list
	 * @param treeNode
	 *            folder node
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doMoveModelAction(TreeNode selNode, int dir, TreeNode doc,
			IFile file, ToolItem sortButton, TreeNode treeNode,
			TreeViewer viewer)
	{
		return doAction(new MoveModelAction(selNode, null, dir, doc, file,
				sortButton, treeNode, viewer));
	}

	/**
	 * operation for moving a list of selected model nodes
	 *
	 * @param selNodes
	 *            array of model nodes
	 * @param targetNode
	 *            target model node
	 * @param insertMode
	 *            insert mode
	 * @param doc
	 *            file node
	 * @param file
	 *            file
	 * @param sortButton
	 *            sort button list
	 * @param treeNode
	 *            folder node
	 * @param viewer
	 *            tree viewer
	 * @return status with result of execution
	 */
	public IStatus doMoveModelsAction(TreeNode[] selNodes,
			TreeNode targetNode, int insertMode, TreeNode doc, IFile file,
			ToolItem sortButton, TreeNode treeNode, TreeViewer viewer)
	{
		// calculate target node
		TreeNode nextNode = null;
		// Mode 2 inserts before the target. Every other mode inserts after it, that is, before the
		// target's next node of the same kind.
		switch (insertMode)
		{
			case 2:
				// insert before the target node
				nextNode = targetNode;
				break;

			default:
				nextNode = getNextSameNode(targetNode);
				break;
		}
		// Selected nodes are moved themselves, so they cannot serve as the anchor. Example: with
		// children A B C D, B and C selected and a drop after A, the next node B and then C are
		// skipped, and the nodes go before D. A null result means append at the end.
		while (nextNode != null)
		{
			// move targetnode further back until finding first node
			// not in nodes array
			if (arrayContainsElement(selNodes, nextNode))
				nextNode = getNextSameNode(nextNode);
			else
				break;
		}

		return doAction(new MoveModelsAction(selNodes, nextNode, doc, file,
				sortButton, treeNode, viewer));
	}

	/**
	 * add action for adding models to doc node
	 *
	 * @param names
	 *            array of node names
	 * @param selectedModel
	 *            selected model node
	 * @param insertMode
	 *            insert mode
	 * @param document
	 *            document node
	 * @param file
	 *            file
	 * @param sortButton
	 *            sort button
	 * @param selectedFolder
	 *            selected folder node
	 * @param viewer
	 *            tree viewer
	 *
	 * @param verifyManulListNode bool if we have to check if a manualListNode already exists in doc
	 * @param name
	 *            translated name of operation
	 */
	public void addAddModelsAction(String[] names, TreeNode selectedModel,
			int insertMode, TreeNode document, IFile file, ToolItem sortButton,
			TreeNode selectedFolder, TreeViewer viewer, boolean verifyManulListNode, String name)
	{
		// An empty name list queues nothing.
		if (names.length > 0)
		{
			IUndoableOperation operation = new AddModelsAction(names,
					selectedModel, insertMode, document, file, sortButton,
					selectedFolder, viewer, verifyManulListNode);
			addComboAction(operation, name);
		}
	}

	/**
	 * Add an action for removing a model from doc to the compound action of a
	 * page
	 *
	 * @param node
	 *            model none to be removed
	 * @param document
	 *            doc node
	 * @param file
	 *            file
	 * @param viewer
	 *            tree viewer
	 * @param name
	 *            translated name of operation
	 */
	public void addRemoveModelAction(TreeNode node, TreeNode document,
			IFile file, TreeViewer viewer, String name)
	{
		IUndoableOperation operation = new RemoveModelAction(node, document,
				file, viewer);
		addComboAction(operation, name);
	}

	/**
	 * add operation for moving a selected model node up or down
	 *
	 * @param selNode
	 *            selected node
	 * @param dir
	 *            direction
	 * @param document
	 *            document node
	 * @param file
	 *            file
	 * @param sortButton
	 *            sort button
	 * @param treeNode
	 *            tree parent node
	 * @param viewer
	 *            tree viewer
	 * @param name
	 *            translated name of operation
	 */
	public void addMoveModelAction(TreeNode selNode, int dir,
			TreeNode document, IFile file, ToolItem sortButton,
			TreeNode treeNode, TreeViewer viewer, String name)
	{
		IUndoableOperation operation = new MoveModelAction(selNode, null, dir,
				document, file, sortButton, treeNode, viewer);
		addComboAction(operation, name);
	}

	/**
	 * Add an action to the page operation list
	 *
	 * @param operation
	 *            operation to be added
	 * @param name
	 *            translated name of operation
	 */
	private void addComboAction(IUndoableOperation operation, String name)
	{
		// The first name passed becomes the label of the whole compound. Names given with later
		// additions are ignored.
		if (mComboAction == null)
		{
			mComboAction = new ComboAction(name);
		}
		mComboAction.add(operation);
	}

	/**
	 * execute an compound action
	 *
	 * @return status
	 */
	public IStatus execute()
	{
		// With nothing queued, the result is CANCEL_STATUS. The pending combo is cleared after
		// running, whatever its status, so the next add starts a new compound.
		IStatus result = Status.CANCEL_STATUS;
		if (mComboAction != null)
		{
			result = doAction(mComboAction);
			mComboAction = null;
		}
		return result;
	}

	/**
	 * Returns the name of an action for a specific property
	 *
	 * @param property
	 *            property where the action is applied
	 * @return string name
	 */
	@Override
	protected String getPropertyActionName(NodeProperty property)
	{
		// Any property other than description and empty gets the rename label.
		switch (property)
		{
			case description:
				return Messages
						.getString("ModelTreeEditorUndoRedoOperations.CHANGE_FOLDER_DESCRIPTION"); //$NON-NLS-1$
			case empty:
				return Messages
						.getString("ModelTreeEditorUndoRedoOperations.TOGGLE_FOLDER_EMPTY"); //$NON-NLS-1$
			default:
				return Messages
						.getString("ModelTreeEditorUndoRedoOperations.RENAME_FOLDER"); //$NON-NLS-1$
		}
	}

	/**
	 * Operation of enforcing empty model folders
	 *
	 * @param toggleButton
	 *            toggle button
	 * @param document
	 *            document node
	 * @param treeNode
	 *            tree node
	 * @param newState
	 *            new button state
	 * @param viewer
	 *            tree viewer
	 * @return status of execution
	 */
	public IStatus doForceEmptyNodeAction(Button toggleButton,
			TreeNode document, TreeNode treeNode, Boolean newState,
			TreeViewer viewer)
	{
		NodeProperty property = NodeProperty.empty;
		String actionName = getPropertyActionName(property);
		return doAction(new CheckboxAction(toggleButton, actionName, document,
				treeNode, property, newState, viewer));
	}

	/**
	 * Action for sorting models in a model list
	 */
	private class SortModelsAction extends AbstractModelTreeAction
	{
		// specific doc node
		private TreeNode mParent;
		private TreeNode[] mOld;
		private TreeNode mFolderNode;

		/**
		 * Constructor
		 *
		 * @param selectedNode
		 *            selected node
		 * @param doc
		 *            document root node
		 * @param file
		 *            file
		 * @param viewer
		 *            tree viewer
		 */
		public SortModelsAction(TreeNode selectedNode, TreeNode doc,
				IFile file, TreeViewer viewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.SORT_MODELS"), //$NON-NLS-1$
					file, doc, viewer);
			mFolderNode = selectedNode;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// The model children are snapshotted before sorting. Undo reappends them in this order
			// to restore the previous arrangement.
			mParent = getFirstNamedChild(getDocument(),
					new NodeType[]
					{ NodeType.modelList });
			mOld = getChildrenByType(mParent,
					new NodeType[]
					{ NodeType.model });
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Sorting switches the folder to alphabetical order and withdraws the sort option.
			// Undo restores custom order and offers the option again.
			sortNodes(mParent);
			setSortOrder(mFolderNode, ModelTreeEditor.SortOrder.alpha);
			mEditor.markDirty();
			markDirty();
			refreshTreeNode(mParent);
			mPageActions.setSortingAvailable(false);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Reappending in snapshot order moves each model to the end again, so the models
			// regain their previous relative order after any non-model children.
			for (int i = 0; i < mOld.length; i++)
			{
				mParent.appendChild(mOld[i]);
			}
			setSortOrder(mFolderNode, ModelTreeEditor.SortOrder.custom);
			mEditor.markDirty();
			markDirty();
			refreshTreeNode(mParent);
			mPageActions.setSortingAvailable(true);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Remove action for a model node
	 */
	private class RemoveModelAction extends AbstractModelTreeAction
	{
		// node to be removed
		TreeNode mNode;

		// parent node
		TreeNode mParent;

		// next node
		TreeNode mNextNode;

		TreeNode mNextSelection;

		/**
		 * Constructor
		 *
		 * @param selNode
		 *            selected node
		 * @param doc
		 *            document root node
		 * @param listFile
		 *            file
		 * @param viewer
		 *            tree viewer
		 */
		public RemoveModelAction(TreeNode selNode, TreeNode doc,
				IFile listFile, TreeViewer viewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.REMOVE_MODEL"), //$NON-NLS-1$
					listFile, doc, viewer);
			mNode = selNode;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// The parent, the next node and the node to select afterwards are recorded once,
			// before removal, and reused by every redo and undo. The selection falls to the
			// previous node when the removed node was last.
			mParent = mNode.getParentNode();
			mNextNode = getNextSameNode(mNode);
			// select next node or previous node
			if (mNextNode != null)
				mNextSelection = mNextNode;
			else
				mNextSelection = getPreviousSameNode(mNode);

			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Fails without further changes when the node is no longer a child of the recorded
			// parent.
			if (!mParent.removeChild(mNode))
			{
				return ERROR_STATUS;
			}

			refreshTreeNode(mParent);
			setTreeSelection(mNextSelection);
			markDirty();
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// Reinserts before the recorded next node, or at the end if the node was last.
			if (mNextNode != null)
			{
				mParent.insertChild(mNode, mNextNode);
			} else
			{
				mParent.appendChild(mNode);
			}
			refreshTreeNode(mParent);
			setTreeSelection(mNode);
			markDirty();
			return Status.OK_STATUS;
		}
	}

	/**
	 * move action for a list of properties of a manual list
	 */
	private class MoveModelsAction extends AbstractModelTreeAction
	{
		// modified nodes
		private TreeNode[] mNodes;

		// targetnode
		private TreeNode mTarget;

		// parent node of property (same for all properties)
		private TreeNode mParent;

		// undo target node
		private TreeNode[] mUndoTargets;

		// tree selection
		private TreeNode mTreeSelection;

		private ToolItem mSortButton;

		private boolean mButtonSelected;

		/**
		 * Constructor
		 *
		 * @param selNodes
		 *            selected nodes
		 * @param targetNode
		 *            target node
		 * @param doc
		 *            document root node
		 * @param listFile
		 *            file
		 * @param button
		 *            sort button (model sort on/off)
		 * @param treeNode
		 *            tree node
		 * @param viewer
		 *            tree viewer
		 */
		public MoveModelsAction(TreeNode[] selNodes, TreeNode targetNode,
				TreeNode doc, IFile listFile, ToolItem button,
				TreeNode treeNode, TreeViewer viewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.MOVE_MODEL"), //$NON-NLS-1$,
					listFile, doc, viewer);
			// execute reads the parent from the first node, so selNodes must be non-empty and all
			// nodes must share that parent.
			mNodes = selNodes;
			if (targetNode != null)
				mTarget = targetNode;
			mSortButton = button;
			mTreeSelection = treeNode;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// parent model node (e.g. doc node)
			mParent = mNodes[0].getParentNode();

			// move model nodes
			mUndoTargets = new TreeNode[mNodes.length];
			// Undo anchors are recorded before anything moves: for each node, the first following
			// node that is not in the selection. Example: moving B and C of A B C D to the end
			// gives D for both. Undo moves B before D, then C before D, giving A B C D again.
			for (int i = 0; i < mNodes.length; i++)
			{
				// nodes to move before target node
				TreeNode node = mNodes[i];
				TreeNode next = getNextSameNode(node);
				while (next != null)
				{
					// move targetnode further back until finding first node
					// not in nodes array
					if (arrayContainsElement(mNodes, next))
						next = getNextSameNode(next);
					else
						break;
				}
				mUndoTargets[i] = next;
			}
			// The button state is captured once, here. Redo and undo both use it, so the
			// sort-order switch is replayed the same way even if the button changes later.
			mButtonSelected = mSortButton.getSelection();
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// move nodes
			boolean moved = true;
			for (TreeNode node : mNodes)
			{
				moved = moveNode(node, mTarget, mParent);
			}
			if (moved)
			{
				// A manual move ends alphabetical order: the folder is set to custom order and
				// sorting is offered again. Undo reverses both.
				if (mButtonSelected)
				{
					setSortOrder(mTreeSelection,
							ModelTreeEditor.SortOrder.custom);
					mEditor.markDirty();
					mPageActions.setSortingAvailable(true);
				}

				refreshTreeNode(mParent);
				setTreeSelection(mNodes);
				markDirty();
				return Status.OK_STATUS;
			} else
			{
				return ERROR_STATUS;
			}
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// move nodes back
			boolean moved = true;
			for (int i = 0; i < mNodes.length; i++)
			{
				moved = moveNode(mNodes[i], mUndoTargets[i], mParent);
			}
			if (moved)
			{
				if (mButtonSelected)
				{
					setSortOrder(mTreeSelection,
							ModelTreeEditor.SortOrder.alpha);
					mEditor.markDirty();
					mPageActions.setSortingAvailable(false);
				}

				refreshTreeNode(mParent);
				setTreeSelection(mNodes);
				markDirty();
				return Status.OK_STATUS;
			} else
			{
				return ERROR_STATUS;
			}
		}
	}

	/**
	 * move action for a manual list
	 */
	private class MoveModelAction extends AbstractModelTreeAction
	{
		// move direction (UP, DOWN)
		private int mDirection;

		// modified nodes
		private TreeNode mNode;

		// targetnode
		private TreeNode mTarget;

		// parent node of node (same for both nodes)
		private TreeNode mParent;

		// undo target node
		private TreeNode mUndoTarget;

		// tree selection node
		private TreeNode mTreeSelection;

		private ToolItem mSortButton;

		private boolean mButtonSelected;

		/**
		 * Constructor
		 *
		 * @param selNode
		 *            selected node
		 * @param targetNode
		 *            target node
		 * @param dir
		 *            direction
		 * @param doc
		 *            document root node
		 * @param listFile
		 *            file
		 * @param button
		 *            sort button (model sort on/off)
		 * @param treeNode
		 *            tree node
		 * @param viewer
		 *            tree viewer
		 */
		public MoveModelAction(TreeNode selNode, TreeNode targetNode, int dir,
				TreeNode doc, IFile listFile, ToolItem button,
				TreeNode treeNode, TreeViewer viewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.MOVE_MODEL"), //$NON-NLS-1$,
					listFile, doc, viewer);
			mNode = selNode;
			mDirection = dir;
			if (targetNode != null)
				mTarget = targetNode;
			mSortButton = button;
			mTreeSelection = treeNode;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// A target is computed only for a non-negative direction with no explicit target. Once
			// set, mTarget is kept, so a later execute reuses the first target.
			if ((mDirection >= 0) && (mTarget == null))
			{
				// calculate target node for moving up and down
				InsertData data = getUpDownInsertData(mNode, mDirection);
				// There is no insert position for this direction, so the action fails before
				// changing anything.
				if (data == null)
				{
					return ERROR_STATUS;
				}
				mTarget = data.getNextNode();
			}

			// parent model node
			mParent = mNode.getParentNode();

			// calculate undo target node identification
			mUndoTarget = getNextSameNode(mNode);
			// The undo anchor above and this button state are both taken before redo moves
			// anything. Undo later puts the node back before that anchor.
			mButtonSelected = mSortButton.getSelection();
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// move node
			if (moveNode(mNode, mTarget, mParent))
			{
				if (mButtonSelected)
				{
					setSortOrder(mTreeSelection,
							ModelTreeEditor.SortOrder.custom);
					mEditor.markDirty();
					mPageActions.setSortingAvailable(true);
				}

				refreshTreeNode(mParent);
				setTreeSelection(mNode);
				markDirty();
				return Status.OK_STATUS;
			} else
			{
				return ERROR_STATUS;
			}
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// move node back
			if (moveNode(mNode, mUndoTarget, mParent))
			{
				if (mButtonSelected)
				{
					setSortOrder(mTreeSelection,
							ModelTreeEditor.SortOrder.alpha);
					mEditor.markDirty();
					mPageActions.setSortingAvailable(false);
				}

				refreshTreeNode(mParent);
				setTreeSelection(mNode);
				markDirty();
				return Status.OK_STATUS;
			} else
			{
				return ERROR_STATUS;
			}
		}
	}

	/**
	 * compare class used for sorting model nodes
	 */
	private class ModelTreeNodesComparator implements Comparator
	{
		public int compare(Object object1, Object object2)
		{
			TreeNode node0 = (TreeNode) object1;
			TreeNode node1 = (TreeNode) object2;
			NodeType node0type = node0.getType();
			NodeType node1type = node1.getType();
			// Only two nodes of the same type, both model or both folder, are ordered, by name
			// ignoring case. Any other pair compares as equal. Example: "beta" against "Alpha"
			// gives a positive result.
			if (node0type == node1type &&
					(node0type == NodeType.model || node0type == NodeType.folder))
			{
				String s1 = node0.getName();
				String s2 = node1.getName();
				return s1.compareToIgnoreCase(s2);
			}
			return 0;
		}
	}

	/**
	 * a translation provider to create a new folder node with
	 * ResourceBundle entries
	 */
	public class FolderNameTranslationKeyProvider implements
			IResourceBundleStringEditorHelper
	{
		/** the default language name */
		String mDefaultName;

		/**
		 * constructor
		 *
		 * @param defaultName
		 *            the default name for the folder
		 */
		public FolderNameTranslationKeyProvider(String defaultName)
		{
			mDefaultName = defaultName;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getFreeTranslationResourceKey()
		 */
		public String getFreeTranslationResourceKey()
		{
			return mEditor.getFreeTranslationResourceKey();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#setDefaultLanguageValue(java.lang.String)
		 */
		public void setDefaultLanguageValue(String value)
		{
			this.mDefaultName = value;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getDefaultLanguageValue()
		 */
		public String getDefaultLanguageValue()
		{
			final String value = this.mDefaultName;
			// Never returns null; an unset name comes back as an empty string.
			if (null == value)
			{
				return ""; //$NON-NLS-1$
			}
			return value;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getCurrentLocale()
		 */
		public Locale getCurrentLocale()
		{
			return null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper#getAvailableTranslations(de.dorrevia.mtext.resource.DocumentName)
		 */
		public List<Locale> getAvailableTranslations(DocumentName documentName)
				throws CoreException
		{
			return CommonPlugin.getInstance().getAllTranslations(
					mEditor.getDocumentName());
		}
	}

	/**
	 * Action for creating a folder node
	 */
	private class CreateFolderNodeAction extends AbstractModelTreeAction
	{
		// parent node
		private final TreeNode mParentNode;

		// created folder node
		private TreeNode mCreatedNode;

		// name of new node
		private String mFolderName;

		// id of new file
		private String mFileID;

		// sort order for new node
		private ModelTreeEditor.SortOrder mSortOrder;

		// file
		private IFile mFile;

		// model list document of new file
		private TreeNode mDocument;

		// next node
		private TreeNode mNextNode;

		/**
		 * Constructor
		 *
		 * @param parent
		 *            parent of new folder node
		 * @param treeViewer
		 *            tree viewer
		 */
		public CreateFolderNodeAction(TreeNode parent, TreeViewer treeViewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.CREATE_FOLDER"), null, null, treeViewer); //$NON-NLS-1$
			mFolderName = ""; //$NON-NLS-1$
			mParentNode = parent;
			mNextNode = null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// ask for new folder name
			FolderNameTranslationKeyProvider translationProvider = new FolderNameTranslationKeyProvider(mFolderName);

			// The validator is shared across dialogs and is reset with this parent before each
			// one.
			mValidator.setInfo(mNameTranslationKeyProvider, mEditor.getDocumentName(), mNameTranslationKeyProvider.getTreeNode(), mParentNode);
			ResourceBundleStringInputDialog inputDialog = new ResourceBundleStringInputDialog(
					null,
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.ADD_FOLDER"), //$NON-NLS-1$
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.ENTER_FOLDER_NAME"), //$NON-NLS-1$,
					mEditor.getDocumentName(), translationProvider, mValidator);

			// The dialog is shown only in execute. Redo reuses the name, file id and empty
			// document chosen here, so redo does not ask again. Cancel returns CANCEL_STATUS
			// without changing the tree.
			if (inputDialog.open() == Window.OK)
			{
				String result = inputDialog.getValue();
				// A null result becomes an empty folder name.
				if (result == null)
				{
					mFolderName = ""; //$NON-NLS-1$
				}
				else
				{
					mFolderName = result;
				}
				
				// create tree node
				mFileID = getNewFileName();
				mSortOrder = ModelTreeEditor.SortOrder.custom;

				mFile = getFileFromId(mFileID);
				mDocument = ModelTreeLoader.createEmptyModelListDocument();
				return redo(monitor, info);
			} else
			{
				return Status.CANCEL_STATUS;
			}
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			mCreatedNode = createFolderNode(mFileID, NodeType.folder,
					mFolderName, mSortOrder, mParentNode, mNextNode);
			refreshTreeNode(mParentNode);
			mEditor.markDirty(mFile, mDocument);
			mEditor.markDirty();
			setTreeSelection(mCreatedNode);

			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			removeFolderNode(mCreatedNode);
			refreshTreeNode(mParentNode);
			mEditor.markDirty(mFile, null);
			mEditor.markDirty();
			setTreeSelection(mParentNode);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Action for coping a model list node
	 */
	private class CopyFolderNodeAction extends AbstractModelTreeAction
	{
		// parent node to copy models
		private TreeNode mParentNode;

		// node to be copied
		private ModelTreeNode mCopyNode;

		// next node
		private TreeNode mNextNode;

		// cloned tree
		private TreeNode mClonedTree;

		/**
		 * Constructor
		 *
		 * @param node
		 *            node to copy
		 * @param insertData
		 *            data for inserting node
		 * @param treeViewer
		 *            tree viewer
		 */
		public CopyFolderNodeAction(ModelTreeNode node,
				InsertData insertData, TreeViewer treeViewer)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.COPY_FOLDER"), null, null, treeViewer); //$NON-NLS-1$
			mParentNode = insertData.getParentNode();
			mNextNode = insertData.getNextNode();
			mCopyNode = node;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// copy tree
			mClonedTree = mCopyNode.deepCopy();

			// copy all models lists in tree to new ids
			copyModelLists(mClonedTree);

			// insert copied node at specific position
			if (mNextNode != null)
			{
				mParentNode.insertChild(mClonedTree, mNextNode);
			} else
			{
				mParentNode.appendChild(mClonedTree);
			}

			mEditor.markDirty();
			setTreeSelection(mClonedTree);
			// Expand states are copied only after the clone is in the tree and selected.
			copyExpandStates(mCopyNode, mClonedTree);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// remove cloned tree and all references
			TreeNode parent = mClonedTree.getParentNode();
			cutTreeFromNode(mClonedTree, null);
			parent.removeChild(mClonedTree);

			// refresh tree
			mEditor.markDirty();
			refreshTreeNode(parent);
			setTreeSelection(parent);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Operation consisting out of several operations
	 */
	public class ComboAction extends AbstractOperation implements
			ICompositeOperation
	{
		// list of operations
		private List<IUndoableOperation> mOperations = new ArrayList<IUndoableOperation>();

		/**
		 * Constructor
		 *
		 * @param name
		 *            label of compound operation
		 */
		public ComboAction(String name)
		{
			super(name);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			return redo(monitor, info);
		}

		/**
		 * Runs each child through execute, not redo, so a redo of the whole combo recomputes each
		 * child's state. Children that do not return an OK status are dropped for good, so undo
		 * and later redo touch only the children that took effect.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// execute all operations
			boolean allCancel = true;

			List<IUndoableOperation> successfulList = new ArrayList<IUndoableOperation>(
					mOperations.size());
			for (int i = 0; i < mOperations.size(); i++)
			{
				IUndoableOperation operation = mOperations.get(i);
				IStatus currentStatus = operation.execute(monitor, info);
				if ((currentStatus != null) && currentStatus.isOK())
				{
					successfulList.add(operation);
					allCancel = false;
				}
				else if ((currentStatus == null)
						|| (currentStatus.getSeverity() != IStatus.CANCEL))
				{
					allCancel = false;
				}
			}
			// From here on the combo holds only the successful children. With none, the result is
			// CANCEL_STATUS if every child cancelled, which also covers a combo with no children
			// at all, and ERROR_STATUS otherwise.
			mOperations = successfulList;
			if (mOperations.size() > 0)
			{
				return Status.OK_STATUS;
			} else
			{
				if (allCancel)
				{
					return Status.CANCEL_STATUS;
				} else
				{
					return ERROR_STATUS;
				}
			}
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// undo all operations in reversed order
			for (int i = mOperations.size() - 1; i >= 0; i--)
			{
				IUndoableOperation operation = mOperations.get(i);
				IStatus currentStatus = operation.undo(monitor, info);
				if (currentStatus != Status.OK_STATUS)
				{
					// redo all previously undone actions
					for (int j = i + 1; j < mOperations.size(); j++)
					{
						operation = mOperations.get(j);
						operation.redo(monitor, info);
					}
					return ERROR_STATUS;
				}
			}
			return Status.OK_STATUS;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.ICompositeOperation#add(org.eclipse.core.commands.operations.IUndoableOperation)
		 */
		public void add(IUndoableOperation operation)
		{
			mOperations.add(operation);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.ICompositeOperation#remove(org.eclipse.core.commands.operations.IUndoableOperation)
		 */
		public void remove(IUndoableOperation operation)
		{
			mOperations.remove(operation);
		}

		/**
		 * determine if this operation can still be executed: true if this
		 * operation has not expired and if all child operations can still be
		 * executed.
		 *
		 * @return true if this operation can still be executed.
		 */
		public boolean canExecute()
		{
			Iterator iterator = mOperations.iterator();
			while (iterator.hasNext())
			{
				IUndoableOperation op = (IUndoableOperation) iterator.next();
				if (!op.canExecute())
				{
					return false;
				}
			}
			return super.canExecute();
		}

		/**
		 * replace the composite action with a single action against this model
		 * element if there is only one action in the composite list
		 *
		 * @return the one simple action or this composite action
		 */
		public IUndoableOperation unwind()
		{
			// A combo holding exactly one child can be replaced by that child.
			if (mOperations.size() == 1)
			{
				return mOperations.get(0);
			}
			return this;
		}
	}

	/**
	 * Action for adding a model list reference
	 */
	private class AddRefAction extends AbstractModelTreeAction
	{
		// parent node
		private TreeNode mParentNode;

		// id of new node
		private String mId;

		// absolute path of referenced file
		private String mRefPath;

		// adopted node
		private TreeNode mNewNode;

		// next node
		private TreeNode mNextNode;

		/**
		 * Constructor
		 *
		 * @param refFullPath
		 *            file path of referenced file
		 * @param selectedNode
		 *            selected node, used as parent for referenced file
		 * @param viewer
		 *            tree viewer
		 */
		public AddRefAction(String refFullPath, TreeNode selectedNode,
				TreeViewer viewer)
		{
			// The new id is generated once, in this constructor, so every redo recreates the
			// reference under the same id.
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.ADD_REF"), null, null, viewer); //$NON-NLS-1$
			mParentNode = selectedNode;

			// create new id
			mId = getNewFileName();
			mRefPath = refFullPath;
			mNextNode = null;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			try
			{
				mNewNode = createRefNode(mId, mRefPath, mParentNode, mNextNode);
			}
			catch (CycleDetectedException e)
			{
				// A cyclic reference is reported and the action ends as cancelled. ComboAction
				// treats a non-OK child as not having taken effect.
				mEditor.displayCycleError();
				return new Status(IStatus.CANCEL, "de.dorrevia.mtext.workbench.searchtree", Messages.getString("ModelTreeEditorUndoRedoOperations.ERROR_CYCLIC_REF")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			refreshTreeNode(mParentNode);
			mEditor.markDirty();
			setTreeSelection(mNewNode);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// undo add ref node
			removeFolderNode(mNewNode);
			refreshTreeNode(mParentNode);
			mEditor.markDirty();
			setTreeSelection(mParentNode);
			return Status.OK_STATUS;
		}
	}

	/**
	 * Add action for manual model list
	 */
	private class AddModelsAction extends AbstractModelTreeAction
	{
		// new model nodes to be added
		private TreeNode[] mNewModels;

		// model names to be added
		private String[] mModelNames;

		// selected model node (used for insert mixed)
		private TreeNode mSelected;

		// node to inserted before
		private TreeNode mNextModel;

		// parent list node (manual list node)
		private TreeNode mParent;

		// sort button of manual list node
		private ToolItem mSortButton;

		// stores boolean if button was selected at beginning
		private boolean mButtonSelected;

		// tree selection node
		private TreeNode mTreeSelection;

		// action to be done (e.g. insert before)
		private int mInsertMode;

		private final boolean mVerifyManualListNode;

		/**
		 * Constructor
		 *
		 * @param names
		 *            array of names to be added
		 * @param selectedModel
		 *            selected model node, used for insertmode
		 * @param insertPos
		 *            position for insert, e.g. insert before/after selected
		 *            node
		 * @param doc
		 *            document root node
		 * @param listFile
		 *            file
		 * @param sButton
		 *            sort button for tool bar in page for sort mode
		 * @param folderNode
		 *            (current) folder node
		 * @param viewer
		 *            tree viewer
		 * @param verifyManualListNode if manualListNode needs to be checked if it already exists in doc
		 */
		public AddModelsAction(String[] names, TreeNode selectedModel,
				int insertPos, TreeNode doc, IFile listFile, ToolItem sButton,
				TreeNode folderNode, TreeViewer viewer, boolean verifyManualListNode)
		{
			super(
					Messages
							.getString("ModelTreeEditorUndoRedoOperations.ADD_MODEL"), listFile, doc, viewer); //$NON-NLS-1$
			mInsertMode = insertPos;
			mSelected = selectedModel;
			mModelNames = names;
			mSortButton = sButton;
			mTreeSelection = folderNode;
			mVerifyManualListNode = verifyManualListNode;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#canExecute()
		 */
		public boolean canExecute()
		{
			// filter nodes with unqiue names
			TreeNode[] modelNodes = getModelNodes(getDocument());
			// Names are checked against the existing models, ignoring case. Names already present
			// are dropped and mModelNames is narrowed in place, so execute sees only the remaining
			// ones. If none remain, the action cannot execute.
			ArrayList<String> modelsToAdd = new ArrayList<String>();
			for (int i = 0; i < mModelNames.length; i++)
			{
				String name = mModelNames[i];
				if (!arrayContainsElementIgnoreCase(modelNodes, name))
				{
					modelsToAdd.add(name);
				}
			}

			if (modelsToAdd.size() == 0)
			{
				return false;
			} else
			{
				mModelNames = modelsToAdd.toArray(new String[modelsToAdd
						.size()]);
			}

			// check if manual list exists
			if (mVerifyManualListNode)
			{
				// This is checked only when requested. ComboAction.canExecute asks every child
				// before any runs, so with the flag off the list node need not exist yet. execute
				// still cancels if it is missing when it runs.
				mParent = getFirstNamedChild(getDocument(),
						new NodeType[]
						{ NodeType.modelList });
				if (mParent == null)
				{
					return false;
				}
			}
			return super.canExecute();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
		 *      org.eclipse.core.runtime.IAdaptable)
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// filter nodes with unqiue names
			TreeNode[] modelNodes = getModelNodes(getDocument());
			// Filtered again here against the document as it is when the action runs.
			ArrayList<String> modelsToAdd = new ArrayList<String>();
			for (int i = 0; i < mModelNames.length; i++)
			{
				String name = mModelNames[i];
				if (!arrayContainsElementIgnoreCase(modelNodes, name))
				{
					modelsToAdd.add(name);
				}
			}

			if (modelsToAdd.size() == 0)
			{
				return Status.CANCEL_STATUS;
			} else
			{
				mModelNames = modelsToAdd.toArray(new String[modelsToAdd
						.size()]);
			}

			// check if manual list exists
			mParent = getFirstNamedChild(getDocument(),
					new NodeType[]
					{ NodeType.modelList });
			if (mParent == null)
			{
				return Status.CANCEL_STATUS;
			}

			// create new model nodes
			mNewModels = new TreeNode[mModelNames.length];
			// Mode 2 inserts before the selected model and any other mode after it. No selection,
			// or no following node, means append.
			mNextModel = getNextNode(mSelected, mInsertMode);
			for (int i = 0; i < mModelNames.length; i++)
			{
				mNewModels[i] = new ModelTreeNode(NodeType.model, mModelNames[i], null, null);
			}
			return redo(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// append or insert nodes
			if (mNextModel != null)
			{
				// Each new node goes before the same anchor, so names x and y placed before N give
				// x y N, keeping the given order.
				for (TreeNode node : mNewModels)
				{
					mParent.insertChild(node, mNextModel);
				}
			} else
			{
				for (TreeNode node : mNewModels)
				{
					mParent.appendChild(node);
				}
			}

			// The button is read at redo time, unlike the move actions, which capture it at
			// execute.
			mButtonSelected = mSortButton.getSelection();
			if (mButtonSelected)
			{
				setSortOrder(mTreeSelection,
						ModelTreeEditor.SortOrder.custom);
				mEditor.markDirty();
				mPageActions.setSortingAvailable(true);
			}

			markDirty();
			refreshTreeNode(mParent);
			setTreeSelection(mNewModels);
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException
		{
			// remove nodes
			TreeNode previous = getPreviousSameNode(mNewModels[0]);
			boolean removed = true;
			for (int i = 0; i < mNewModels.length; i++)
			{
				removed = mParent.removeChild(mNewModels[i]);
				// A failed removal stops part way, leaving the earlier nodes removed.
				if (!removed)
					return ERROR_STATUS;
			}
			markDirty();
			refreshTreeNode(mParent);
			boolean sorted = mSortButton.getSelection();
			// Alphabetical order is restored only if the button was selected at redo and is not
			// selected now.
			if (mButtonSelected && !sorted)
			{
				setSortOrder(mTreeSelection,
						ModelTreeEditor.SortOrder.alpha);
				mEditor.markDirty();
				mPageActions.setSortingAvailable(false);
			} else
			{
				// only set selection to previous item if not all nodes
				// were sorted before
				setTreeSelection(previous);
			}
			return Status.OK_STATUS;
		}

		/**
		 * get/calculate node for position
		 *
		 * @param sel
		 *            selected node
		 * @param insMode
		 *            insert mode
		 * @return node or null
		 */
		private TreeNode getNextNode(TreeNode sel, int insMode)
		{
			if (sel == null)
				return null;
			TreeNode next = null;
			switch (insMode)
			{
				case 2:
					next = sel;
					break;

				default:
					next = getNextSameNode(sel);
					break;
			}
			return next;
		}
	}
}
