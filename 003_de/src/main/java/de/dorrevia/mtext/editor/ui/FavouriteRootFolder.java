/*
 * Forms a tree top without rights: child 0 is the personal folder, created on first access when
 * missing, and any further children are group folders, so the group array is one shorter than the
 * child count.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.AccessRights;

public class FavouriteRootFolder extends FavouriteFolder {
	public FavouriteRootFolder() {
		super("", "", "", null, AccessRights.NO_RIGHTS);
	}
	
	private void ensurePersonalCreated() {
		if (getChildCount() == 0)
			addChild(new FavouriteFolder("", "Personal", "", null, AccessRights.FULL_RIGHTS));
	}
	
	public FavouriteFolder getPersonalFolder() {
		ensurePersonalCreated();
		return getChild(0);
	}
	
	public FavouriteFolder[] getGroupFolders() {
		ensurePersonalCreated();
		
		FavouriteFolder[] result = new FavouriteFolder[getChildCount() - 1];
		for (int i = 1; i<getChildCount(); i++)
			result[i-1] = getChild(i);
		
		return result;
	}
}
