/*
 * Keeps a named tree node with a string value and ordered child providers. The children are
 * indexed twice: a list in insertion order serves positional access and iteration, and a map from
 * the upper-cased child name lists every child with that name, so several children may share one
 * name. Both collections are created together on the first add, and adds and removals update them
 * in step. Copying walks the tree through createCopy, copyValuesTo and copyChildren, which
 * subclasses can override.
 */
package de.dorrevia.mtext.api.databinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GenericDataProvider extends AbstractUserDataHolder implements DataProvider, RenamableDataProvider, WritableDataProvider, UserDataHolder
{
	private String mName;

	/**
	 * The key is the name as returned by getDataProviderKeyName, so "Item" and "ITEM" land in one
	 * list, kept in the order they were added.
	 */
	private HashMap<String, List<DataProvider>> mChildrenMap;

	/**
	 * Null until the first child is added and again after removeAll; readers check for null and
	 * treat it as having no children.
	 */
	protected ArrayList<DataProvider> mChildrenList;

	public static class Factory implements WritableDataProviderFactory
	{
		public WritableDataProvider createDataProvider(String name, WritableDataProvider parent)
		{
			GenericDataProvider result = new GenericDataProvider(name);
			if( parent != null ) {
				parent.add(result);
			}
			return result;
		}
	}

	private String mValue = "";

	public GenericDataProvider(String name)
	{
		this.mName = name;
	}

	public String getName()
	{
		return mName;
	}

	public String getNodeName()
	{
		return getName();
	}

	public void setValue(String value)
	{
		mValue = value;
	}

	public void setValue(String value, boolean recompute)
	{
		mValue = value;
	}

	public WritableDataProvider add(String name)
	{
		GenericDataProvider result = new GenericDataProvider(name);
		add(result);
		return result;
	}

	public WritableDataProvider add(String name, boolean recompute)
	{
		return add(name);
	}

	private void ensureListsCreated()
	{
		// Both collections are created in the same step, so code that finds mChildrenList non-null
		// may use mChildrenMap without a further check, as clear does.
		synchronized( this ) {
			if( mChildrenList == null ) {
				mChildrenList = new ArrayList<DataProvider>();
				mChildrenMap = new HashMap<String, List<DataProvider>>();
			}
		}
	}

	public void add(DataProvider child)
	{
		List<DataProvider> list = getInternalChildren(child);
		list.add(child);
		mChildrenList.add(child);
	}

	public void add(int index, DataProvider child)
	{
		List<DataProvider> list = getInternalChildren(child);
		list.add(child);
		mChildrenList.add(index, child);
	}

	/**
	 * Returns the same-name list for the child's key, creating and registering an empty one on
	 * first use, so callers only need to append to it.
	 */
	protected List<DataProvider> getInternalChildren(DataProvider child)
	{
		ensureListsCreated();
		String keyName = getDataProviderKeyName(child);
		List<DataProvider> list;
		if( !mChildrenMap.containsKey(keyName) ) {
			list = new ArrayList<DataProvider>();
			mChildrenMap.put(keyName, list);
		}
		else {
			list = mChildrenMap.get(keyName);
		}
		return list;
	}

	public DataProvider getSubProvider(String name)
	{
		// Name lookup ignores case and yields the earliest added child under that key; a null name
		// throws only once a child has been added, because the missing map is checked first.
		if( mChildrenMap == null ) return null;
		if( name == null ) {
			throw new NullPointerException("GenericDataProvider.getSubProvider: name must not be null");
		}
		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if(list == null || list.isEmpty()) return null;
		return list.get(0);
	}

	public List<DataProvider> getSubProviderList(String name)
	{
		if( mChildrenMap == null ) return null;
		String dataProviderKeyName = getDataProviderKeyName(name);
		return mChildrenMap.get(dataProviderKeyName);
	}

	public String getValue()
	{
		return mValue;
	}

	public Iterator<DataProvider> iterator()
	{
		// Without children an empty iterator is returned, so for-each loops such as copyChildren
		// need no guard.
		return mChildrenList == null ? Collections.EMPTY_LIST.iterator() : mChildrenList.iterator();
	}

	public boolean isValidAt(int documentPosition, boolean inHeader)
	{
		return true;
	}

	public int getValidFrom()
	{
		return -1;
	}

	public int count()
	{
		if( mChildrenList != null ) {
			return mChildrenList.size();
		}
		else {
			return 0;
		}
	}

	public DataProvider get(int index) throws IndexOutOfBoundsException
	{
		if( mChildrenList == null ) {
			throw new IndexOutOfBoundsException();
		}
		else {
			return mChildrenList.get(index);
		}
	}

	/**
	 * Writes name=value after indent spaces, then each child four spaces further in; a root "a"
	 * with child "b" valued "1" gives "a=" then "    b=1". Children that are not
	 * GenericDataProvider print through their own toString without indent.
	 */
	private String toString(int indent)
	{
		StringBuffer result = new StringBuffer();
		for( int i = 0; i < indent; i++ )
		{
			result.append(" ");
		}
		result.append(getName());
		result.append("=");
		result.append(getValue());
		result.append(System.getProperty( "line.separator"));
		Iterator<DataProvider> children = iterator();
		while(children.hasNext())
		{
			DataProvider next = children.next();
			if( next instanceof GenericDataProvider ) {
				result.append(((GenericDataProvider)next).toString(indent + 4));
			}
			else {
				result.append(next.toString());
			}
		}
		return result.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	/**
	 * The index counts only among children sharing the name, so get("row", 1) is the second "row"
	 * added; an absent name, or no children at all, throws IndexOutOfBoundsException.
	 */
	public DataProvider get(String name, int index) throws IndexOutOfBoundsException
	{
		if( mChildrenMap == null ) {
			throw new IndexOutOfBoundsException();
		}

		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list == null ) {
			throw new IndexOutOfBoundsException();
		}
		return list.get(index);
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public void remove(DataProvider dataProvider)
	{
		if( mChildrenList == null ) return;
		int i = mChildrenList.indexOf(dataProvider);
		if( i != -1 ) {
			remove(i);
		}
	}

	public void remove(int index)
	{
		if( mChildrenList == null ) return;
		// An index out of range throws here before anything changes; the hook then runs while the
		// child is still in the positional list.
		DataProvider dataProvider = mChildrenList.get(index);
		String dataProviderKeyName = getDataProviderKeyName(dataProvider);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list != null ) {
			list.remove(dataProvider);
		}
		doOnRemoveProvider(dataProvider);
		mChildrenList.remove(index);
	}

	protected String getDataProviderKeyName(DataProvider dataProvider)
	{
		String name = dataProvider.getName();
		return getDataProviderKeyName(name);
	}

	/**
	 * Every name key passes through here, so overriding it changes name matching throughout the
	 * class; a null name throws NullPointerException.
	 */
	protected String getDataProviderKeyName(String dataProviderName)
	{
		return dataProviderName.toUpperCase();
	}

	public int indexOfSubprovider(String name)
	{
		if( mChildrenMap == null ) return -1;

		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list != null && list.size() > 0 ) {
			DataProvider dataProvider = list.get(0);
			return mChildrenList.indexOf(dataProvider);
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns the index of the last sub provider with the given name or -1 if no such provider exists.
	 */
	public int lastIndexOfSubprovider(String name)
	{
		if( mChildrenMap == null ) return -1;

		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list != null && list.size() > 0 ) {
			int index = list.size() - 1;
			DataProvider dataProvider = list.get(index);
			return mChildrenList.indexOf(dataProvider);
		}
		else {
			return -1;
		}
	}

	protected void doOnRemoveProvider(DataProvider provider)
	{
		;
	}

	public void remove(String name)
	{
		if( mChildrenMap == null ) return;
		String dataProviderKeyName = getDataProviderKeyName(name);
		// Removing the map entry takes every child with that name at once; each is then passed to
		// the hook and dropped from the positional list.
		List<DataProvider> list = mChildrenMap.remove(dataProviderKeyName);
		if( list != null ) {
			for( DataProvider dataProvider : list )
			{
				doOnRemoveProvider(dataProvider);
				mChildrenList.remove(dataProvider);
			}
		}
	}

	public void removeAll()
	{
		// Unlike clear, this drops both collections and does not call doOnRemoveProvider; the next
		// add recreates them.
		mChildrenList = null;
		mChildrenMap = null;
	}

	public final void normalizeValue()
	{
		normalizeValue(false);
	}

	public void normalizeValue(boolean preserveRecurringBlanks)
	{
		// With preserveRecurringBlanks false, a value made only of characters up to code 32, such
		// as "\t \n", becomes "", while " a " stays as it is.
		if (!preserveRecurringBlanks && isOnlyWhitespace(getValue())) {
			setValue("");
		}
	}

	private static boolean isOnlyWhitespace(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Any character above 32 (space) counts as content; an empty string yields true.
			if (s.charAt(i) > 32) return false;
		}
		return true;
	}

	public void renameSubProviders(String name, String newName)
	{
		if( mChildrenMap == null ) return;

		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list == null ) return;
		// Every child under the old key must be a GenericDataProvider, or the cast throws.
		for(DataProvider dataProvider : list)
		{
			((GenericDataProvider)dataProvider).setName(newName);
		}

		// The renamed children move to the new key, after any children already under it; their
		// places in the positional list do not change.
		mChildrenMap.remove(dataProviderKeyName);
		String newDataProviderKeyName = getDataProviderKeyName(newName);
		List<DataProvider> existing = mChildrenMap.get(newDataProviderKeyName);
		if( existing != null ) {
			existing.addAll(list);
		}
		else {
			mChildrenMap.put(newDataProviderKeyName, list);
		}
	}

	public void clear()
	{
		if( mChildrenList != null ) {
			// Empties both collections in place without calling doOnRemoveProvider.
			mChildrenMap.clear();
			mChildrenList.clear();
		}
	}

	public int count(String name)
	{
		// A null name throws even when no child has been added, unlike getSubProvider, which
		// returns null first.
		if( name == null ) {
			throw new NullPointerException("GenericDataProvider.count(): name must not be null");
		}
		if( mChildrenMap == null ) return 0;
		String dataProviderKeyName = getDataProviderKeyName(name);
		List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
		if( list != null ) {
			return list.size();
		}
		else {
			return 0;
		}
	}

	protected GenericDataProvider createCopy(GenericDataProvider parent)
	{
		GenericDataProvider result = new GenericDataProvider(getName());
		if( parent != null ) {
			parent.add(result);
		}
		return result;
	}

	public void copyValuesTo(GenericDataProvider provider)
	{
		provider.setValue(getValue());
	}

	public GenericDataProvider copy(GenericDataProvider parent)
	{
		// The copy gets this node's name, value and a recursive copy of each child, and is
		// attached to parent when one is given; every child must be a GenericDataProvider.
		GenericDataProvider result = createCopy(parent);
		copyValuesTo(result);
		copyChildren(result);
		return result;
	}

	protected void copyChildren(GenericDataProvider result)
	{
		for( DataProvider dataProvider : this )
		{
			GenericDataProvider child = (GenericDataProvider) dataProvider;
			child.copy(result);
		}
	}
}
