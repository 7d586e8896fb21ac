/*
 * Maps between the content designer's data tree widget and data node model objects, and supplies
 * helpers for data node definitions, icons and table creation. Expanded or selected tree items are
 * turned into DataTreePath records that hold node names and instance indexes, root first, and do
 * not hold widget references. After the tree is rebuilt, expandDataTree and selectInDataTree
 * resolve those records against the viewer's new DataNodeRootObject input by walking children by
 * name. Other helpers search the object tree by path or definition, merge definitions from data
 * node objects with those from the structure tree, and pick leaves and a shared multiple parent
 * for table creation.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeRootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.MultipleDataNodeParentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.ContentDesignerDataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeObjectDialogObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class DataTreeUtils {
	/**
	 * One step of a DataTreePath: the node name, which sibling instance it is, and whether it is a
	 * multiple parent, which makes getDataNodeObject also use the next step.
	 */
	public static class DataNodeInfo {
		private String mName;
		private int mInstanceIndex;
		private boolean mIsMultipleDataNodeParent;

		public DataNodeInfo(String name, int instanceIndex,
				boolean isMultipleDataNodeParent) {
			mName = name;
			mInstanceIndex = instanceIndex;
			mIsMultipleDataNodeParent = isMultipleDataNodeParent;
		}

		/**
		 * For a multiple parent named Item at index 2 this gives DataNodeInfo(Item*[2]); index 0
		 * is left out.
		 */
		public String toString() {
			return "DataNodeInfo(" + mName
					+ (mIsMultipleDataNodeParent ? "*" : "")
					+ (mInstanceIndex > 0 ? "[" + mInstanceIndex + "]" : "")
					+ ")";
		}
	}

	/**
	 * A tree location that can be stored across rebuilds of the tree. It records the part position
	 * and part index, but getDataNodeObject checks only that the position is not null.
	 */
	public static class DataTreePath {
		private TreePosition mPartPosition;
		private int mInstanceIndex;
		private List<DataNodeInfo> mDataNodePath = new ArrayList<DataNodeInfo>();

		public String toString() {
			return "DataTreePath(" + mDataNodePath + ", instanceIndex: "
					+ mInstanceIndex + ", " + mPartPosition + ")";
		}
	}

	public static List<DataTreePath> getExpandedTreePaths(TreeViewer dataTree) {
		List<DataTreePath> result = new ArrayList<DataTreePath>();
		List<TreeItem> expandedItems = DataTreeUtils.getExpandedItems(dataTree);
		// Each expanded item adds its own path, so parents and children that are both expanded
		// each get an entry.
		for (TreeItem item : expandedItems) {
			DataTreeUtils.addDataTreePath(result, item);
		}
		return result;
	}

	public static List<DataTreePath> getSelectedTreePaths(TreeViewer dataTree) {
		List<DataTreePath> result = new ArrayList<DataTreePath>();
		Tree tree = dataTree.getTree();
		// Items whose data is not an AbstractDataNodeObject, or whose path cannot be built, are
		// skipped by addDataTreePath, so the result can be shorter than the selection.
		List<TreeItem> selectedItems = Arrays.asList(tree.getSelection());
		for (TreeItem item : selectedItems) {
			DataTreeUtils.addDataTreePath(result, item);
		}
		return result;
	}

	protected static void addDataTreePath(List<DataTreePath> result,
			TreeItem item) {
		if (item.getData() instanceof AbstractDataNodeObject) {
			DataTreePath dataTreePath = getDataTreePath((AbstractDataNodeObject<?>) item
					.getData());
			if (dataTreePath != null) {
				result.add(dataTreePath);
			}
		}
	}

	private static List<TreeItem> getExpandedItems(TreeViewer dataTree) {
		List<TreeItem> result = new ArrayList<TreeItem>();
		for (TreeItem item : dataTree.getTree().getItems()) {
			// Uses only items the Tree widget has already created; a node the viewer has not built
			// yet cannot be reported.
			collectExpandedItems(result, item);
		}
		return result;
	}

	private static void collectExpandedItems(List<TreeItem> result,
			TreeItem parentItem) {
		if (parentItem.getExpanded()) {
			result.add(parentItem);
		}
		// Children of collapsed items are searched too, so an expanded item under a collapsed
		// parent is still recorded.
		for (TreeItem child : parentItem.getItems()) {
			collectExpandedItems(result, child);
		}
	}

	public static void expandDataTree(List<DataTreePath> expandedItems,
			TreeViewer dataTree) {
		// With no stored paths the tree opens only its first level; refresh then runs in both
		// cases.
		if (Utils.isEmpty(expandedItems))
			dataTree.expandToLevel(1);
		else
			setExpandedTreePaths(dataTree, expandedItems);
		dataTree.refresh();
	}

	private static void setExpandedTreePaths(TreeViewer dataTree,
			List<DataTreePath> expandedItems) {
		for (DataTreePath path : expandedItems) {
			expandByPath(path, dataTree);
		}
	}

	private static DataTreePath getDataTreePath(
			AbstractDataNodeObject<?> dataNodeObject) {
		// The casts need the object's instance to be a DataInstance and its node a DataNode; a
		// null for either gives no path.
		DataInstance instance = (DataInstance) dataNodeObject.getInstance();
		DataNode dataNode = (DataNode) dataNodeObject.getDataNode();
		if (dataNode == null || instance == null)
			return null;
		DataTreePath result = new DataTreePath();
		Integer partIndex = instance.getPartIndex();
		result.mInstanceIndex = partIndex == null ? 0 : partIndex.intValue();
		AbstractPart part = instance.getPart();
		// A root part instance may have no part of its own, so the document root's root part is
		// used in its place.
		if (part == null && (instance instanceof RootPartInstance)) {
			Root root = instance.getRoot();
			if (root != null)
				part = root.getRootPart();
		}
		if (part == null)
			return null;
		result.mPartPosition = new TreePosition((Element) part);
		AbstractDataNodeObject<?> nodeObject = dataNodeObject;
		// Walks up from the node and stops at the first ancestor without a data node, the root
		// object, so the root is never added. Inserting at index 0 gives root-first order.
		for (; nodeObject != null && nodeObject.getDataNode() != null; nodeObject = nodeObject
				.getParent()) {
			int index;
			// Only repeated instances store their position among the parent's children. Example:
			// the third child under a multiple parent gets index 2. If there is no parent, -1 is
			// stored as 0.
			if (nodeObject instanceof MultipleDataNodeObject) {
				AbstractDataNodeObject<?> parent = nodeObject.getParent();
				if (parent != null)
					index = parent.getChildren().indexOf(nodeObject);
				else
					index = -1;
			} else {
				index = 0;
			}
			DataNodeInfo dataNodeInfo = new DataNodeInfo(
					nodeObject.getName(),
					index >= 0 ? index : 0,
					nodeObject instanceof MultipleDataNodeParentObject);

			result.mDataNodePath.add(0, dataNodeInfo);
		}

		return result;
	}

	private static AbstractDataNodeObject<?> getDataNodeObject(
			AbstractDataNodeObject<?> root, DataTreePath path) {
		// Returns null when the path cannot be followed from its first step. When a later step is
		// missing, the nearest ancestor found so far is returned in its place.
		if (root == null || path == null || Utils.isEmpty(path.mDataNodePath))
			return null;
		if (path.mPartPosition == null)
			return null;
		AbstractDataNodeObject node = root;
		List<DataNodeInfo> dataNodePath = path.mDataNodePath;
		int size = dataNodePath.size();
		for (int i = 0; i < size; i++) {
			DataNodeInfo info = dataNodePath.get(i);
			String name = info.mName;
			List<AbstractDataNodeObject> childrenByName = node
					.getChildrenByName(name);
			// If only the last step is missing, the parent is returned, so an expand or select
			// action lands on the closest surviving ancestor.
			if (Utils.isEmpty(childrenByName)) {
				if (i == size - 1)
					return node;
				return null;
			}
			// Only the first child with the name is used, unless the multiple-parent branch below
			// picks an instance.
			AbstractDataNodeObject n = childrenByName.get(0);
			// A multiple parent uses two path steps: the next step gives the child name and the
			// instance index. Example: path Orders*, Order[1] picks the second Order under Orders,
			// and i++ skips the step just used.
			if (info.mIsMultipleDataNodeParent
					&& ((n instanceof MultipleDataNodeParentObject))
					&& i < size - 1) {
				DataNodeInfo infoMultiple = dataNodePath.get(i + 1);
				name = infoMultiple.mName;
				childrenByName = n.getChildrenByName(name);
				// If fewer instances exist now than when the path was saved, the multiple parent
				// itself is returned.
				if (infoMultiple.mInstanceIndex >= childrenByName.size()) {
					node = n;
					return node;
				}

				n = childrenByName.get(infoMultiple.mInstanceIndex);
				i++;
			}
			if (n == null)
				return null;
			node = n;
		}

		return node;
	}

	private static void expandByPath(DataTreePath path, TreeViewer dataTree) {
		Object input = dataTree.getInput();
		if (input instanceof DataNodeRootObject) {
			DataNodeRootObject root = (DataNodeRootObject) input;
			AbstractDataNodeObject<?> dataNodeObject = getDataNodeObject(root,
					path);
			if (dataNodeObject != null) {
				// Expands only the resolved node by one level; its ancestors are left to the
				// viewer to reveal.
				dataTree.expandToLevel(dataNodeObject, 1);
			}
		}
	}

	public static void selectInDataTree(List<DataTreePath> selectedTreePaths,
			TreeViewer dataTree) {
		List<AbstractDataNodeObject> selection = new ArrayList<AbstractDataNodeObject>();
		Object input = dataTree.getInput();
		if (input instanceof DataNodeRootObject) {
			DataNodeRootObject root = (DataNodeRootObject) input;
			// Paths that no longer resolve are dropped. Because getDataNodeObject falls back to
			// ancestors, a node's parent may be selected in its place.
			for (DataTreePath path : selectedTreePaths) {
				AbstractDataNodeObject<?> dataNodeObject = getDataNodeObject(
						root, path);
				if (dataNodeObject != null)
					selection.add(dataNodeObject);
			}
		}
		if (!selection.isEmpty()) {
			// The true flag makes the viewer reveal the new selection; an empty result keeps the
			// current selection.
			dataTree.setSelection(new StructuredSelection(selection), true);
		}
	}

	@SuppressWarnings("unused")
	private static void createAbsentDataNodes(AbstractDataNodeDef def,
			List<DataNodeParent> parentNodes) {
		for (DataNodeParent node : parentNodes)
			node.createAbsentChildren();
	}

	/**
	 * Fills result with the leaf dialog objects that form table columns and returns the multiple
	 * node the table would repeat over, or null. The first multiple node in the selection decides
	 * the answer at once. Otherwise every selected node needs a multiple ancestor, and all of them
	 * must share one nearest multiple ancestor.
	 */
	public static AbstractDataNodeDialogObject getDataNodeDialogObjectsForTableCreation(
			List<AbstractDataNodeDialogObject> selectedNodes,
			List<AbstractDataNodeDialogObject> result) {
		AbstractDataNodeDialogObject commonMultipleParent = null;
		Set<AbstractDataNodeDialogObject> parents = new HashSet<AbstractDataNodeDialogObject>();
		for (AbstractDataNodeDialogObject node : selectedNodes) {
			if (node.isMultiple()) {
				if (node instanceof DataNodeObjectDialogObject) {
					DataNodeObjectDialogObject dataNodeObjectDialogObject = (DataNodeObjectDialogObject) node;
					AbstractDataNodeObject dataNodeObject = dataNodeObjectDialogObject
							.getDataNodeObject();
					// A multiple parent object is replaced by its first child, the first instance,
					// so columns come from one instance; with no children there is no table.
					if (dataNodeObject instanceof MultipleDataNodeParentObject) {
						if (node.getChildren().isEmpty())
							return null;
						node = (AbstractDataNodeDialogObject) node
								.getChildren().get(0);
					}
				}
				commonMultipleParent = node;
				collectLeaves(result, node);
				return commonMultipleParent;
			}
			AbstractDataNodeDialogObject parent = findNearestMultipleParent(node);
			if (parent == null)
				return null;
			// Leaves are added before the shared-parent check, so result can hold entries even
			// when null is returned.
			collectLeaves(result, node);
			parents.add(parent);
		}
		if (parents.size() == 1) {
			commonMultipleParent = (AbstractDataNodeDialogObject) parents
					.iterator().next();
			return commonMultipleParent;
		}
		return null;
	}

	private static AbstractDataNodeDialogObject findNearestMultipleParent(
			AbstractDataNodeDialogObject node) {
		for (AbstractDataNodeDialogObject parent = node.getParent(); parent != null; parent = parent
				.getParent()) {
			if (parent.isMultiple())
				return parent;
		}
		return null;
	}

	private static void collectLeaves(List<AbstractDataNodeDialogObject> result,
			AbstractDataNodeDialogObject node) {
		// Descends into non-multiple children and into multiple data node objects. After the first
		// multiple data node object the loop stops, so only one instance of a repeated node adds
		// leaves.
		if (node.isLeaf()) {
			result.add(node);
		} else {
			for (AbstractDataNodeDialogObject child : node.getChildren()) {
				boolean multipleDataNodeObject = ContentDesignerDataNodeDialogObjectUtils
						.isMultipleDataNodeObject(child);
				if (multipleDataNodeObject || !child.isMultiple()) {
					collectLeaves(result, child);
					if (multipleDataNodeObject)
						break;
				}
			}
		}
	}

	public static boolean canCreateTableDialogObject(
			List<AbstractDataNodeDialogObject> selectedNodes) {
		List<AbstractDataNodeDialogObject> list = new ArrayList<AbstractDataNodeDialogObject>();
		// The decision uses only the collected leaves and ignores the returned parent, so a
		// selection with different multiple parents still counts when it gives leaves.
		getDataNodeDialogObjectsForTableCreation(selectedNodes, list);
		return !list.isEmpty();
	}

	/**
	 * Depth-first, parent before children, with a case-insensitive match of getPath against the
	 * expression; the first match wins.
	 */
	public static AbstractDataNodeObject findDataNodeObjectByExpression(
			AbstractDataNodeObject target, String expression) {
		if (target == null)
			return null;
		if (target.getPath().equalsIgnoreCase(expression))
			return target;
		for (Object object : target.getChildren()) {
			AbstractDataNodeObject child = (AbstractDataNodeObject) object;
			AbstractDataNodeObject childResult = findDataNodeObjectByExpression(
					child, expression);
			if (childResult != null)
				return childResult;
		}

		return null;
	}

	public static AbstractDataNodeObject getDataNodeObjectFromPath(
			TreeViewer dataTree, String nodePath) {
		// Starts from every top-level item that holds a data node object and returns the first
		// match found in tree order.
		TreeItem items[] = dataTree.getTree().getItems();
		TreeItem topItems[];
		int length = (topItems = items).length;
		for (int i = 0; i < length; i++) {
			TreeItem item = topItems[i];
			if (item.getData() instanceof AbstractDataNodeObject) {
				AbstractDataNodeObject result = getDataNodeObjectFromPath(
						(AbstractDataNodeObject) item.getData(), nodePath);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	private static AbstractDataNodeObject getDataNodeObjectFromPath(
			AbstractDataNodeObject parent, String nodePath) {
		// Unlike findDataNodeObjectByExpression, this match is exact and case-sensitive and uses
		// the data node's path instead of the object's path.
		String path = parent.getDataNode().getPath(false, true);
		if (path.equals(nodePath))
			return parent;
		for (Object object : parent.getChildren()) {
			AbstractDataNodeObject child = (AbstractDataNodeObject) object;
			AbstractDataNodeObject result = getDataNodeObjectFromPath(child,
					nodePath);
			if (result != null)
				return result;
		}

		return null;
	}

	/**
	 * Searches only tree items that have already been created, depth first. An item with null data
	 * is skipped together with its subtree, and def must not be null because equals is called on
	 * it.
	 */
	public static AbstractDataNodeObject findDataNodeObject(TreeItem items[],
			AbstractDataNodeDef def) {
		TreeItem treeItems[];
		int length = (treeItems = items).length;
		for (int i = 0; i < length; i++) {
			TreeItem treeItem = treeItems[i];
			AbstractDataNodeObject itemDataNodeObject = (AbstractDataNodeObject) treeItem
					.getData();
			if (itemDataNodeObject != null) {
				AbstractDataNodeDef itemDataNodeDef = itemDataNodeObject
						.getDataNode().getDefinition();
				if (def.equals(itemDataNodeDef))
					return itemDataNodeObject;
				if (treeItem.getItemCount() > 0) {
					TreeItem children[] = treeItem.getItems();
					AbstractDataNodeObject result = findDataNodeObject(children,
							def);
					if (result != null)
						return result;
				}
			}
		}

		return null;
	}

	public static AbstractDataNodeObject findDataNodeObject(TreeViewer viewer,
			AbstractDataNodeDef def) {
		// The extractor turns each viewer element into its data node definition for SWTUtils to
		// match against def.
		return (AbstractDataNodeObject) SWTUtils.findTreeViewerItem(viewer,
				def, new SWTUtils.TreeObjectExtractor() {

					public Object extractTreeObject(Object arg) {
						if (arg != null) {
							AbstractDataNodeDef definition = ((AbstractDataNodeObject) arg)
									.getDataNode().getDefinition();
							return definition;
						}
						return null;
					}

				});
	}

	public static List<AbstractDataNodeObject> findDataNodeObjects(
			TreeViewer viewer, AbstractDataNodeDef def) {
		// Uses the same definition extractor as findDataNodeObject but gets every matching element
		// back.
		return SWTUtils.findTreeViewerItems(viewer, def,
				new SWTUtils.TreeObjectExtractor() {

					public Object extractTreeObject(Object arg) {
						if (arg != null) {
							AbstractDataNodeDef definition = ((AbstractDataNodeObject) arg)
									.getDataNode().getDefinition();
							return definition;
						}
						return null;
					}

				});
	}

	public static void ensureAbsentDataNodesOutputSettingsInstance(
			OutputSettingsInstance instance) {
		DataContainer instanceContainer = instance.getDataContainer();
		Iterable<?> instanceDefinition = instance.getDataDefinition();
		AbstractDataNodeDef def;
		// The update expression runs after def is assigned, so for each definition entry the
		// instance's own container gets one createAbsentChildren call.
		for (Iterator<?> iter = instanceDefinition.iterator(); iter.hasNext(); createAbsentDataNodes(
				def, Collections.singletonList(instanceContainer)))
			def = (AbstractDataNodeDef) iter.next();

		// Does the same for the parent's container, using the parent's data definition.
		DataContainer container = instance.getParentDataContainer();
		Iterable<?> definition = instance.getParent().getDataDefinition();
		for (Iterator<?> iter = definition.iterator(); iter.hasNext(); createAbsentDataNodes(
				def, Collections.singletonList(container)))
			def = (AbstractDataNodeDef) iter.next();

	}

	public static List<AbstractDataNodeDef> getDataNodeDefs(Object model,
			boolean ignoreForEachOfStartElement) {
		List<AbstractDataNodeObject> dataNodeObjects = getDataNodeObjects(
				model, ignoreForEachOfStartElement);
		List<AbstractDataNodeDef> dataNodeDefsFromStructureTree = StructureTreeUtils
				.getDataNodeDefsFromStructureTree(model, false,
						ignoreForEachOfStartElement, true);
		return concatDataNodeDefs(dataNodeObjects,
				dataNodeDefsFromStructureTree);
	}

	public static List<AbstractDataNodeObject> getDataNodeObjects(Object model,
			boolean ignoreForEachOfStartElement) {
		if (model instanceof AbstractObject) {
			AbstractObject object = (AbstractObject) model;
			// Only target objects carry a for-each, which is passed on to the object tree factory.
			ForEach forEach = object instanceof TargetObject ? ((TargetObject) object)
					.getForEach() : null;
			boolean isModel = object.getEditor().getDesignerPage().isModel();
			AbstractPartInstance currentInstance = StructureTreeUtils
					.getCurrentInstance(object);
			// Without a current part instance there is nothing to build from, so an empty list is
			// returned.
			if (currentInstance != null) {
				return getDataNodeObjects(currentInstance, isModel,
						ignoreForEachOfStartElement,
						((AbstractObject) model).getExtensionDefElementParent(),
						forEach);
			}
		}
		return new ArrayList<AbstractDataNodeObject>();
	}

	/**
	 * Same as the five-argument form with no for-each.
	 */
	public static List<AbstractDataNodeObject> getDataNodeObjects(
			DataInstance instance, boolean isModel,
			boolean ignoreForEachOfStartElement, ExtensionDef extensionDef) {
		return getDataNodeObjects(instance, isModel,
				ignoreForEachOfStartElement, extensionDef, null);
	}

	@SuppressWarnings("unchecked")
	public static List<AbstractDataNodeObject> getDataNodeObjects(
			DataInstance instance, boolean isModel,
			boolean ignoreForEachOfStartElement, ExtensionDef extensionDef,
			ForEach forEach) {
		List<AbstractDataNodeObject> result = new ArrayList<AbstractDataNodeObject>();
		// Builds a new model object tree for each call and returns only its top-level children.
		AbstractDataNodeObject<DataNode> input = DataNodeObjectFactory
				.createModelObjectTree(instance, isModel, extensionDef, forEach);
		AbstractPart instancePart = instance.getPart();
		for (Iterator<AbstractDataNodeObject> iter = input.getChildren()
				.iterator(); iter.hasNext();) {
			AbstractDataNodeObject nodeObject = (AbstractDataNodeObject) iter
					.next();
			AbstractPart nodePart = ((AbstractPartInstance) nodeObject
					.getInstance()).getPart();
			// A child is dropped only when the flag is set, it is a loop node, and its part is the
			// instance's own part, i.e. the start element's own for-each.
			if (!ignoreForEachOfStartElement || !nodeObject.isLoopNode()
					|| !nodePart.equals(instancePart))
				result.add(nodeObject);
		}

		return result;
	}

	public static List<AbstractDataNodeDef> concatDataNodeDefs(
			List<AbstractDataNodeObject> dataNodeObjects,
			List<AbstractDataNodeDef> dataNodeDefsFromStructureTree) {
		// Definitions from the objects are added first, so they come before structure-tree
		// definitions in the result.
		List<AbstractDataNodeDef> result = null;
		if (dataNodeObjects != null && !dataNodeObjects.isEmpty()) {
			result = new ArrayList<AbstractDataNodeDef>(dataNodeObjects.size());
			AbstractDataNodeDef definition;
			for (Iterator<AbstractDataNodeObject> iter = dataNodeObjects
					.iterator(); iter.hasNext(); TonicWorkbenchCommonUtils
					.addDataNodeDefUniqueName(result, definition, false))
				definition = ((AbstractDataNodeObject) iter.next())
						.getDataNode().getDefinition();

		}
		// Makes sure a list exists before the structure-tree definitions are added, even when no
		// objects were given.
		if (result == null || result.isEmpty())
			result = new ArrayList<AbstractDataNodeDef>();
		// The whole loop body sits in the update expression; each structure-tree definition is
		// handed to addDataNodeDefUniqueName.
		for (Iterator<AbstractDataNodeDef> iter = dataNodeDefsFromStructureTree
				.iterator(); iter.hasNext(); TonicWorkbenchCommonUtils
				.addDataNodeDefUniqueName(result, (AbstractDataNodeDef) iter
						.next(), false))
			;
		return result;
	}

	public static boolean isParam(AbstractDataNodeDef def) {
		return def instanceof ParamDef;
	}

	public static boolean isComputed(AbstractDataNodeDef def) {
		return def != null ? def.isComputed() : false;
	}

	/**
	 * Example: a computed non-parameter definition loads icons/node_computed.gif from the plugin.
	 */
	public static Image getImage(AbstractDataNodeDef def) {
		return ContentDesignerPlugin.getImage((new StringBuilder("icons/"))
				.append(getImageNameBase(def)).append(".gif").toString());
	}

	/**
	 * A null definition gives node, because neither check matches null.
	 */
	public static String getImageNameBase(AbstractDataNodeDef def) {
		String result;
		if (isParam(def)) {
			result = "param";
		} else {
			result = "node";
			if (isComputed(def))
				result += "_computed";
		}
		return result;
	}

	/**
	 * Keeps one object per name, ignoring case. When names clash, the one whose tree position
	 * compares higher wins. Example: Amount at position A and amount at B with A before B; B
	 * replaces A and goes to the end of the result. If the later entry compares lower or equal, it
	 * is skipped.
	 */
	public static List<AbstractDataNodeObject> collectDataNodeObjectsWithUniqueName(
			List<AbstractDataNodeObject> nodes) {
		if (nodes != null && !nodes.isEmpty()) {
			List<AbstractDataNodeObject> result = new ArrayList<AbstractDataNodeObject>(
					nodes.size());
			Map<String, AbstractDataNodeObject> nodeNameMap = new HashMap<String, AbstractDataNodeObject>();
			Iterator<AbstractDataNodeObject> iterator = nodes.iterator();
			do {
				if (!iterator.hasNext())
					break;
				AbstractDataNodeObject nodeObject = (AbstractDataNodeObject) iterator
						.next();
				String name = nodeObject.getName().toLowerCase();
				if (nodeNameMap.containsKey(name)) {
					AbstractDataNodeObject nodeObjectPrev = nodeNameMap
							.get(name);
					boolean nodePrevDefinedEarlyThanPrev = compareNodePositions(
							nodeObjectPrev, nodeObject) < 0;
					if (!nodePrevDefinedEarlyThanPrev)
						continue;
					nodeNameMap.remove(name);
					result.remove(nodeObjectPrev);
				}
				nodeNameMap.put(name, nodeObject);
				result.add(nodeObject);
			} while (true);
			return result;
		} else {
			return new ArrayList<AbstractDataNodeObject>();
		}
	}

	/**
	 * Orders two data node objects by the tree position of their instances' position elements; a
	 * negative value means object1 comes first.
	 */
	private static int compareNodePositions(
			AbstractDataNodeObject<?> object1,
			AbstractDataNodeObject<?> object2) {
		TreePosition position1 = new TreePosition(object1.getInstance()
				.getPositionElement());
		TreePosition position2 = new TreePosition(object2.getInstance()
				.getPositionElement());
		return position1.compareTo(position2);
	}
}
