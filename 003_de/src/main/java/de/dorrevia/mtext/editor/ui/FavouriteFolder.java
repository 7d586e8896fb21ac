/*
 * Holds one node of a favourites tree: a folder with an ident, name, description, shortcut and
 * access rights, plus ordered lists of subfolders and favourite items. Adding a child or item sets
 * its back reference (parent or folder) and removing clears it, which lets getPath walk upward to
 * the topmost ancestor. Index paths link nodes to positions: getPathIndices builds one from the
 * top, and childFromPath or itemFromPath follow one down. The modified state lives only in items,
 * and folders set and query it recursively, while clone and assign build deep copies of a subtree.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.model.ClipboardFormat;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class FavouriteFolder implements Cloneable, Serializable {
	private static final long serialVersionUID = 3472084263159337441L;
	
	private FavouriteFolder mParent;
	private final String mIdent;
	private String mName;
	private String mDescription;
	private Shortcut mShortcut;
	private final AccessRights mAccessRights;
	private ArrayList<FavouriteFolder> mChildren;
	private ArrayList<Favourite> mItems;

	/**
	 * Leaves the ident null, grants full rights and leaves the name and both lists null, so the
	 * lists must be set before any child or item method runs on an instance made here.
	 */
	FavouriteFolder() {
		mIdent = null;
		mAccessRights = AccessRights.FULL_RIGHTS;
	}
	
	FavouriteFolder(String ident, String name, String description, Shortcut shortcut, AccessRights accessRights) {
		mIdent = ident;
		mName = name;
		mDescription = description;
		mShortcut = shortcut;
		mAccessRights = accessRights;
		
		mChildren = new ArrayList<>();
		mItems = new ArrayList<>();
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Shortcut getShortcut() {
		return mShortcut;
	}

	public void setShortcut(Shortcut shortcut) {
		mShortcut = shortcut;
	}
	
	public String getIdent() {
		return mIdent;
	}

	public int getChildCount() {
		return mChildren.size();
	}
	
	public FavouriteFolder getChild(int index) {
		return mChildren.get(index);
	}
	
	/**
	 * Sets the child's parent to this folder but does not take the child out of a previous
	 * parent's list, so call removeChild on the old parent first when moving a folder.
	 */
	public void addChild(FavouriteFolder child) {
		mChildren.add(child);
		child.setParent(this);
	}
	
	public void addChild(int index, FavouriteFolder child) {
		mChildren.add(index, child);
		child.setParent(this);
	}
	
	public int getItemCount() {
		return mItems.size();
	}
	
	public Favourite getItem(int index) {
		return mItems.get(index);
	}
	
	/**
	 * As with addChild, the item's folder reference is overwritten, but the item stays in any old
	 * folder's list.
	 */
	public void addItem(Favourite item) {
		mItems.add(item);
		item.setFolder(this);
	}

	public void addItem(int insertIdx, Favourite item) {
		mItems.add(insertIdx, item);
		item.setFolder(this);
	}

	public boolean isPermissionGranted(AccessPermission permission) {
		return mAccessRights.isPermissionGranted(permission);
	}
	
	public int indexOfChild(FavouriteFolder child) {
		return mChildren.indexOf(child);
	}

	public int indexOfItem(Favourite item) {
		return mItems.indexOf(item);
	}

	public FavouriteFolder getParent() {
		return mParent;
	}
	
	private void setParent(FavouriteFolder parent) {
		mParent = parent;
	}
	
	/**
	 * A folder counts as root only by having no parent, so a folder detached with removeChild also
	 * reports true.
	 */
	public boolean isRoot() {
		if (mParent == null)
			return true;
		return false;
	}

	/**
	 * Clears the item's folder reference even when the item was not in this folder's list.
	 */
	public void removeItem(Favourite fav) {
		mItems.remove(fav);
		fav.setFolder(null);
	}

	public void removeChild(FavouriteFolder folder) {
		mChildren.remove(folder);
		folder.setParent(null);
	}

	/**
	 * Returns the first direct child whose name equals the argument, or null when none matches.
	 */
	public FavouriteFolder childByName(String name) {
		int cnt = getChildCount();
		for (int i = 0; i<cnt; i++) {
			FavouriteFolder result = getChild(i);
			if (result.getName().equals(name))
				return result;
		}
		return null;
	}
	
	/**
	 * Uniqueness is checked only among this folder's direct items, and newItemIdent relies on
	 * this.
	 */
	private boolean itemIdentInUse(String ident) {
		int cnt = getItemCount();
		for (int i = 0; i<cnt; i++) {
			if (ident.equals(getItem(i).getIdent()))
				return true;
		}
		return false;
	}

	private boolean childIdentInUse(String ident) {
		int cnt = getChildCount();
		for (int i = 0; i<cnt; i++) {
			if (ident.equals(getChild(i).getIdent()))
				return true;
		}
		return false;
	}
	
	/**
	 * Draws random ints, takes the absolute value and renders it as lowercase hex (255 gives
	 * "ff"), retrying until the ident is unused among this folder's items.
	 */
	@SuppressFBWarnings(value="SECPR")
	private String newItemIdent() {
		Random rnd = new Random();
		String ident;
		do {
			int id = Math.abs(rnd.nextInt());
			ident = Integer.toHexString(id);
		} while (itemIdentInUse(ident));
		return ident;
	}

	/**
	 * Same scheme as newItemIdent, checked only against this folder's direct children.
	 */
	@SuppressFBWarnings(value="SECPR")
	private String newChildIdent() {
		Random rnd = new Random();
		String ident;
		do {
			int id = Math.abs(rnd.nextInt());
			ident = Integer.toHexString(id);
		} while (childIdentInUse(ident));
		return ident;
	}

	/**
	 * Inserting each ancestor at the front makes the array start at the topmost folder and end
	 * with this one: for root -> A -> B, B.getPath() gives [root, A, B].
	 */
	public FavouriteFolder[] getPath() {
		ArrayList<FavouriteFolder> res = new ArrayList<FavouriteFolder>();
		FavouriteFolder parent = this;
		while (parent != null) {
			res.add(0, parent);
			parent = parent.getParent();
		}
		return res.toArray(new FavouriteFolder[res.size()]);
	}
	
	/**
	 * Gives the child index of each step below the topmost ancestor: if A is child 2 of root and B
	 * is child 0 of A, B yields [2, 0], and a folder with no parent yields an empty array.
	 */
	public int[] getPathIndices() {
		Object[] path = getPath();
		int[] result = new int[path.length - 1];
		for (int i=0; i<path.length - 1; i++)
			result[i] = ((FavouriteFolder)path[i]).indexOfChild((FavouriteFolder)(path[i+1]));
		return result;
	}
	
	/**
	 * Follows the indices down from this folder, so calling it on the topmost ancestor with a
	 * folder's getPathIndices() returns that folder, and an empty path returns this.
	 */
	public FavouriteFolder childFromPath(int[] path) {
		FavouriteFolder result = this;
		for (int i = 0; i<path.length; i++)
			result = result.getChild(path[i]);
		return result;
	}
	
	/**
	 * Every index except the last selects a subfolder, and the last one selects an item: [2, 0, 3]
	 * gives item 3 of child 0 of child 2, so the path needs at least one element.
	 */
	public Favourite itemFromPath(int[] path) {
		FavouriteFolder result = this;
		for (int i = 0; i<path.length - 1; i++)
			result = result.getChild(path[i]);
		return result.getItem(path[path.length-1]);
	}
	
	public Favourite itemByName(String name) {
		int cnt = getItemCount();
		for (int i=0; i<cnt; i++) {
			Favourite result = getItem(i);
			if (result.getName().equals(name))
				return result;
		}
		return null;
	}

	/**
	 * super.clone copies the fields shallowly, parent reference included, so both lists are
	 * replaced and every child and item is cloned recursively. addChild and addItem point the
	 * copies at the new folder, and the copy is not put in the parent's child list.
	 */
	@Override
	public Object clone() {
		FavouriteFolder result;
		try {
			result = (FavouriteFolder) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		result.mChildren = new ArrayList<>();
		result.mItems = new ArrayList<>();
		for (int i=0; i<getChildCount(); i++)
			result.addChild((FavouriteFolder) getChild(i).clone());
		for (int i=0; i<getItemCount(); i++)
			result.addItem((Favourite) getItem(i).clone());
		return result;
	}
	
	/**
	 * Creates the subfolder with an ident unused among this folder's children and attaches it
	 * here.
	 */
	public FavouriteFolder addChild(String name, String description, Shortcut shortcut, AccessRights accessRights) {
		FavouriteFolder result = new FavouriteFolder(newChildIdent(), name, description, shortcut, accessRights);
		addChild(result);
		return result;
	}

	/**
	 * Creates the favourite with an ident unused among this folder's items and attaches it here.
	 */
	public Favourite addItem(String name, String description, Shortcut shortcut, ClipboardFormat contentType, byte[] contents) {
		Favourite result = new Favourite(newItemIdent(), name, description, shortcut, contentType, contents);
		addItem(result);
		return result;
	}
	
	/**
	 * Swaps the two positions found by indexOf, and returns false without changing anything unless
	 * both folders are direct children.
	 */
	public boolean swapChildren(FavouriteFolder fldr1, FavouriteFolder fldr2) {
		int idx1 = mChildren.indexOf(fldr1);
		int idx2 = mChildren.indexOf(fldr2);
		
		if ((idx1 >= 0) && (idx2 >= 0)) {
			mChildren.set(idx1, fldr2);
			mChildren.set(idx2, fldr1);
			return true;
		}
		return false;
	}
	
	/**
	 * Indices out of range throw from getChild before any swap happens.
	 */
	public boolean swapChildren(int idx1, int idx2) {
		return swapChildren(getChild(idx1), getChild(idx2));
	}
	
	public boolean swapItems(Favourite item1, Favourite item2) {
		int idx1 = mItems.indexOf(item1);
		int idx2 = mItems.indexOf(item2);
		
		if ((idx1 >= 0) && (idx2 >= 0)) {
			mItems.set(idx1, item2);
			mItems.set(idx2, item1);
			return true;
		}
		return false;
	}
	
	public boolean swapItems(int idx1, int idx2) {
		return swapItems(getItem(idx1), getItem(idx2));
	}
	
	/**
	 * Searches this folder and then its whole subtree, recursing through every child.
	 */
	public boolean contains(FavouriteFolder folder) {
		if (equals(folder))
			return true;
		if (mChildren.indexOf(folder) > 0)
			return true;
		int cnt = getChildCount();
		for (int i = 0; i<cnt; i++) {
			if (getChild(i).contains(folder))
				return true;
		}
		return false;
	}
	
	/**
	 * Writes "[name" and a newline, then each child's bracketed text, then the items separated by
	 * ", ", then "]".
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
	
		result.append("[");
		result.append(getName());
		result.append("\n");
		
		for (int i = 0; i<getChildCount(); i++)
			result.append(getChild(i).toString());
		
		for (int i = 0; i<getItemCount(); i++) {
			if (i > 0)
				result.append(", ");
			result.append(getItem(i).toString());
		}
		result.append("]");
		return result.toString();
	}
	
	public boolean isEmpty() {
		if ((mChildren.size() == 0) && (mItems.size() == 0))
			return true;
		return false;
	}

	/**
	 * Counts the items in this folder and in all descendant folders; the subfolders themselves are
	 * not counted.
	 */
	public int getTotalItemCount() {
		int result = getItemCount();
		int cnt = getChildCount();
		for (int i = 0; i<cnt; i++) {
			result += getChild(i).getTotalItemCount();
		}
		return result;
	}

	/**
	 * Replaces the contents with deep copies of the other folder's items and children and keeps
	 * this folder's ident, name and rights. The lists are cleared first, so other must not be this
	 * folder, and every copied entry ends up marked modified.
	 */
	public void assign(FavouriteFolder other) {
		mChildren.clear();
		mItems.clear();
		for (int i=0; i<other.getItemCount(); i++)
			addItem((Favourite) other.getItem(i).clone());
		for (int i=0; i<other.getChildCount(); i++)
			addChild((FavouriteFolder) other.getChild(i).clone());
		setModified(true);
	}
	
	/**
	 * Folders keep no flag of their own, so the value is pushed down to every item in the subtree.
	 */
	public void setModified(boolean value) {
		for (int i=0; i<getItemCount(); i++)
			getItem(i).setModified(value);
		for (int i=0; i<getChildCount(); i++)
			getChild(i).setModified(value);
	}
	
	/**
	 * Returns true as soon as any item anywhere in the subtree reports a change.
	 */
	public boolean isModified() {
		for (int i=0; i<getItemCount(); i++) {
			if (getItem(i).isModified())
				return true;
		}
		for (int i=0; i<getChildCount(); i++) {
			if (getChild(i).isModified())
				return true;
		}
		return false;
	}
	
	/**
	 * Reorders only this folder's direct items, while children and the items of subfolders keep
	 * their order.
	 */
	public void sort(Comparator<Favourite> comparator) {
		Collections.sort(mItems, comparator);
	}
}
