/*
 * Holds an ordered list of dialog-object children and links each added child to its parent when
 * the holder is itself a dialog object, so a plain container yields root nodes whose paths start
 * afresh. Lookup, reordering and sorting act on direct children only, matched by name.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataNodeDialogObjectContainer
{
	private List<AbstractDataNodeDialogObject> mChildren = new ArrayList<>();

	public DataNodeDialogObjectContainer()
	{
	}

	public DataNodeDialogObjectContainer(List<AbstractDataNodeDialogObject> children)
	{
		// Copies the list but, unlike addChild, sets no parent on the given children.
		mChildren = new ArrayList<>(children);
	}

	public void addChild(AbstractDataNodeDialogObject node)
	{
		mChildren.add(node);
		if (this instanceof AbstractDataNodeDialogObject) {
			node.setParent((AbstractDataNodeDialogObject) this);
		}
	}

	public List<AbstractDataNodeDialogObject> getChildren()
	{
		// Returns a copy, so callers reorder children only through moveChildToEnd and
		// sortChildren.
		return new ArrayList<>(mChildren);
	}

	/**
	 * Returns the first direct child whose name matches the given name, ignoring case.
	 */
	public AbstractDataNodeDialogObject getChild(final String childName)
	{
		if (childName != null) {
			for (AbstractDataNodeDialogObject child : mChildren) {
				if (childName.equalsIgnoreCase(child.getName())) {
					return child;
				}
			}
		}
		return null;
	}

	public boolean containsChild(final String childName)
	{
		return getChild(childName)!=null;
	}

	public void moveChildToEnd(final String childName)
	{
		// Name matching is case-insensitive and takes the first match only, so of two "Metadata"
		// children just one moves.
		AbstractDataNodeDialogObject child = getChild(childName);
		if (child!=null) {
			mChildren.remove(child);
			mChildren.add(child);
		}
	}

	public void sortChildren(Comparator<AbstractDataNodeDialogObject> comparator)
	{
		mChildren.sort(comparator);
	}
}
