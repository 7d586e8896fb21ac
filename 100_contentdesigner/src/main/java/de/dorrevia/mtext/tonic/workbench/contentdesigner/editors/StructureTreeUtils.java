package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractAnnotationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractUIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AttachmentSectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ColumnObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DocumentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DynamicPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.EndnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.FootnoteContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ISpanItemParentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.InlineLabelContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.MarkerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.NumberingObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ParObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SectionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SpanObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.StaticContainerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableCellObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableFooterObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableHeaderObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationItemsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.POINT;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.internal.win32.SCROLLINFO;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Helper class for structure tree.
 * 
 */
public class StructureTreeUtils {

	// images for the checkboxes to hide and show parts
	private static final Image		CHECKED_KEY_IMAGE							= createCheckBoxImage(true,
																						null);
	private static final Image		UNCHECKED_KEY_IMAGE							= createCheckBoxImage(false,
																						null);
	/**
	 * A null state disables the button, and the second argument then supplies its checked look.
	 */
	private static final Image		GRAYED_KEY_CHECKED_IMAGE						= createCheckBoxImage(null,
																						true);
	private static final Image		GRAYED_KEY_UNCHECKED_IMAGE					= createCheckBoxImage(null,
																						false);
	/**
	 * isCheckboxClicked uses this single size for hit-testing all four checkbox images.
	 */
	private static final Dimension	CHECKBOX_IMAGE_SIZE						= new Dimension(
																						CHECKED_KEY_IMAGE);

	/**
	 * Records where a tree item sits, as the chain of child indices from the top level down. It
	 * also stores the model element, so the item can be found again by identity after the tree is
	 * rebuilt.
	 */
	public static class StructureTreePath {
		private List<Integer>	mPositions	= new ArrayList<Integer>();

		private Object		mElement;

		public List<Integer> getPositions() {
			return mPositions;
		}

		/**
		 * An item that is the third child of the second top-level item gives positions [1, 2].
		 * mElement stays null when the item's data is not an AbstractObject, and restoring then
		 * relies on the positions alone.
		 */
		public static StructureTreePath fromTreeItem(TreeItem item) {
			StructureTreePath result = new StructureTreePath();
			Object data = item.getData();
			if (data instanceof AbstractObject) {
				result.mElement = ((AbstractObject) data).getElement();
			}
			while (item.getParentItem() != null) {
				TreeItem parentItem = item.getParentItem();
				int idx = parentItem.indexOf(item);
				// The walk goes upward, so each index is inserted at the front to keep top-down
				// order.
				result.mPositions.add(0, idx);
				item = parentItem;
			}
			// A top-level item has no parent item, so its index is taken from the Tree itself.
			if (item.getParent() != null) {
				result.mPositions.add(0, item.getParent().indexOf(item));
			}
			return result;
		}
	}

	/**
	 * A snapshot of expansion and selection that holds only paths and elements, never TreeItems,
	 * so it can be reapplied after the items are recreated.
	 */
	public static class StructureTreeState {
		List<StructureTreePath>	mExpanded;
		List<StructureTreePath>	mSelected;

		public StructureTreeState(TreeViewer structureTree) {
			mExpanded = getExpandedTreePaths(structureTree);
			mSelected = getSelectedTreePaths(structureTree);
		}

		/**
		 * Expansion is restored first, because restoring it ends with a refresh. Selection then
		 * uses the stored paths because preserveSelection is true.
		 */
		public void apply(TreeViewer structureTree) {
			expandStructureTree(mExpanded, structureTree, null);
			selectInStructureTree(mSelected, structureTree, null, true);
		}
	}

	// sort the tree nodes
	private static final Comparator<AbstractObject> TREE_SELECTION_COMPARATOR = new Comparator<AbstractObject>() {
																		// Delegates to AbstractObject.compareTo.
																		// getSelectedObjects sorts with it, so index 0 of a
																		// selection is the smallest element by that order,
																		// and several checks here look only at index 0.
																		@Override
																		public int compare(AbstractObject o1,
																			AbstractObject o2) {
																			return o1.compareTo(o2);
																		}
																	};

	/**
	 * Returns the text representation of the given <code>SpanItemParent</code>: {marker: marker name}abc{marker}
	 * 
	 * @param spanItemParent
	 *            a <code>SpanItemParent</code>
	 * @return the text representation
	 */
	public static String getSpanItemParentText(SpanItemParent spanItemParent) {
		// Builds a display string for the span's items, and resolves text in the language of the
		// span's style. That style must be a SpanStyle.
		StringBuilder result = new StringBuilder();
		Language language = ((SpanStyle) spanItemParent.getSpan().getStyle()).getLanguage();
		Iterable<SpanItem> items = spanItemParent.getItems();
		for (SpanItem it : items) {
			// Page number and page count appear as localized labels keyed by their simple class
			// name, for example "SpanObject.PageNumber".
			if ((it instanceof PageNumber) || (it instanceof PageCount)) {
				result.append(Messages.getString("SpanObject." + it.getClass().getSimpleName())); //$NON-NLS-1$
			} else if (it instanceof Marker) {
				String name = ((Marker) it).getName();
				// A marker is wrapped in an opening tag, with ":name" only when a name is set, and
				// a closing tag. Its own items are rendered recursively in between.
				result.append("{" + Messages.getString("SpanObject.Marker") //$NON-NLS-1$ //$NON-NLS-2$
					+ (!Utils.isEmpty(name) ? (":" + name) : "") + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				result.append(StructureTreeUtils.getSpanItemParentText((Marker) it));
				result.append("{" + Messages.getString("SpanObject.Marker") + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (it instanceof AbstractMarkerRef) {
				String name = ((AbstractMarkerRef) it).getName();
				result.append("{" + Messages.getString("SpanObject.MarkerRef") //$NON-NLS-1$ //$NON-NLS-2$
					+ (!Utils.isEmpty(name) ? (":" + name) : "") + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The closing tag of a marker reference is added only when its resolved text is
				// non-empty, so a reference without text shows just the opening tag.
				String resolvedText = ((SpanItem) it).resolveText(null, language);
				if (!resolvedText.equals("")) { //$NON-NLS-1$
					result.append(((SpanItem) it).resolveText(null, language));
					result.append("{" + Messages.getString("SpanObject.MarkerRef") + "}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else if (it instanceof NoteRef) {
				// A note reference may resolve to null, and it then adds nothing.
				final String text = ((SpanItem) it).resolveText(null, language);
				if (text != null) {
					result.append(text);
				}
			} else {
				result.append(((SpanItem) it).resolveText(null, language));
			}
		}
		return result.toString();

	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains <code>UIContributionObject</code>,
	 * <code>AbstractInputAreaContributionObject</code>, <code>AbstractGuideAreaContributionObject</code>.
	 * 
	 * @param list
	 *            List of nodes
	 * @return true, if any of those nodes appear in the list
	 */
	public static boolean containsUIContributions(List<AbstractObject> list) {
		for (AbstractObject obj : list) {
			if (obj instanceof UIContributionObject || obj instanceof AbstractInputAreaContributionObject
				|| obj instanceof AbstractGuideAreaContributionObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains an <code>OutputSettingsRefObject</code>.
	 * 
	 * @param list
	 *            List of nodes
	 * @return true, if any <code>OutputSettingsRefObject</code> node appear in the list
	 */
	public static boolean containsOutputSettingsRef(List<AbstractObject> list) {
		for (AbstractObject obj : list) {
			if (obj instanceof OutputSettingsRefObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains an <code>TranslationObject</code> or an
	 * <code>TranslationItemsObject</code>.
	 * 
	 * @param list
	 *            List of nodes
	 * @return true, if any <code>TranslationObject</code> or <code>TranslationItemsObject</code> node appears in the
	 *         list
	 */
	public static boolean containsTranslations(List<AbstractObject> list) {
		for (AbstractObject obj : list) {
			if (obj instanceof TranslationObject || obj instanceof TranslationItemsObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains a <code>TableHeaderObject</code> or a
	 * <code>TableFooterObject</code>.
	 * 
	 * @param list
	 *            List of nodes
	 * @return true, if a <code>TableHeaderObject</code> or a <code>TableFooterObject</code> node appears in the list
	 */
	public static boolean containsTableHeaderFooter(List<AbstractObject> list) {
		for (AbstractObject obj : list) {
			if ((obj instanceof TableHeaderObject) || (obj instanceof TableFooterObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains a <code>ColumnObject</code>.
	 * 
	 * @param list
	 *            List of nodes
	 * @return true, if a <code>ColumnObject</code> node appears in the list
	 */
	public static boolean containsTableColumn(List<AbstractObject> list) {
		for (AbstractObject obj : list) {
			if (obj instanceof ColumnObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a common parent node of the given <code>AbstractObject</code> node list.
	 * 
	 * @param objectList
	 *            List of nodes
	 * @param directNeighbours
	 *            true, if all nodes in the list are direct neighbours in model
	 * @return the common parent node
	 */
	public static AbstractElementObject getCommonParent(List<AbstractObject> objectList, boolean directNeighbours) {
		// The first object's parent is the candidate parent. Every other object must have that
		// parent as an ancestor, and its ancestor directly under the parent must itself be in the
		// list. For example, selecting A (a child of P) together with B (a child of A) is
		// accepted, while B together with an unselected sibling's child is not.
		if (objectList == null || objectList.isEmpty()) {
			return null;
		}
		Iterator<AbstractObject> it = objectList.iterator();
		AbstractObject obj = it.next();
		AbstractObject parent = obj.getParent();
		if (parent == null) {
			return null;
		}
		List<Integer> idxList = new ArrayList<Integer>();
		// With directNeighbours set, the indices of the selected direct children must be
		// consecutive once sorted. [2, 3, 4] passes, and [2, 4] returns null. Duplicate indices
		// are counted once, and deeper objects give -1 and are ignored.
		if (directNeighbours) {
			int idx = parent.indexOf(obj);
			if (idx != -1) {
				idxList.add(idx);
			}
		}
		while (it.hasNext()) {
			obj = it.next();
			if (isParent(obj, parent, objectList)) {
				if (directNeighbours) {
					int idx = parent.indexOf(obj);
					if ((idx != -1) && (!idxList.contains(idx))) {
						idxList.add(idx);
					}
				}
			} else {
				return null;
			}
		}
		if (directNeighbours && idxList.size() > 0) {
			int lastIdx = -1;
			Collections.sort(idxList);
			for (Integer idx : idxList) {
				if ((lastIdx != -1) && ((idx.intValue() - lastIdx) != 1)) {
					return null;
				}
				lastIdx = idx.intValue();
			}
		}
		// Climbs past non-element nodes. The result is null when no ancestor is an
		// AbstractElementObject.
		while (parent != null && (!(parent instanceof AbstractElementObject))) {
			parent = parent.getParent();
		}
		return (AbstractElementObject) parent;
	}

	/**
	 * Finds the ancestor of obj that sits directly under parent and reports whether that ancestor
	 * is selected. Returns false when parent is not an ancestor of obj at all.
	 */
	private static boolean isParent(AbstractObject obj, AbstractObject parent, List<AbstractObject> selectedObjects) {
		AbstractObject temp = obj;
		while (temp.getParent() != null) {
			if (parent.equals(temp.getParent())) {
				return selectedObjects.contains(temp);
			}
			temp = temp.getParent();
		}
		return false;
	}

	/**
	 * Returns a common parent node of the given <code>Element</code> list.
	 * 
	 * @param objectList
	 *            List of nodes
	 * @param directNeighbours
	 *            true, if all nodes in the list are direct neighbours in model
	 * @return the common parent node
	 */

	public static Element getCommonParentElement(List<? extends Element> objectList, boolean directNeighbours) {
		if (objectList == null || objectList.isEmpty()) {
			return null;
		}
		Iterator<? extends Element> it = objectList.iterator();
		Element obj = it.next();
		Element parent = obj.getParent();
		if (parent == null) {
			return null;
		}
		List<Integer> idxList = new ArrayList<Integer>();
		if (directNeighbours) {
			int idx = parent.getChildren().indexOf(obj);
			if (idx != -1) {
				idxList.add(idx);
			}
		}
		while (it.hasNext()) {
			obj = it.next();
			if (isParent(obj, parent, objectList)) {
				if (directNeighbours) {
					int idx = parent.getChildren().indexOf(obj);
					if ((idx != -1) && (!idxList.contains(idx))) {
						idxList.add(idx);
					}
				}
			} else {
				return null;
			}
		}
		if (directNeighbours && idxList.size() > 0) {
			int lastIdx = -1;
			Collections.sort(idxList);
			for (Integer idx : idxList) {
				if ((lastIdx != -1) && ((idx.intValue() - lastIdx) != 1)) {
					return null;
				}
				lastIdx = idx.intValue();
			}
		}
		return parent;
	}

	private static boolean isParent(Element obj, Element parent, List<? extends Element> selectedObjects) {
		Element temp = obj;
		while (temp.getParent() != null) {
			if (parent.equals(temp.getParent())) {
				return selectedObjects.contains(temp);
			}
			temp = temp.getParent();
		}
		return false;
	}

	/**
	 * Checks if a new element node can be inserted into the selected node.
	 * 
	 * @param selectedObjects
	 *            List of nodes
	 * @return true, if a new element node can be inserted into selected node
	 */
	public static boolean canInsert(List<AbstractObject> selectedObjects) {
		// Exactly one editable node must be selected. The listed node types accept new children,
		// and every other type is rejected.
		if (selectedObjects != null && selectedObjects.size() == 1) {
			AbstractObject parentObject = selectedObjects.get(0);
			if (!parentObject.canBeEdited()) {
				return false;
			}
			if (parentObject instanceof RootPartObject) {
				// only an empty root part accepts new content
				return parentObject.getChildren().isEmpty();
			} else if (parentObject instanceof DocumentObject || parentObject instanceof SectionObject
				|| parentObject instanceof AttachmentSectionObject || parentObject instanceof ContainerObject
				|| parentObject instanceof StaticContainerObject || parentObject instanceof TableObject
				|| parentObject instanceof TableRowObject || parentObject instanceof TableCellObject
				|| parentObject instanceof ParObject || parentObject instanceof PartObject
				|| parentObject instanceof SpanObject || parentObject instanceof NumberingObject
				|| parentObject instanceof OutputSettingsObject || parentObject instanceof OutputSettingsRefObject
				|| parentObject instanceof FootnoteContainerObject || parentObject instanceof EndnoteContainerObject
				|| parentObject instanceof ExtensionDefObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the list of currently selected nodes in structure tree.
	 * 
	 * @param tree
	 *            the structure tree
	 * @return the selected nodes
	 */
	public static List<AbstractObject> getSelectedObjects(TreeViewer tree) {
		// Entries that are not AbstractObjects are dropped, and the rest are sorted with
		// TREE_SELECTION_COMPARATOR.
		IStructuredSelection selection = (IStructuredSelection) tree.getSelection();
		List<AbstractObject> selectedObjects = new ArrayList<AbstractObject>();
		for (Object o : selection.toList()) {
			if (o instanceof AbstractObject) {
				selectedObjects.add((AbstractObject) o);
			}
		}
		Collections.sort(selectedObjects, TREE_SELECTION_COMPARATOR);
		return selectedObjects;
	}

	/**
	 * Checks if the given selection encloses children elements of a <code>PartRef</code>.
	 * 
	 * @param selectedObjects
	 *            selected nodes
	 * @return true, if the selection encloses children elements of a <code>PartRef</code>; false otherwise
	 */
	public static boolean isPartRefChildSelected(List<AbstractObject> selectedObjects) {
		// Children of a PartRef show up as PartObjects directly under a ModelObject.
		for (AbstractObject obj : selectedObjects) {
			if (obj instanceof PartObject && obj.getParent() instanceof ModelObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of currently expanded nodes in structure tree.
	 * 
	 * @param structureTree
	 *            the structure tree
	 * @return list of expanded nodes
	 */
	public static List<StructureTreePath> getExpandedTreePaths(TreeViewer structureTree) {
		List<StructureTreePath> result = new ArrayList<StructureTreePath>();
		List<TreeItem> expandedItems = getExpandedItems(structureTree);
		for (TreeItem item : expandedItems) {
			result.add(StructureTreePath.fromTreeItem(item));
		}
		return result;
	}

	/**
	 * Returns a list of currently selected nodes in structure tree.
	 * 
	 * @param structureTree
	 *            the structure tree
	 * @return list of selected nodes
	 */
	public static List<StructureTreePath> getSelectedTreePaths(TreeViewer structureTree) {
		List<StructureTreePath> result = new ArrayList<StructureTreePath>();
		Tree tree = structureTree.getTree();
		List<TreeItem> selectedItems = Arrays.asList(tree.getSelection());
		for (TreeItem item : selectedItems) {
			result.add(StructureTreePath.fromTreeItem(item));
		}
		return result;
	}

	private static List<TreeItem> getExpandedItems(TreeViewer structureTree) {
		List<TreeItem> result = new ArrayList<TreeItem>();
		for (TreeItem item : structureTree.getTree().getItems()) {
			collectExpandedItems(result, item);
		}
		return result;
	}

	private static void collectExpandedItems(List<TreeItem> result, TreeItem parentItem) {
		// Children are visited even when their parent is collapsed, so expanded items under a
		// collapsed parent are recorded as well. Parents always come before their children in the
		// list.
		if (parentItem.getExpanded()) {
			result.add(parentItem);
		}
		for (TreeItem child : parentItem.getItems()) {
			collectExpandedItems(result, child);
		}
	}

	/**
	 * Expands the structure tree.
	 * 
	 * @param expandedItems
	 *            list of expanded nodes
	 * @param structureTree
	 *            the structure tree
	 * @param toExpand
	 *            data whose nodes are to be expanded
	 */
	public static void expandStructureTree(List<StructureTreePath> expandedItems, TreeViewer structureTree,
		List toExpand) {
		// With nothing recorded and nothing requested, the first level is expanded as the default.
		if (Utils.isEmpty(expandedItems) && Utils.isEmpty(toExpand)) {
			// expand all first level nodes
			structureTree.expandToLevel(1);
		} else {
			setExpandedTreePaths(structureTree, expandedItems, toExpand);
		}
		structureTree.refresh();
	}

	private static void setExpandedTreePaths(TreeViewer structureTree, List<StructureTreePath> expandedItems,
		List toExpand) {
		for (StructureTreePath path : expandedItems) {
			expandByPath(path, structureTree, null);

		}
		if (!Utils.isEmpty(toExpand)) {
			for (Object o : toExpand) {
				expandByData(o, structureTree);
			}
		}

	}

	/**
	 * Nothing happens when the input is not an AbstractObject or the element is not in the tree.
	 */
	private static void expandByData(Object o, TreeViewer structureTree) {
		Object root = structureTree.getInput();
		if (root instanceof AbstractObject) {
			AbstractObject data = ((AbstractObject) root).findByElement(o);
			if (data != null) {
				structureTree.expandToLevel(data, 1);
			}
		}
	}

	/**
	 * Looks the element up first. If that fails, it walks the stored indices and expands each
	 * level before reading its children, so the next index addresses items the viewer has already
	 * created.
	 */
	private static void expandByPath(StructureTreePath path, TreeViewer structureTree, List selection) {
		Object element = path.mElement;
		if (element != null) {
			// The cast requires the viewer input to be an AbstractElementObject whenever a path
			// has an element.
			AbstractElementObject root = (AbstractElementObject) structureTree.getInput();
			AbstractObject data = root.findByElement(element);
			if (data != null) {
				structureTree.expandToLevel(data, 1);
				return;
			}
		}

		int size = path.mPositions.size();
		TreeItem treeItem = null;
		TreeItem[] items = structureTree.getTree().getItems();
		for (int i = 0; i < size; i++) {
			Integer index = path.mPositions.get(i);
			// An out-of-range array index throws ArrayIndexOutOfBoundsException, which this catch
			// also covers. The walk ends quietly when the tree has fewer items than the path
			// records.
			try {
				treeItem = items[index];
			} catch (IndexOutOfBoundsException e) {
				// can happen when documents has been restructured
				// no more items to expand
				return;
			}
			Object data = treeItem.getData();
			// Items without data are not addressable through the viewer, so the walk stops there.
			if (data == null) {
				break;
			}
			// Only the item at the end of the full path is added to the selection. A walk that
			// stops early adds nothing. For example, positions [0, 3] add the fourth child of the
			// first top-level item.
			if (selection != null && i == size - 1) {
				selection.add(data);
			}

			structureTree.expandToLevel(data, 1);
			items = treeItem.getItems();
			if (items == null || items.length == 0) {
				break;
			}
		}
	}

	/**
	 * Selects nodes in the structure tree.
	 * 
	 * @param selectedTreePaths
	 *            list of paths of selected nodes
	 * @param structureTree
	 *            the structure tree
	 * @param toSelect
	 *            data whose nodes are to be selected
	 * @param preserveSelection
	 *            true, if current selection should be preserved
	 */
	public static void selectInStructureTree(List<StructureTreePath> selectedTreePaths, TreeViewer structureTree,
		List toSelect, boolean preserveSelection) {

		// Explicit toSelect elements come first, followed by the preserved paths. Paths are
		// resolved by element, or else by position, which also expands the nodes on the way.
		List selection = new ArrayList();

		if (!Utils.isEmpty(toSelect)) {
			Object root = structureTree.getInput();
			if (root instanceof AbstractObject) {
				for (Object o : toSelect) {
					AbstractObject data = ((AbstractObject) root).findByElement(o);
					if (data != null) {
						selection.add(data);
					}
				}
			}
		}

		if (preserveSelection) {
			for (StructureTreePath path : selectedTreePaths) {
				Object element = path.mElement;
				if (element != null) {
					AbstractElementObject root = (AbstractElementObject) structureTree.getInput();
					AbstractObject data = root.findByElement(element);
					if (data != null) {
						selection.add(data);
						continue;
					}
				}
				expandByPath(path, structureTree, selection);
			}
		}
		// An empty result leaves the current tree selection untouched. The true flag reveals the
		// selected items.
		if (selection.size() > 0) {
			structureTree.setSelection(new StructuredSelection(selection), true);
		}
	}

	/**
	 * Checks if mouse click comes on the checkbox in the tree item.
	 * 
	 * @param bounds
	 *            the checkbox bounds
	 * @param e
	 *            the mouse event
	 * @return true, if mouse click comes on the checkbox in the tree item
	 */
	public static boolean isCheckboxClicked(Rectangle bounds, MouseEvent e) {
		// get image bounds
		int y = bounds.y + (bounds.height - CHECKBOX_IMAGE_SIZE.height) / 2 + 1;
		// Centres the image vertically in the item bounds and shifts it down one pixel. For
		// example, a bounds height of 20 and an image height of 13 give bounds.y + 3 + 1 =
		// bounds.y + 4, using integer division.
		Rectangle cbRect = new Rectangle(bounds.x, y, CHECKBOX_IMAGE_SIZE.width, CHECKBOX_IMAGE_SIZE.height);
		return cbRect.contains(e.x, e.y);
	}

	/**
	 * Return tree item of a mouse event.
	 * 
	 * @param e
	 *            tree event
	 * @return tree item
	 */
	public static TreeItem findTreeItem(MouseEvent e) {
		if (e.widget instanceof Tree) {
			return ((Tree) e.widget).getItem(new Point(e.x, e.y));
		}
		return null;
	}

	/**
	 * Creates checkbox image.
	 * 
	 * @param state
	 *            image state
	 * @param initialState
	 *            initial state
	 * @return checkbox image
	 */
	private static Image createCheckBoxImage(Boolean state, Boolean initialState) {
		// Draws a native check button in a trimless shell and copies its pixels, so the images
		// follow the platform look. The static fields call this during class initialization. SWT
		// only allows widgets to be created on the UI thread, so this class must first be used on
		// that thread.
		Shell shell = new Shell(Display.getDefault().getActiveShell(), SWT.NO_TRIM);
		Button button = new Button(shell, SWT.CHECK);
		if (state == null) {
			button.setEnabled(false);
			// initialState is unboxed here. It must be non-null whenever state is null.
			button.setSelection(initialState);
		} else {
			button.setSelection(state);
		}

		Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		button.setSize(size);
		button.setLocation(0, 0);

		shell.setSize(size);
		// copyArea reads what is on screen, so the shell is opened and sized before copying.
		shell.open();

		Image image = new Image(Display.getDefault(), size.x, size.y);

		try {
			GC gc = new GC(button);
			try {
				gc.copyArea(image, 0, 0);
			} finally {
				gc.dispose();
			}
		} finally {
			// The shell is closed even if copying fails. The returned image is never disposed
			// here, and the static fields keep it for the lifetime of the class.
			shell.close();
		}
		return image;
	}

	/**
	 * Returns a checkbox image for part object.
	 * 
	 * @param element
	 *            a <code>AbstractPartObject</code> node
	 * @return the checkbox image
	 */
	public static Image getCheckBoxImage(AbstractPartObject element) {
		// A null isVisible means visibility is not forced. The grayed image then shows whether any
		// instance is visible.
		if (element.isVisible() == null) {
			return element.hasVisibleInstance() ? GRAYED_KEY_CHECKED_IMAGE : GRAYED_KEY_UNCHECKED_IMAGE;
		}
		return element.isVisible().booleanValue() ? CHECKED_KEY_IMAGE : UNCHECKED_KEY_IMAGE;
	}

	/**
	 * Scans for <code>AbstractPartObject</code> nodes with forced visibility and stores them in <code>map</code>.
	 * 
	 * @param rootObject
	 *            <code>AbstractElementObject</code> root node
	 * @param map
	 *            collects the nodes with forced visibility
	 */
	public static void getItemsWithForcedVisibility(AbstractElementObject rootObject, Map<Element, Boolean> map) {
		// Walks depth-first, so parts nested in parts are recorded too. Only forced states,
		// meaning non-null ones, are stored. Keys are DOM elements, so the map can be reapplied
		// after the tree objects are rebuilt.
		for (AbstractObject child : rootObject.getChildren()) {
			if (child instanceof AbstractElementObject) {
				getItemsWithForcedVisibility((AbstractElementObject) child, map);
			}
			if (child instanceof AbstractPartObject) {
				Boolean forceVisible = ((AbstractPartObject) child).isVisible();
				if (forceVisible != null) {
					map.put(((AbstractPartObject) child).getElement(), forceVisible);
				}
			}
		}
	}

	/**
	 * Sets forced visibility for model nodes.
	 * 
	 * @param rootObject
	 *            <code>AbstractElementObject</code> root node
	 * @param map
	 *            collects the nodes with forced visibility
	 */
	public static void setItemsWithForcedVisibility(AbstractElementObject rootObject, Map<Element, Boolean> map) {
		// Elements that no longer map to a part object are skipped.
		for (Element mapElement : map.keySet()) {
			AbstractObject elementObject = rootObject.findByElement(mapElement);
			if (elementObject != null && (elementObject instanceof AbstractPartObject)) {
				((AbstractPartObject) elementObject).setForceVisible(map.get(mapElement));
			}
		}
	}

	/**
	 * Checks if the selected nodes can be extracted to a model.
	 * 
	 * @param selectedObjects
	 *            list of nodes
	 * @return true if the selected nodes can be extracted to a model
	 */
	public static boolean canExtractModel(List<AbstractObject> selectedObjects) {
		// This method has two modes. First, the selection may be consecutive siblings under a
		// part-capable, editable parent, with every object extractable. Otherwise each selected
		// element must be a section container whose region is not already used by the selection.
		// The first element that is not such a container decides the result on its own: a
		// SectionPart passes only if all its children pass, and anything else fails.
		if (selectedObjects.isEmpty()) {
			return false;
		}

		AbstractElementObject commonParent = getCommonParent(selectedObjects, true);
		List<String> selectedObjectRegions = new ArrayList<String>();
		if (commonParent != null) {
			Class<? extends AbstractElement> partClass = TonicDOMUtils.findPartElementClass(commonParent.getElement());
			if (partClass == null) {
				return false;
			}
			if (!commonParent.canBeEdited()) {
				return false;
			}
			for (AbstractObject abstractObject : selectedObjects) {
				if (!abstractObject.canExtractToModel()) {
					return false;
				}
			}
			return true;
		} else {
			commonParent = getCommonParent(selectedObjects, false);
			if (commonParent != null) {
				Class<? extends AbstractElement> partClass = TonicDOMUtils.findPartElementClass(commonParent
					.getElement());
				if (partClass == null) {
					return false;
				}
				if (!commonParent.canBeEdited()) {
					return false;
				}

				for (AbstractObject selectedObject : selectedObjects) {
					Object element = selectedObject.getElement();
					if (canExtractElement(element, selectedObjectRegions)) {
						// element can be extracted with children to model
						continue;
					}
					// element does not in a region or is a region alone
					if (element instanceof SectionPart) {
						// if children consist of regions, they can be extracted also
						for (Element child : ((SectionPart) element).getChildren()) {
							if (!canExtractElement(child, selectedObjectRegions)) {
								return false;
							}
						}
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the region reference to the list as a side effect. A second container with the same
	 * region reference, including a null one, is rejected. For example, two containers on region
	 * "r1" give true and then false.
	 */
	private static boolean canExtractElement(Object element, List<String> selectedObjectRegions) {
		if (element instanceof AbstractSectionContainer) {
			String regionRef = (String) ((AbstractSectionContainer) element).getStyle()
				.getPropertyValue(RegionProperties.REGION_REF);
			if (!selectedObjectRegions.contains(regionRef)) {
				selectedObjectRegions.add(regionRef);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if model object can be resolved.
	 * 
	 * @param selectedObjects
	 *            list of nodes
	 * @return true if model object can be resolved
	 */
	public static boolean canResolveModel(List<AbstractObject> selectedObjects) {
		// The model is the first selected node or that node's parent. It must not be the root,
		// must have no data URI, must be editable, and must have children.
		ModelObject model = null;
		if (selectedObjects.size() > 0) {
			AbstractObject o = selectedObjects.get(0);
			if (o instanceof ModelObject) {
				model = (ModelObject) o;
			} else if (o.getParent() instanceof ModelObject) {
				model = (ModelObject) o.getParent();
			}
		}
		if (model == null) {
			return false;
		}
		if (!isRootObject(model) && Utils.isEmpty(model.getDataUri()) && model.canBeEdited()
			&& Utils.isNotEmpty(model.getChildren())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the nearest parent <code>Part</code> of the argument object.
	 * 
	 * @param o
	 *            model node
	 * @return nearest parent <code>Part</code> of the argument object
	 */
	public static Part getNearestPart(AbstractObject o) {
		// Includes o itself. Only parts attached to a root count.
		while (o != null) {
			Object element = o.getElement();
			if (element instanceof Part && ((Part) element).getRoot() != null) {
				return (Part) element;
			}
			o = o.getParent();
		}
		return null;
	}

	/**
	 * Returns the nearest parent Object that contains a <code>Part</code>.
	 * 
	 * @param o
	 *            <code>AbstractObject</code>
	 * @return the nearest parent <code>AbstractObject</code>
	 */
	public static AbstractPartObject getNearestParentPartObject(AbstractObject o) {
		// Starts at the parent, so o itself never counts.
		AbstractObject object = o.getParent();
		while (object != null) {
			if (object instanceof AbstractPartObject) {
				return (AbstractPartObject) object;
			}
			object = object.getParent();
		}
		return null;
	}

	/**
	 * Checks if the given nodes can be deleted.
	 * 
	 * @param selectedObjects
	 *            selected nodes
	 * @return true if the given nodes can be deleted
	 */
	public static boolean canDelete(List<AbstractObject> selectedObjects) {
		// The order of these checks matters. It covers parent editability, columns only when
		// alone, no PartRef children, and no document or annotation nodes. Input-area and
		// guide-area contributions may only be deleted when the whole selection is of that kind,
		// so 2 guide contributions plus 1 other node gives 2 < 3 and returns false. Finally all
		// nodes must share the part found for the first one.
		if (selectedObjects.isEmpty()) {
			return false;
		}
		for (AbstractObject abstractObject : selectedObjects) {
			AbstractObject parent = abstractObject.getParent();
			if (parent != null && !parent.canBeEdited()) {
				return false;
			}
		}

		if (!checkTableColumns(selectedObjects)) {
			return false;
		}

		if (StructureTreeUtils.isPartRefChildSelected(selectedObjects)) {
			return false;
		}

		int inputInstances = 0;
		int guideInstances = 0;
		for (AbstractObject abstractObject : selectedObjects) {
			if (abstractObject instanceof AbstractInputAreaContributionObject) {
				inputInstances++;
			} else if (abstractObject instanceof AbstractGuideAreaContributionObject) {
				guideInstances++;
			} else if (abstractObject instanceof DocumentObject) {
				return false;
			} else if (abstractObject instanceof AbstractAnnotationObject) {
				return false;
			}
		}
		if (guideInstances > 0 && guideInstances < selectedObjects.size()) {
			return false;
		}
		if (inputInstances > 0 && inputInstances < selectedObjects.size()) {
			return false;
		}

		AbstractElementObject<?> uiParentPart = findUIContributionParentPart(selectedObjects.get(0));
		for (int i = 1; i < selectedObjects.size(); i++) {
			// all selected nodes must have the same part parent
			if (!uiParentPart.equals(findUIContributionParentPart(selectedObjects.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A table column may only be selected on its own.
	 */
	private static boolean checkTableColumns(List<AbstractObject> selectedObjects) {
		if (selectedObjects.size() > 1) {
			for (AbstractObject o : selectedObjects) {
				if (o instanceof ColumnObject) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts at the parent, so the object itself never counts. Returns null when no PartObject or
	 * RootPartObject is above it.
	 */
	private static AbstractElementObject<?> findUIContributionParentPart(AbstractObject abstractObject) {
		AbstractElementObject<?> result = null;
		if (abstractObject != null) {
			AbstractObject child = abstractObject;
			while (result == null && child != null) {
				AbstractObject parent = child.getParent();
				if ((parent instanceof PartObject) || (parent instanceof RootPartObject)) {
					result = (AbstractElementObject<?>) parent;
				} else {
					child = parent;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if <code>UIContributionObject</code> can be inserted.
	 * 
	 * @param selected
	 *            model node
	 * @return true if <code>UIContributionObject</code> can be inserted
	 */
	public static boolean canInsertUIContribution(AbstractObject selected) {
		// A part holds at most one UI contribution. A document directly under the root part uses
		// the root part's slot.
		if (selected instanceof PartObject) {
			Part part = ((PartObject) selected).getElement();
			if (part.getUIContribution() == null) {
				return true;
			}
		} else if (selected instanceof DocumentObject) {
			// check if we are selecting part root document
			AbstractObject parent = ((DocumentObject) selected).getParent();
			if (parent instanceof RootPartObject) {
				RootPart rootPart = ((RootPartObject) parent).getElement();
				if (rootPart.getUIContribution() == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a parent <code>PartObject</code> of the selected nodes can contain a new <code>Part</code> with the
	 * <code>visibleIf() = "else"</code>.
	 * 
	 * @param selectedObjects
	 *            selected nodes
	 * @return true if a parent <code>PartObject</code> of the selected nodes can contain a new <code>Part</code> with
	 *         the <code>visibleIf() = "else"</code>
	 */
	public static boolean canInsertConditionElse(List<AbstractObject> selectedObjects) {

		// The list must not be empty. A single selected part must be an editable condition whose
		// next sibling is not already "else", compared ignoring case. For any other selection, the
		// object just before the first selected one must be a condition, and the selection must be
		// consecutive siblings of that same editable parent.
		AbstractObject selectedObject = selectedObjects.get(0);
		if ((selectedObject instanceof AbstractPartObject) && selectedObjects.size() == 1) {
			AbstractPart selectedElement = (AbstractPart) selectedObject.getElement();

			// test if there already exists "else"
			if (isCondition(selectedElement) && selectedObject.canBeEdited()) {
				List<AbstractObject> parentChildren = selectedObject.getParent().getChildren();
				int selectedObjectIndex = parentChildren.indexOf(selectedObject);
				if (selectedObjectIndex != -1 && selectedObjectIndex < parentChildren.size() - 1) {
					AbstractObject nextSibling = parentChildren.get(selectedObjectIndex + 1);
					if (nextSibling instanceof AbstractPartObject) {
						AbstractPart siblingPart = (AbstractPart) nextSibling.getElement();
						String visibleIf = siblingPart.getVisibleIf();
						if (visibleIf != null && visibleIf.equalsIgnoreCase("else")) { //$NON-NLS-1$
							return false;
						}
					}
				}

				return true;
			}
		} else {
			AbstractObject parent = selectedObject.getParent();
			AbstractObject condition = null;

			int firstChildIndex = parent.indexOf(selectedObject);
			if (firstChildIndex > 0) {
				AbstractObject childObject = parent.getChildren().get(firstChildIndex - 1);
				if (childObject instanceof AbstractPartObject) {
					AbstractPart part = (AbstractPart) childObject.getElement();
					if (isCondition(part)) {
						condition = childObject;
					}
				}
				if (condition != null) {
					AbstractElementObject commonParent = getCommonParent(selectedObjects, true);
					if (commonParent != null && commonParent.equals(parent) && commonParent.canBeEdited()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Checks if a parent <code>PartObject</code> of the selected nodes can contain a new <code>Part</code> with the
	 * <code>switch() = "else"</code>.
	 * 
	 * @param selectedObjects
	 *            selected nodes
	 * @return true if a parent <code>PartObject</code> of the selected nodes can contain a new <code>Part</code> with
	 *         the <code>switch() = "else"</code>
	 */
	public static boolean canInsertSwitchElse(List<AbstractObject> selectedObjects) {

		// The list must not be empty. The next sibling's case script is checked for "else" before
		// checking that the selected part is an editable switch. A multiple selection follows the
		// same previous-sibling and consecutive-sibling rule as canInsertConditionElse.
		AbstractObject selectedObject = selectedObjects.get(0);
		if ((selectedObjects.size() == 1) && (selectedObject instanceof PartObject)) {
			// test if there already exists "else"
			List<AbstractObject> parentChildren = selectedObject.getParent().getChildren();
			int selectedObjectIndex = parentChildren.indexOf(selectedObject);
			if (selectedObjectIndex != -1 && selectedObjectIndex < parentChildren.size() - 1) {
				AbstractObject nextSibling = parentChildren.get(selectedObjectIndex + 1);
				if (nextSibling instanceof PartObject) {
					Part siblingPart = (Part) nextSibling.getElement();
					Script caseScript = siblingPart.getCase();
					if (caseScript != null && Utils.isNotEmpty(caseScript.getScript())) {
						if (caseScript.getScript().equalsIgnoreCase("else")) { //$NON-NLS-1$
							return false;
						}
					}
				}
			}
			Part part = ((PartObject) selectedObject).getElement();
			if (isSwitch(part) && selectedObject.canBeEdited()) {
				return true;
			}
		} else {
			AbstractObject parent = selectedObject.getParent();
			AbstractObject condition = null;

			int firstChildIndex = parent.indexOf(selectedObject);
			if (firstChildIndex > 0) {
				AbstractObject childObject = parent.getChildren().get(firstChildIndex - 1);
				if (childObject instanceof PartObject) {
					Part part = (Part) ((PartObject) childObject).getElement();
					if (isSwitch(part)) {
						condition = childObject;
					}
				}
				if (condition != null) {
					AbstractElementObject commonParent = getCommonParent(selectedObjects, true);
					if (commonParent != null && commonParent.equals(parent) && commonParent.canBeEdited()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Checks if the given <code>Part</code> is a condition.
	 * 
	 * @param part
	 *            the part
	 * @return true if the given <code>Part</code> is a condition
	 */
	public static boolean isCondition(AbstractPart part) {
		// A part is a condition when it has no forEach script and a non-empty visibleIf other than
		// "else" in any letter case.
		return (((part.getForEach() == null || Utils.isEmpty(part.getForEach().getScript())) && !Utils.isEmpty(part
			.getVisibleIf())) && !part.getVisibleIf().toLowerCase().equals("else")); //$NON-NLS-1$
	}

	/**
	 * Checks if the given <code>Part</code> is a switch. The part must not have a <code>forEach()</code> script and
	 * must have a <code>switch()</code> with a non-empty script other than "else".
	 * 
	 * @param part
	 *            the part
	 * @return true if the given <code>Part</code> is a switch
	 */
	public static boolean isSwitch(Part part) {
		return ((((part.getForEach() == null || Utils.isEmpty(part.getForEach().getScript())))
			&& (part.getSwitch() != null) && !Utils.isEmpty(part.getSwitch().getScript())) && !(part.getSwitch()
			.getScript().equalsIgnoreCase("else"))); //$NON-NLS-1$
	}

	/**
	 * Return first instance of selected element.
	 * 
	 * @param object
	 *            model node
	 * @return selected element
	 */
	public static AbstractPartInstance getCurrentInstance(AbstractObject object) {
		// For a ModelObject, its first child stands in for it, and an empty model gives null.
		if (object instanceof ModelObject) {
			List<AbstractObject> children = object.getChildren();
			if (children.isEmpty()) {
				return null;
			}
			object = children.get(0);
		}

		Part part = getNearestPart(object);
		if (part != null) {
			AbstractPartInstance[] partInstances = part.getPartInstanceIndex().getPartInstances(part);
			if (partInstances != null && partInstances.length > 0) {
				return partInstances[0];
			}
		}
		return null;
	}

	/**
	 * Checks if the given object is the root node in structure tree.
	 * 
	 * @param abstractObject
	 *            model node
	 * @return true if the given object is the root node in structure tree
	 */
	public static boolean isRootObject(AbstractObject abstractObject) {
		// A PartObject is compared through its parent, so a part directly under the root counts as
		// the root.
		AbstractElementObject rootObject = abstractObject.getEditor().getDesignerPage().getRootObject();
		if (abstractObject instanceof PartObject) {
			abstractObject = abstractObject.getParent();
		}
		return rootObject.equals(abstractObject);
	}

	/**
	 * Checks if selected node can be activated in WYSIWYG editor.
	 * 
	 * @param selectedObject
	 *            model node
	 * @param controller
	 *            WYSIWYG editor controller
	 * @return true if selected node can be activated in WYSIWYG editor
	 */
	public static boolean canActivateInEditor(AbstractObject selectedObject, ContentDesignerController controller) {
		// Inside a note, activation needs at least one span that references the note's id.
		// Elsewhere the node type must qualify, and the top-level container must have views in the
		// editor.
		if (selectedObject.getElement() instanceof AbstractElement
			&& ElementFinder.getParentElement((AbstractElement) selectedObject.getElement(), Note.class) != null) {
			Note note = (Note) ElementFinder.getParentElement((AbstractElement) selectedObject.getElement(), Note.class);
			List<Span> notesRef = ElementFinder.findNotesRef((Element) note.getRoot(), note.getId());
			if (notesRef.size() > 0) {
				return true;
			}
		} else {
			boolean emptyViews = false;
			if (selectedObject.getElement() instanceof Element) {
				ContainerElement parentContainer = ElementFinder
					.getTopLevelContainer((AbstractElement) selectedObject.getElement());
				emptyViews = controller.getElementViews((Element) parentContainer).isEmpty();
			}
			if (!(selectedObject instanceof SectionObject) && !(selectedObject instanceof DocumentObject)
				&& !(selectedObject instanceof AbstractPartExpressionsObject)
				&& ((selectedObject instanceof AbstractElementObject) || (selectedObject instanceof AbstractSpanItemObject))
				&& !emptyViews) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if selected node can be activated in source code.
	 * 
	 * @param selectedObject
	 *            model node
	 * @return true if selected node can be activated in source code
	 */
	public static boolean canActivateInSourceCode(AbstractObject selectedObject) {
		// Temporary elements cannot be shown. Other objects need a serializer registered for their
		// element's class.
		if (selectedObject == null) {
			return false;
		}

		Object element = selectedObject.getElement();
		if (selectedObject instanceof UIContributionObject) {
			return true;
		} else if (selectedObject instanceof AbstractInputAreaContributionObject) {
			return true;
		} else if (selectedObject instanceof AbstractGuideAreaContributionObject) {
			return true;
		} else if (selectedObject instanceof TranslationItemsObject) {
			return true;
		} else if (element instanceof AbstractElement) {
			return !((AbstractElement) element).isTemporary();
		} else if (SerializerRegistry.getInstance().getSerializerFactory(element.getClass()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the list of selected nodes can be moved.
	 * 
	 * @param selectedObjects
	 *            list of selected nodes
	 * @return true if the list of selected nodes can be moved
	 */
	public static boolean canMove(List<AbstractObject> selectedObjects) {
		// Contiguity is not required, but a common parent is, and it must not be the root object.
		AbstractElementObject parent = getCommonParent(selectedObjects, false);
		if (selectedObjects.isEmpty() || parent == null || parent instanceof RootObject
			|| existsUnmovableInSelection(selectedObjects) || !checkTableColumns(selectedObjects)) {
			return false;
		}

		return true;
	}

	private static boolean existsUnmovableInSelection(List<AbstractObject> selectedObjects) {
		for (AbstractObject object : selectedObjects) {
			if ((object instanceof OutputSettingsRefObject) || (object instanceof DynamicPartObject)
				|| (object instanceof FootnoteContainerObject) || (object instanceof EndnoteContainerObject)
				|| (object instanceof InlineLabelContainerObject)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the list of selected nodes can be extracted to output settings.
	 * 
	 * @param selectedObjects
	 *            list of selected nodes
	 * @return true if the list of selected nodes can be extracted to output settings
	 */
	public static boolean canExtractOutputSettings(List<AbstractObject> selectedObjects) {
		// Only the first selected node is checked.
		if (selectedObjects.isEmpty()) {
			return false;
		}
		AbstractObject selectedObject = selectedObjects.get(0);
		if ((selectedObject instanceof OutputSettingsObject) && selectedObject.canBeEdited()) {
			return true;
		}
		return false;
	}

	/**
	 * Traverses hierarchy of selected item and collects all <code>AbstractDataNodeDef</code> items.
	 * 
	 * @param model
	 *            selected structure tree item
	 * @param ignoreNodesOfStartElement
	 *            ignore start element children
	 * @param ignoreForEachOfStartElement
	 *            ignore the forEach of the start element
	 * @param addMetadata
	 *            add metadata node, if exists
	 * @return list of <code>AbstractDataNodeDef</code> items
	 */
	public static List<AbstractDataNodeDef> getDataNodeDefsFromStructureTree(Object model,
		boolean ignoreNodesOfStartElement, boolean ignoreForEachOfStartElement, boolean addMetadata) {
		// Returns a new empty list when no element can be derived. Target nodes additionally get
		// their forEach node definition.
		Element element = getElement(model);
		OutputSettings outputSettings = getOutputSettings(model);
		if (element == null) {
			return new ArrayList<AbstractDataNodeDef>();
		}
		List<AbstractDataNodeDef> dataNodeDefs = TonicWorkbenchCommonUtils.getDataNodeDefs(element, outputSettings,
			ignoreNodesOfStartElement, ignoreForEachOfStartElement, addMetadata);
		if (model instanceof TargetObject) {
			TonicWorkbenchCommonUtils.addTargetForEachNodeDef(dataNodeDefs, ((TargetObject) model).getForEach());
		}
		return dataNodeDefs;
	}

	/**
	 * Solves element for selected tree item
	 * 
	 * @param model
	 *            selected structure tree item
	 * @return element of selected tree item
	 */
	private static Element getElement(Object model) {
		// The first matching branch wins. A target resolves to its element's grandparent, while
		// output settings and their references resolve to their element's parent.
		Element element = null;
		if (model instanceof AbstractElementObject) {
			element = ((AbstractElementObject) model).getElement();
		} else if (model instanceof AbstractSpanItemObject) {
			element = (Element) ((AbstractSpanItemObject) model).getSpan();
		} else if (model instanceof TargetObject) {
			element = ((TargetObject) model).getElement().getParent().getParent();
		} else if (model instanceof OutputSettingsObject) {
			element = ((OutputSettingsObject) model).getElement().getParent();
		} else if (model instanceof Element) {
			element = (Element) model;
		} else if (model instanceof OutputSettingsRefObject) {
			element = ((OutputSettingsRefObject) model).getElement().getParent();
		}
		return element;
	}

	/**
	 * Solves output settings for selected tree item
	 * 
	 * @param model
	 *            selected structure tree item
	 * @return output settings element of selected tree item
	 */
	private static OutputSettings getOutputSettings(Object model) {
		OutputSettings outputSettings = null;
		if (model instanceof OutputSettingsObject) {
			outputSettings = ((OutputSettingsObject) model).getElement();
		} else if (model instanceof OutputSettingsRefObject) {
			outputSettings = (((OutputSettingsRefObject) model).getElement().getOutputSettings());
		}
		return outputSettings;
	}

	/**
	 * Checks if this object is in editable extension definition.
	 * 
	 * @return true if this object is in editable extension definition
	 */
	public static boolean isEditableExtensionDef(Object checkedObject, Class extensionType) {
		if (extensionType.isInstance(checkedObject) && checkedObject instanceof ExtensionDefObject
			&& ((ExtensionDefObject) checkedObject).isEditable()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if this object could be holder of extension definition.
	 * 
	 * @return true, if this object could be holder of extension definition
	 */
	public static boolean canBeExtensionDefInsertedInto(Object checkedObject) {
		if (checkedObject instanceof AbstractObject && ((AbstractObject) checkedObject).isFromReferencedResource()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if any <code>NoteContainer</code> element (footnote or endnote container) can be inserted into
	 * <code>AbstractObject</code> parent element.
	 * 
	 * @param parentObject
	 *            parent object for note container
	 * @param type
	 *            type of <code>NoteContainer</code> that is to be inserted
	 * @return true, if <code>NoteContainer</code> can be inserted into
	 */
	public static boolean canInsertNoteContainer(Object parentObject, NoteType type) {
		// Only sections accept note containers, and each type may appear once. Any type other than
		// FOOTNOTE is checked against the endnote container.
		if (parentObject instanceof SectionObject) {
			Section section = ((SectionObject) parentObject).getElement();
			return NoteType.FOOTNOTE.equals(type) ? (section.getFootnoteContainer() == null) : (section
				.getEndnoteContainer() == null);
		}
		return false;
	}

	/**
	 * Returns metadata node definition.
	 * 
	 * @param model
	 *            <code>Object</code> model node
	 * @return the metadata node definition
	 */
	public static AbstractDataNodeDef getMetadataDef(Object model) {
		Element element = getElement(model);
		if (element == null) {
			return null;
		}
		return element.getRoot().getRootPart().getMetadataNodeDef();
	}

	/**
	 * Checks if a list of <code>AbstractObject</code> nodes contains a <code>MarkerObject</code>.
	 * 
	 * @param objects
	 *            List of <code>AbstractObject</code> nodes
	 * @return true, if any of the <code>AbstractObject</code> objects is, or contains <code>MarkerObject</code> node
	 */
	public static boolean containsMarker(List<AbstractObject> objects) {
		// Span items count only if they are markers themselves. Element nodes are searched in
		// depth through ElementFinder.
		if (!Utils.isEmpty(objects)) {
			for (AbstractObject abstractObject : objects) {
				if (abstractObject instanceof AbstractSpanItemObject) {
					if (abstractObject instanceof MarkerObject) {
						return true;
					}
				} else if (abstractObject instanceof AbstractElementObject) {
					AbstractElementObject abstractElementObject = (AbstractElementObject) abstractObject;
					AbstractElement element = abstractElementObject.getElement();
					if (ElementFinder.containsMarker(element)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean canInsertPartLogic(AbstractObject parent, List<AbstractObject> selectedObjects) {
		if (canInsertLogic(parent) && isLogicInsertionCompatible(parent) && !containsUIContributions(selectedObjects)
			&& !containsOutputSettingsRef(selectedObjects) && !containsTranslations(selectedObjects)
			&& !containsTableHeaderFooter(selectedObjects) && !containsTableColumn(selectedObjects)) {
			return true;
		}
		return false;
	}

	/**
	 * An empty selection passes the part-selector-children check, because no element fails it.
	 */
	public static boolean canInsertPartSelectorLogic(AbstractObject parent, List<AbstractObject> selectedObjects) {
		if (canInsertLogic(parent) && isPartSelectorInsertionCompatible(parent)
			&& containsOnlyPartSelectorChildren(selectedObjects)) {
			return true;
		}
		return false;
	}

	/**
	 * Model and root part nodes never take logic, and the parent must be editable.
	 */
	private static boolean canInsertLogic(AbstractObject parent) {
		if (parent != null && !(parent instanceof ModelObject) && !(parent instanceof RootPartObject)
			&& parent.canBeEdited()) {
			return true;
		}
		return false;
	}

	private static boolean isLogicInsertionCompatible(AbstractObject abstractObject) {
		if (abstractObject != null) {
			Object element = abstractObject.getElement();
			if (element instanceof AbstractElement) {
				Class<? extends AbstractElement> partClass = TonicDOMUtils
					.findPartElementClass((AbstractElement) element);
				if (partClass != null) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPartSelectorInsertionCompatible(AbstractObject abstractObject) {
		if (abstractObject != null) {
			Object element = abstractObject.getElement();
			if (element instanceof AbstractElement) {
				Class<? extends AbstractElement> partClass = TonicDOMUtils.findPartSelectorClass((AbstractElement) element);
				if (partClass != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if elements can be edited
	 * 
	 * @param selectedObjects
	 *            <code>AbstractObject</code> nodes list
	 * @return true, if any <code>AbstractObject</code> node is editable
	 */
	public static boolean canBeEdited(List<AbstractObject> selectedObjects) {
		// True if at least one node is editable. An empty list gives false.
		for (AbstractObject abstractObject : selectedObjects) {
			if (abstractObject.canBeEdited()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds <code>AbstractSpanItemObject</code> by <code>spanItemId</code>.
	 * 
	 * @param spanObject
	 *            object to search in
	 * @param spanItemId
	 *            <code>spanItemId</code>
	 * @return <code>AbstractSpanItemObject</code> with given <code>spanItemId</code>, if found
	 */
	public static AbstractSpanItemObject findSpanItemObjectById(ISpanItemParentObject spanObject, int spanItemId) {
		// Searches depth-first. It descends only into span items that are also span item parents,
		// and only when their own id does not match.
		List<AbstractObject> children = spanObject.getChildren();
		if (!Utils.isEmpty(children)) {
			for (AbstractObject child : children) {
				if (child instanceof AbstractSpanItemObject) {
					if (((AbstractSpanItemObject) child).getElement().getSpanItemId() == spanItemId) {
						return ((AbstractSpanItemObject) child);
					} else if (child instanceof ISpanItemParentObject) {
						AbstractSpanItemObject result = findSpanItemObjectById((ISpanItemParentObject) child,
							spanItemId);
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the list of span items that appear in span from the beginning up to targetItemObject (from = false) or
	 * from targetItemObject up to the end (from = true), targetItemObject included.
	 * 
	 * @param spanObject
	 *            the span
	 * @param targetItemObject
	 *            span item
	 * @param from
	 *            true, if the items from targetItemObject on are returned; false, if the items up to targetItemObject
	 *            are returned
	 * @return the span items list
	 */
	public static List<AbstractSpanItemObject> getSpanItemObjects(SpanObject spanObject,
		AbstractSpanItemObject targetItemObject, boolean from) {
		// The flag flips when the target is met, and the target itself is always added. With
		// children a, b, T, c, from == false yields [a, b, T] and from == true yields [T, c]. If
		// the target is absent, from == false returns every item and from == true returns an empty
		// list.
		boolean select = !from;
		List<AbstractSpanItemObject> result = new ArrayList<AbstractSpanItemObject>();
		for (AbstractObject childObject : spanObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				if (targetItemObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					select = !select;
				} else if (select) {
					result.add((AbstractSpanItemObject) childObject);
				}
				if (childObject instanceof MarkerObject) {
					// A marker is added or skipped like any item, and then its children are walked
					// with the current flag. The flag it returns continues the walk, so nested
					// items are handled in document order.
					select = getSpanItemObjects((MarkerObject) childObject, targetItemObject, select, result);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the selection flag as it stands after the marker's content, including the content of
	 * nested markers.
	 */
	private static boolean getSpanItemObjects(MarkerObject markerObject, AbstractSpanItemObject targetItemObject,
		boolean select, List<AbstractSpanItemObject> result) {

		for (AbstractObject childObject : markerObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				if (targetItemObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					select = !select;
				} else if (select) {
					result.add((AbstractSpanItemObject) childObject);
				}
				if (childObject instanceof MarkerObject) {
					select = getSpanItemObjects((MarkerObject) childObject, targetItemObject, select, result);
				}
			}
		}
		return select;

	}

	/**
	 * Returns the list of span items that appear in span.
	 * 
	 * @param selectedObject
	 *            the span
	 * @return the span items list
	 */
	public static List<AbstractSpanItemObject> getAllSpanItemObjects(SpanObject selectedObject) {
		// Markers come before their contents, and nested markers are flattened in document order.
		List<AbstractSpanItemObject> result = new ArrayList<AbstractSpanItemObject>();
		for (AbstractObject childObject : selectedObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				result.add((AbstractSpanItemObject) childObject);
			}
			if (childObject instanceof MarkerObject) {
				result.addAll(getAllMarkerSpanItemObjects((MarkerObject) childObject));
			}
		}
		return result;
	}

	public static List<AbstractSpanItemObject> getAllMarkerSpanItemObjects(MarkerObject markerObject) {
		List<AbstractSpanItemObject> result = new ArrayList<AbstractSpanItemObject>();
		for (AbstractObject childObject : markerObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				result.add((AbstractSpanItemObject) childObject);
			}
			if (childObject instanceof MarkerObject) {
				result.addAll(getAllMarkerSpanItemObjects((MarkerObject) childObject));
			}
		}
		return result;

	}

	/**
	 * Returns the list of span items that appear in sequence between startObject (including) and endObject (including).
	 * 
	 * @param spanObject
	 *            the span
	 * @param startObject
	 *            starting span item
	 * @param endObject
	 *            ending span item
	 * @return the span items list
	 */
	public static List<AbstractSpanItemObject> getSpanItemObjects(SpanObject spanObject,
		AbstractSpanItemObject startObject, AbstractSpanItemObject endObject) {
		// The range is inclusive. When startObject equals endObject, exactly that one item is
		// returned. If endObject comes before startObject, the end switches the flag off before
		// the start switches it on, so the items from startObject to the end of the span are
		// returned.
		boolean select = false;
		List<AbstractSpanItemObject> result = new ArrayList<AbstractSpanItemObject>();
		for (AbstractObject childObject : spanObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				if (startObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					if (!endObject.equals(childObject)) {
						select = true;
					}
				} else if (endObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					select = false;
				} else if (select) {
					result.add((AbstractSpanItemObject) childObject);
				}
				if (childObject instanceof MarkerObject) {
					select = getSpanItemObjects((MarkerObject) childObject, startObject, endObject, select, result);
				}
			}
		}
		return result;
	}

	/**
	 * This helper looks at the marker's direct children only. It returns the flag state so the
	 * caller can continue after the marker.
	 */
	private static boolean getSpanItemObjects(MarkerObject markerObject, AbstractSpanItemObject startObject,
		AbstractSpanItemObject endObject, boolean select, List<AbstractSpanItemObject> result) {

		for (AbstractObject childObject : markerObject.getChildren()) {
			if (childObject instanceof AbstractSpanItemObject) {
				if (startObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					if (!endObject.equals(childObject)) {
						select = true;
					}
				} else if (endObject.equals(childObject)) {
					result.add((AbstractSpanItemObject) childObject);
					select = false;
				} else if (select) {
					result.add((AbstractSpanItemObject) childObject);
				}
			}
		}
		return select;

	}

	/**
	 * An empty list gives true.
	 */
	private static boolean containsOnlyPartSelectorChildren(List<AbstractObject> selectedObjects) {
		for (AbstractObject selected : selectedObjects) {
			if (!(selected.getElement() instanceof PartSelectorChild)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scrolls the tree horizontally so that the given item becomes visible, using internal Win32 members of the tree.
	 * 
	 * @param tree
	 *            the tree
	 * @param item
	 *            the item to show
	 */
	public static void fixedShowItem(Tree tree, TreeItem item) throws NoSuchFieldException, SecurityException,
		IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// Reads the private Tree field "hwndParent" and looks up the private methods
		// setScrollWidth and forceResize through reflection. The win32 OS, RECT, POINT and
		// SCROLLINFO classes tie this method to the Windows build of SWT. All three lookups run
		// before the hwndParent check, so a missing member throws even when nothing would be
		// scrolled.
		Field field = Tree.class.getDeclaredField("hwndParent"); //$NON-NLS-1$
		field.setAccessible(true);
		// The cast requires the field to be declared long. Any other type fails here with a
		// ClassCastException.
		long hwndParent = ((Long) field.get(tree)).longValue();
		Method setScrollWidth = Tree.class.getDeclaredMethod("setScrollWidth"); //$NON-NLS-1$
		setScrollWidth.setAccessible(true);
		Method forceResize = Control.class.getDeclaredMethod("forceResize"); //$NON-NLS-1$
		forceResize.setAccessible(true);

		// A zero handle means there is no parent window to scroll, and the method does nothing.
		if (hwndParent != 0) {
			RECT itemRect = new RECT();
			// The true flag asks Win32 for the rectangle of the item's text rather than the whole
			// row. Nothing is scrolled if the item has no rectangle, for example when it is not
			// currently displayed.
			if (OS.TreeView_GetItemRect(tree.handle, item.handle, itemRect, true)) {
				forceResize.invoke(tree);
				RECT rect = new RECT();
				OS.GetClientRect(hwndParent, rect);
				// The parent's client area is mapped into tree coordinates. The RECT is passed as
				// two points, which is why the count is 2.
				OS.MapWindowPoints(hwndParent, tree.handle, rect, 2);
				POINT pt = new POINT();
				pt.x = itemRect.left;
				pt.y = itemRect.top;
				// Scrolling happens only when both the top-left and the bottom-left corner of the
				// item lie outside the visible area.
				if (!OS.PtInRect(rect, pt)) {
					pt.y = itemRect.bottom;
					if (!OS.PtInRect(rect, pt)) {
						SCROLLINFO info = new SCROLLINFO();
						info.cbSize = SCROLLINFO.sizeof;
						info.fMask = OS.SIF_POS;
						// Scrolls so the item starts one pixel after the left edge, clamped at
						// zero. For example, a left edge of 250 gives position 249, and 0 stays 0.
						info.nPos = Math.max(0, pt.x - 1);
						OS.SetScrollInfo(hwndParent, OS.SB_HORZ, info, true);
						// The scroll width is recomputed after the position changes, using the
						// private Tree method.
						setScrollWidth.invoke(tree);
					}
				}
			}
		}
	}

	/**
	 * Finds all corresponding <code>PartObject</code> cases for the given switch <code>PartObject</code>.
	 * 
	 * @param partSwitchObject
	 *            switch <code>PartObject</code>
	 * @return list of case <code>PartObject</code>'s
	 */
	public static List<PartObject> getSwitchCases(PartObject partSwitchObject) {
		// Collects parts with a non-empty case script below the switch. The search passes through
		// non-part elements but never descends into any part, so the cases of nested switches are
		// not collected.
		List<PartObject> result = new ArrayList<PartObject>();
		searchForCaseObjects(partSwitchObject, result);
		return result;
	}

	private static void searchForCaseObjects(AbstractElementObject parent, List<PartObject> result) {
		List<AbstractObject> children = parent.getChildren();
		for (AbstractObject child : children) {
			if (child instanceof AbstractElementObject) {
				if (child instanceof PartObject && ((Part) child.getElement()).getCase() != null
					&& !Utils.isEmpty(((Part) child.getElement()).getCase().getScript())) {
					result.add((PartObject) child);
				} else if (!(child instanceof AbstractPartObject)) {
					searchForCaseObjects((AbstractElementObject) child, result);
				}
			}
		}
	}

	/**
	 * Returns the switch <code>PartObject</code> for the given case <code>PartObject</code>.
	 * 
	 * @param casePartObject
	 *            case <code>PartObject</code>
	 * @return switch <code>PartObject</code>
	 */
	public static PartObject getPartSwitchObject(PartObject casePartObject) {
		// Only the nearest part ancestor is considered. Any part in between that is not a switch
		// makes the result null.
		AbstractObject parent = casePartObject.getParent();
		while (parent != null) {
			if (parent instanceof PartObject && ((Part) parent.getElement()).getSwitch() != null
				&& !Utils.isEmpty(((Part) parent.getElement()).getSwitch().getScript())) {
				return (PartObject) parent;
			} else if (parent instanceof AbstractPartObject) {
				return null;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns -1 when the object is not a UI contribution. When lastPosition is set, dropTarget
	 * itself is the parent. Outside a contribution, the arithmetic treats input-area children as a
	 * leading block. With children [I1, I2, G1], a guide contribution dropped after G1 gets 2 + 1
	 * - 2 = 1, and an input area at the last position gets 2.
	 */
	public static int solveUIContributionIndex(AbstractObject dropTarget, AbstractObject objectToInsert,
		boolean after, boolean lastPosition) {
		if (!(objectToInsert instanceof AbstractUIContributionObject)) {
			return -1;
		}
		AbstractObject parent = lastPosition ? dropTarget : dropTarget.getParent();
		if (parent instanceof AbstractUIContributionObject) {
			if (lastPosition) {
				return parent.getChildren().size();
			} else {
				return parent.getChildren().indexOf(dropTarget) + (after ? 1 : 0);
			}
		} else {
			int inputAreaChildrenSize = 0;
			for (AbstractObject uiChild : parent.getChildren()) {
				if (uiChild instanceof AbstractInputAreaContributionObject) {
					inputAreaChildrenSize++;
				}
			}
			if (objectToInsert instanceof AbstractGuideAreaContributionObject) {
				if (lastPosition) {
					return parent.getChildren().size() - inputAreaChildrenSize;
				} else {
					return parent.getChildren().indexOf(dropTarget) + (after ? 1 : 0) - inputAreaChildrenSize;
				}
			} else {
				if (lastPosition) {
					return inputAreaChildrenSize;
				} else {
					return parent.getChildren().indexOf(dropTarget) + (after ? 1 : 0);
				}
			}
		}
	}
}
