/*
 * Arranges option storages as a tree in which each node registers itself in its parent's child
 * map, keyed by name, while it is being constructed. The public erase, refresh and store methods
 * first run this node's abstract hook and then recurse into every child, so a call on the top node
 * reaches the whole subtree. Subclasses supply the actual reading and writing of option values.
 * The context, the dotted full name and the split path are all derived by walking up the parent
 * chain.
 */
package de.dorrevia.mtext.util.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Baseclass for a option storage providing storage of options in some external data storage.
 */
public abstract class OptionStorage
{
	/**
	 * Joins names in getFullName and is the split point in addPathName.
	 */
	public final static String STORAGE_PATH_SEPARATOR = ".";

	private final OptionStorage mParent;
	/**
	 * Maps child name to child storage; a second child with the same name replaces the first
	 * entry.
	 */
	private final HashMap mChildren;
	private final String mName;
	/**
	 * May be null, in which case getContext falls back to the nearest ancestor's context.
	 */
	private final IContext mContext;
	private final boolean mRoot;
	/**
	 * Computed once by getFullPath and then reused.
	 */
	private String[] mFullPath;
	
	OptionStorage(boolean root, OptionStorage parent, IContext context, String name)
	{
		mRoot = root;
		mParent = parent;
		mContext = context;
		mName = name;

		mChildren = new HashMap();
		
		// Registration happens inside the base constructor, before any subclass constructor body
		// has run.
		if (mParent != null) mParent.addChild(this);
	}
	
	public String getName()
	{
		return mName;
	}
		
	public OptionStorage getParent()
	{
		return mParent;
	}
		
	/**
	 * Prepends each ancestor's name and a separator, so "main" under "ui" under "app" yields
	 * "app.ui.main".
	 */
	public String getFullName()
	{
		StringBuffer result = new StringBuffer(getName());
		OptionStorage parent = getParent();
		while (parent != null)
		{
			result.insert(0, STORAGE_PATH_SEPARATOR);
			result.insert(0, parent.getName());
			
			parent = parent.getParent();
		}
		
		return result.toString();
	}

	private void addChild(OptionStorage child)
	{
		mChildren.put(child.getName(), child);
	}

	protected OptionStorage findSubStorage(String name)
	{
		return (OptionStorage)mChildren.get(name);
	}
	
	public abstract OptionStorage getSubStorage(boolean root, String name);
	
	public OptionStorage getSubStorage(String name)
	{
		return getSubStorage(false, name);
	}

	protected abstract void eraseStorage();
	
	public void erase()
	{
		eraseStorage();
		
		Iterator it = getChildrenIterator();
		while (it.hasNext())
		{
			((OptionStorage)it.next()).erase();
		}
		// Runs after the recursion so erased children drop out of the tree, and a later
		// getSubStorage starts from an empty map.
		mChildren.clear();
	}

	protected Iterator getChildrenIterator()
	{
		return mChildren.values().iterator();
	}

	protected abstract void refreshStorage();
	
	public void refresh()
	{
		refreshStorage();
		
		Iterator it = getChildrenIterator();
		while (it.hasNext())
		{
			((OptionStorage)it.next()).refresh();
		}
	}

	/**
	 * Options that are not persistent are ignored here and never reach the subclass.
	 */
	public final void saveOption(Option option)
	{
		if (option.isPersistent()) internalSaveOption(option);
	}
	
	public abstract void internalSaveOption(Option option);

	public abstract void loadOption(Option option);
	
	public abstract String[] getOptionNames();

	public abstract void storeValues();
	
	public void store()
	{
		storeValues();
		
		Iterator it = getChildrenIterator();
		while (it.hasNext())
		{
			((OptionStorage)it.next()).store();
		}
	}

	protected IContext getContext()
	{
		// Returns the nearest non-null context up the parent chain, or null if no node has one.
		return mContext == null ? (mParent == null ? null : mParent.getContext()) : mContext;
	}

	/**
	 * Splits name at separators and inserts the pieces, in order, at the front of path: "x.y"
	 * added to ["c"] gives ["x","y","c"]. Inner empty pieces are kept, so "a..b" gives "a", "" and
	 * "b", but a trailing separator adds nothing.
	 */
	private void addPathName(String name, List path)
	{
		int start = 0;
		int end;
		int pos = 0;
		
		while ((end = name.indexOf(STORAGE_PATH_SEPARATOR, start)) > -1)
		{
			path.add(pos, name.substring(start, end));
			pos++;
			
			start = end + 1;
			if (start >= name.length()) break;
		}
		
		if (start < name.length()) path.add(pos, name.substring(start));
	}
	
	/**
	 * Each ancestor's pieces are prepended, so the result reads from the top down: "main" under
	 * "ui" under "app" gives {"app","ui","main"}, and a dotted name such as "a.b" contributes two
	 * elements.
	 */
	protected String[] getFullPath()
	{
		if (mFullPath == null)
		{
			ArrayList result = new ArrayList();
			OptionStorage parent = getParent(); 
			addPathName(mName, result);
			while (parent != null)
			{
				addPathName(parent.getName(), result);
				parent = parent.getParent();
			}
			
			mFullPath = (String[])result.toArray(new String[result.size()]);
		}
		
		return mFullPath;
	}

	public boolean isRoot()
	{
		// A node without a parent counts as a root whatever flag it was built with.
		return mRoot || getParent() == null;
	}
}
