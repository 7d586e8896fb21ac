/*
 * Builds, searches and orders trees of dialog objects. Trees come either from data definitions,
 * recursing depth-first through each definition's children, or from fixed root nodes such as
 * "system", "document" and "current". Expression lookup lower-cases the expression once, then
 * descends only into nodes whose "$"-path is a prefix of it, optionally falling back to the
 * deepest matching ancestor. sort puts loop nodes first among direct children and then moves a
 * "Metadata" child last.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataNodeDialogObjectUtils
{
	private static class DialogObjectSortComparator implements Comparator<AbstractDataNodeDialogObject>
	{
		@Override
		public int compare(AbstractDataNodeDialogObject o1, AbstractDataNodeDialogObject o2)
		{
			// Negating both flags makes loop nodes (false) compare before the others; List.sort is
			// stable, so [a, loopB, c] becomes [loopB, a, c].
			int compare = Boolean.compare(!o1.isLoopNode(), !o2.isLoopNode());
			return compare;
		}
	}

	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(DataNodeDialogObjectContainer input, String expression)
	{
		return findDataNodeDialogObjectByExpression(input, expression, false);
	}

	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(DataNodeDialogObjectContainer input, String expression, boolean enablePartialMatch)
	{
		if (input==null || expression==null) {
			return null;
		}

		// The node-level search lower-cases each path and tests startsWith case-sensitively, so
		// the overloads that take a parentPath expect an already lower-case expression.
		expression = expression.toLowerCase();

		return findDataNodeDialogObjectByExpression(input, null, expression, enablePartialMatch);
	}

	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(DataNodeDialogObjectContainer input, String parentPath, String expression)
	{
		return findDataNodeDialogObjectByExpression(input, parentPath, expression, false);
	}

	/**
	 * TODO: Move into DataNodeDialogObjectContainer?
	 *
	 * ISSUE: Suppose only "$sales.exchangeRate" -> Node exists for "$sales.exchangeRate.USD"?
	 */
	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(DataNodeDialogObjectContainer input, String parentPath, String expression, boolean enablePartialMatch)
	{
		// Returns the first child subtree that yields a match, in child order; input must not be
		// null here.
		for (AbstractDataNodeDialogObject child : input.getChildren()) {
			AbstractDataNodeDialogObject objectByExpression = findDataNodeDialogObjectByExpression(child, parentPath, expression, enablePartialMatch);
			if (objectByExpression!=null) {
				return objectByExpression;
			}
		}

		return null;
	}

	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(AbstractDataNodeDialogObject dialogObject, String parentPath, String expression)
	{
		return findDataNodeDialogObjectByExpression(dialogObject, parentPath, expression, false);
	}

	public static AbstractDataNodeDialogObject findDataNodeDialogObjectByExpression(AbstractDataNodeDialogObject dialogObject, String parentPath, String expression, boolean enablePartialMatch)
	{
		// The path is rebuilt from parentPath at each level rather than via getPath, so parent
		// links need not be set.
		String path = appendPath(parentPath, dialogObject);
		path = path.toLowerCase();

		// Check if exact match exists
		if (path.equalsIgnoreCase(expression)) {
			return dialogObject;
		}

		// If path is prefix of expression check children recursively
		if (expression.startsWith(path + ".")) {
			// The cast selects the container overload, which iterates this node's children with
			// the lower-cased path as their parent path.
			AbstractDataNodeDialogObject result = findDataNodeDialogObjectByExpression((DataNodeDialogObjectContainer) dialogObject, path, expression, enablePartialMatch);

			//
			// If partial match is enabled and no deeper result has been found return current node
			//
			if (enablePartialMatch && result == null) {
				result = dialogObject;
			}

			return result;
		}

		return null;
	}

	public static DataNodeDialogObjectContainer concatUniqueName(DataNodeDialogObjectContainer... containers)
	{
		DataNodeDialogObjectContainer result = new DataNodeDialogObjectContainer();

		int size = containers.length;
		for (int i=0; i < size; i++) {
			for (AbstractDataNodeDialogObject child : containers[i].getChildren()) {
				// Earlier containers win on a case-insensitive name clash: [x, Y] and [y, z] give
				// [x, Y, z]. The same child objects are added, and since the result is a plain
				// container their parents stay unchanged.
				if (!result.containsChild(child.getName())) {
					result.addChild(child);
				}
			}
		}

		return result;
	}

	public static String appendPath(String parentPath, AbstractDataNodeDialogObject object)
	{
		String path;
		// An empty parent starts a root path: parent "" with item address gives "$address", parent
		// "$customer" gives "$customer.address".
		if (Utils.isEmpty(parentPath)) {
			path = "$"+object.getPathItem();
		} else {
			// TODO Use PathUtils or similar
			path = parentPath+"."+object.getPathItem();
		}
		return path;
	}

	public static DataNodeDefDialogObject createDialogObjectTreeFromDefinition(AbstractDataNodeDef definition)
	{
		DataNodeDefDialogObject result = new DataNodeDefDialogObject(definition);
		// Raw Iterable, as the element type of getChildren is not declared here.
		Iterable children = definition.getChildren();
		createDialogObjectTreeFromDefinitions(result, children);
		return result;
	}

	public static DataNodeDialogObjectContainer createDialogObjectTreeFromDefinitions(List<AbstractDataNodeDef> definitions)
	{
		DataNodeDialogObjectContainer result = new DataNodeDialogObjectContainer();
		createDialogObjectTreeFromDefinitions(result, definitions);
		return result;
	}

	public static void createDialogObjectTreeFromDefinitions(DataNodeDialogObjectContainer parent, Iterable<AbstractDataNodeDef> definitions)
	{
		for (AbstractDataNodeDef def : definitions) {
			DataNodeDefDialogObject dialogObject = new DataNodeDefDialogObject(def);
			// Adding before recursing links the child's parent, so later getPath calls resolve
			// through this tree.
			parent.addChild(dialogObject);
			Iterable children = def.getChildren();
			createDialogObjectTreeFromDefinitions(dialogObject, children);
		}
	}

	public static final void sort(DataNodeDialogObjectContainer container)
	{
		// Only the direct children are reordered; Metadata is moved after sorting so it ends last
		// even if it is a loop node.
		container.sortChildren(new DialogObjectSortComparator());
		moveMetadataToEnd(container);
	}

	private static void moveMetadataToEnd(DataNodeDialogObjectContainer container)
	{
		container.moveChildToEnd("Metadata");
	}

	
	
	/*
	 * TODO: Move out of here. Does mtext-tonic-workbench-common require mtext-client? Otherwise move to worker.
	 * 
	 */
	public static List<AbstractDataNodeDialogObject> findCurrentUserDialogObjects() throws UserLoadPendingException
	{
		UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);
		// Without registered UserInformation the result is null, not an empty list.
		if(userInformation != null) {
			DataWithDefinition currentUserDataWithDefinition = userInformation.getCurrentUserDataWithDefinition();
			// The user's data definition becomes the only top-level node, left without a parent,
			// so the returned list holds just that root.
			DataNodeDialogObjectContainer container = createDialogObjectTreeFromDefinitions(Collections.singletonList(currentUserDataWithDefinition.getData().getDefinition()));
			DataNodeDialogObjectUtils.sort(container);
			return container.getChildren();
		}
		return null;
	}

	public static List<AbstractDataNodeDialogObject> getRegressionTestObjects()
	{
		AbstractDataNodeDef rootDef = DataNodeDef.builder().setName("regressionTest").setDataType(DataType.BOOLEAN).build();
		AbstractDataNodeDialogObject node = new DataNodeDefDialogObject(rootDef);
		return Arrays.asList(node);
	}

	/**
	 * This method uses {@link SystemScriptable} to load all currently supported system: functions dynamically into the ui
	 */
	public static List<AbstractDataNodeDialogObject> getSystemObjects()
	{
		AbstractDataNodeDef rootDef = DataNodeDef.builder().setName("system").build();
		AbstractDataNodeDialogObject node = new DataNodeDefDialogObject(rootDef);

		// One child per SystemScriptableProperties constant in declaration order; with no
		// parameters added each name stays bare, giving paths like "$system.<name>".
		for (SystemScriptable.SystemScriptableProperties property : SystemScriptable.SystemScriptableProperties.values()) {
			AbstractDataNodeDef propDef = DataNodeDef.builder().setName(property.getName()).build();
			JavaScriptProposalObject prop = new JavaScriptProposalObject(propDef);
			node.addChild(prop);
		}

		// Arrays.asList gives a fixed-size list.
		return Arrays.asList(node);
	}
	
	public static List<AbstractDataNodeDialogObject> getDocumentObjects()
	{
		AbstractDataNodeDef rootDef = DataNodeDef.builder().setName("document").setDataType(DataType.TEXT).build();
		AbstractDataNodeDialogObject node = new DataNodeDefDialogObject(rootDef);
		return Arrays.asList(node);
	}

	public static List<AbstractDataNodeDialogObject> getCurrentObjects()
	{
		AbstractDataNodeDef rootDef = DataNodeDef.builder().setName("current").setDataType(DataType.TEXT).build();
		AbstractDataNodeDialogObject node = new DataNodeDefDialogObject(rootDef);
		return Arrays.asList(node);
	}
}
