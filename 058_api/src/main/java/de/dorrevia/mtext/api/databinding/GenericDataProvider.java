/*
 * Keeps a tree of named nodes, each with a string value and ordered children, and answers name
 * lookups that ignore case. Every child sits in two structures: mChildrenList holds all children
 * in overall order, and mChildrenMap maps each upper-cased name to the children of that name in
 * order. Both are created together on the first add, are null before it and again after removeAll,
 * and each add, remove and rename updates both. Copying walks the tree through copy, createCopy,
 * copyValuesTo and copyChildren, which subclasses can override.
 */
package de.dorrevia.mtext.api.databinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GenericDataProvider extends AbstractUserDataHolder implements DataProvider,RenamableDataProvider,WritableDataProvider,UserDataHolder
{
    /**
     * Creates a provider and, when a parent is given, appends it as the parent's last child before
     * returning it.
     */
    public static class Factory implements WritableDataProviderFactory
    {
        @Override
        public WritableDataProvider createDataProvider(
                String name, WritableDataProvider parent)
        {
            GenericDataProvider result = new GenericDataProvider(name);
            if (parent != null) {
                parent.add(result);
            }
            return result;
        }
    }
    
    private String mName;
    /**
     * Starts as the empty string, so getValue on a fresh node returns "" rather than null unless
     * null is set later.
     */
    private String mValue="";
    /**
     * The key is the upper-cased child name as made by getDataProviderKeyName; each list holds
     * that name's children in the same relative order as mChildrenList.
     */
    private HashMap<String,List<DataProvider>> mChildrenMap;
    protected ArrayList<DataProvider> mChildrenList;
    
    public GenericDataProvider(String name)
    {
        mName = name;
    }
    
    public String getName()
    {
        return mName;
    }
    
    @Override
    public String getNodeName()
    {
        return getName();
    }
    
    public void setValue(String value)
    {
        mValue = value;
    }

    /**
     * The recompute flag has no effect here; the value is stored just as setValue(String) stores
     * it.
     */
    @Override
    public void setValue(String value, boolean recompute)
    {
        this.mValue = value;
    }
    
    public WritableDataProvider add(String name)
    {
        GenericDataProvider result = new GenericDataProvider(name);

        add(result);

        return result;
    }

    @Override
    public WritableDataProvider add(String name, boolean recompute)
    {
        return add(name);
    }
    
    /**
     * Creates both structures together under the instance lock, so they are either both null or
     * both present.
     */
    private void ensureListsCreated()
    {
        synchronized (this) {
            if (mChildrenList == null) {
                mChildrenList = new ArrayList<DataProvider>();
                mChildrenMap = new HashMap<String, List<DataProvider>>();
            }
        }
    }
    
    public void add(DataProvider child)
    {
        // This call creates the structures when needed, so mChildrenList is non-null on the
        // following lines.
        List<DataProvider> list = getInternalChildren(child);
        list.add(child);
        mChildrenList.add(child);
    }
    
    /**
     * Inserts at index in the overall list and at the matching place among same-named children.
     * Example: children A, B, A and add(2, a) give A, B, a, A overall; one child before index 2
     * has key "A", so position is 1 and the name list becomes A, a, A.
     */
    public void add(int index,DataProvider child)
    {
        List<DataProvider> list = getInternalChildren(child);
        mChildrenList.add(index,child);
        String keyName = getDataProviderKeyName(child);
        int position = 0;
        for (int i = 0; i < index; i++) {
            if (getDataProviderKeyName(mChildrenList.get(i)).equals(keyName))
                position++;
        }
        list.add(position,child);
    }

    /**
     * Returns the live list for the child's key and stores a new empty one the first time a name
     * is seen.
     */
    protected List<DataProvider> getInternalChildren(DataProvider child)
    {
        ensureListsCreated();
        String keyName = getDataProviderKeyName(child);
        List<DataProvider> list;
        if (!mChildrenMap.containsKey(keyName))
        {
            list = new ArrayList<DataProvider>();
            mChildrenMap.put(keyName,list);
        }
        else
        {
            list = mChildrenMap.get(keyName);
        }
        return list;
    }
    
    public DataProvider getSubProvider(String name)
    {
        // With no children yet this returns null before the null check, so a null name only throws
        // once children exist.
        if (mChildrenMap == null) {
            return null;
        }
        if (name == null) {
            throw new NullPointerException("GenericDataProvider.getSubProvider: name must not be null");
        }
        
        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list==null || list.isEmpty())
        {
            return null;
        }
        else
        {
            // Several children may share a name; only the first in order is returned.
            return list.get(0); 
        }
    }

    /**
     * Returns the live internal list, not a copy, or null when no child has the name; changing
     * that list does not update mChildrenList.
     */
    public List<DataProvider> getSubProviderList(String name)
    {
        if (mChildrenMap == null) {
            return null;
        }
        
        String dataProviderKeyName = getDataProviderKeyName(name);
        return mChildrenMap.get(dataProviderKeyName);
    }
    
    public String getValue()
    {
        return mValue;
    }
    
    public Iterator<DataProvider> iterator()
    {
        return mChildrenList==null ? Collections.EMPTY_LIST.iterator() : mChildrenList.iterator();
    }
    
    public boolean isValidAt(int documentPosition,boolean inHeader)
    {
        return true;
    }
    
    public int getValidFrom()
    {
        return -1;
    }
    
    public int count()
    {
        if (mChildrenList!=null) {
            return mChildrenList.size();
        }
        return 0;
    }

    public DataProvider get(int index) throws IndexOutOfBoundsException
    {
        if (mChildrenList==null)
            throw new IndexOutOfBoundsException();
        return mChildrenList.get(index);
    }
    
    /**
     * Writes name=value and the platform line separator, then each child indented four more
     * spaces; a child that is not a GenericDataProvider adds its own toString without indentation.
     */
    private String toString(int indent)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            result.append(" ");
        }
        result.append(getName());
        result.append("=");
        result.append(getValue());
        result.append(System.getProperty("line.separator"));
        Iterator<DataProvider> children = iterator();
        while (children.hasNext())
        {
            DataProvider next = children.next();
            if (next instanceof GenericDataProvider)
                result.append(((GenericDataProvider)next).toString(indent+4));
            else
                result.append(next.toString());
        }

        return result.toString();
    }
    
    public String toString()
    {
        return toString(0);
    }

    /**
     * Returns the index-th child among those with this name, case ignored; an unknown name or an
     * index out of range throws IndexOutOfBoundsException.
     */
    @Override
    public DataProvider get(String name, int index) throws IndexOutOfBoundsException
    {
        if (mChildrenMap==null)
            throw new IndexOutOfBoundsException();
        
        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list==null)
            throw new IndexOutOfBoundsException();
        return list.get(index);
    }

    /**
     * Changes only this node; a parent still files it under the old key until the parent's
     * renameSubProviders re-keys it.
     */
    @Override
    public void setName(String name)
    {
        mName = name;
    }
    
    public void remove(DataProvider dataProvider)
    {
        if (mChildrenList == null) {
            return;
        }
        
        // indexOf matches by equals, so only the first equal child is removed.
        int i = mChildrenList.indexOf(dataProvider);
        if (i != -1)
            remove(i);
    }
    
    public void remove(int index)
    {
        if (mChildrenList==null)
            return;

        DataProvider dataProvider = mChildrenList.get(index);
        
        String dataProviderKeyName = getDataProviderKeyName(dataProvider);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list!=null)
            list.remove(dataProvider);

        // The hook runs while the provider is still in mChildrenList.
        doOnRemoveProvider(dataProvider);
        
        mChildrenList.remove(index);
    }
    
    protected String getDataProviderKeyName(DataProvider dataProvider)
    {
        String name = dataProvider.getName();
        return getDataProviderKeyName(name);
    }
    
    /**
     * Uses toUpperCase with the default locale, so "order", "Order" and "ORDER" share the key
     * "ORDER"; a null name throws NullPointerException.
     */
    protected String getDataProviderKeyName(String dataProviderName)
    {
        return dataProviderName.toUpperCase(); // TODO Find better solution for storing hash keys
    }

    /**
     * Gives the overall position of the first child with this name, or -1 if there is none.
     * Example: children x, Y, X give 0 here and 2 from lastIndexOfSubprovider("x").
     */
    public int indexOfSubprovider(String name)
    {
        if (mChildrenMap==null)
            return -1;

        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list!=null && list.size()>0)
        {
            DataProvider dataProvider = list.get(0);
            return mChildrenList.indexOf(dataProvider);
        }
        return -1;
    }

    public int lastIndexOfSubprovider(String name)
    {
        if (mChildrenMap==null)
            return -1;

        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list!=null && list.size()>0)
        {
            int index = list.size()-1;
            DataProvider dataProvider = list.get(index);
            return mChildrenList.indexOf(dataProvider);
        }
        return -1;
    }
    
    /**
     * Hook for subclasses. It is called once for each child removed by remove(int) or
     * remove(String); clear and removeAll do not call it.
     */
    protected void doOnRemoveProvider(DataProvider dataProvider)
    {
    }

    public void remove(String name)
    {
        if (mChildrenMap==null)
            return;

        String dataProviderKeyName = getDataProviderKeyName(name);
        // The whole name entry leaves the map first, then each of its children is removed from the
        // overall list by equals.
        List<DataProvider> list = mChildrenMap.remove(dataProviderKeyName);
        if (list!=null)
        {
            for (DataProvider dataProvider : list)
            {
                doOnRemoveProvider(dataProvider);
                mChildrenList.remove(dataProvider);
            }
        }
    }
    
    /**
     * Drops both structures, returning to the state before the first add; no removal hook runs.
     */
    public void removeAll() {
    	mChildrenList = null;
    	mChildrenMap = null;
    }


    @Override
    public final void normalizeValue()
    {
        normalizeValue(false);
    }


    /**
     * Sets the value to the empty string if it consists of whitespace only, unless
     * recurring blanks are to be preserved.
     *
     * @param _preserveRecurringBlanks true to keep the value unchanged
     */
    @Override
    public void normalizeValue(boolean _preserveRecurringBlanks)
    {
        if (!_preserveRecurringBlanks && isOnlyWhitespace(this.getValue())) {
            this.setValue("");
        }
    }

    /**
     * Counts every char up to and including the space, control characters too, as whitespace, and
     * the empty string counts as whitespace only. Example: "\t \n" gives true, so normalizeValue
     * sets the value to "".
     */
    private static boolean isOnlyWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }


    /**
     * Renames every child stored under name and moves that list to the key of newName; children of
     * other names are untouched.
     */
    public void renameSubProviders(String name, String newName)
    {                                                                            
        if (mChildrenMap==null)
            return;                                                  
                                                                                 
        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list!=null)
        {
            // Each child is cast to GenericDataProvider, so any other provider type throws
            // ClassCastException.
            for (DataProvider dataProvider : list)
            {
                ((GenericDataProvider)dataProvider).setName(newName);
            }

            mChildrenMap.remove(dataProviderKeyName);
            String newDataProviderKeyName = getDataProviderKeyName(newName);
            List<DataProvider> existing = mChildrenMap.get(newDataProviderKeyName);
            // When newName already has children, the renamed ones are appended after them.
            // Example: for children b1, a1, b2 renamed from a to b, the name list becomes b1, b2,
            // a1, while mChildrenList keeps b1, a1, b2.
            if (existing!=null)
                existing.addAll(list);
            else
                mChildrenMap.put(newDataProviderKeyName, list);
        }
    }

    /**
     * Empties both structures but keeps them, unlike removeAll; no removal hook runs.
     */
    public void clear()
    {
        if (mChildrenList != null)
        {
            mChildrenMap.clear();
            mChildrenList.clear();
        }
    }

    @Override
    public int count(String name)
    {
        // The null check comes before the map check, so a null name throws even when there are no
        // children.
        if (name == null) {
            throw new NullPointerException("GenericDataProvider.count(): name must not be null");
        }

        if (mChildrenMap==null)
            return 0;    

        String dataProviderKeyName = getDataProviderKeyName(name);
        List<DataProvider> list = mChildrenMap.get(dataProviderKeyName);
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }
    
    /**
     * Makes the empty node of a copy and attaches it to parent; subclasses can override it to copy
     * as their own type.
     */
    protected GenericDataProvider createCopy(GenericDataProvider parent)
    {
        GenericDataProvider result = new GenericDataProvider(getName());
        if (parent != null) {
            parent.add(result);
        }
        return result;
    }
    
    public void copyValuesTo(GenericDataProvider provider)
    {
        provider.setValue(getValue());
    }

    /**
     * Makes a deep copy. The new node is first attached to parent, then takes this value, then
     * receives copies of all children in order beneath it.
     */
    public GenericDataProvider copy(GenericDataProvider parent)
    {
        GenericDataProvider result = createCopy(parent);
        copyValuesTo(result);
        copyChildren(result);
        return result;
    }

    protected void copyChildren(GenericDataProvider result)
    {
        Iterator<DataProvider> subtree = iterator();
        while (subtree.hasNext())
        {
            // Every child must be a GenericDataProvider, or the cast throws ClassCastException.
            GenericDataProvider child = (GenericDataProvider) subtree.next();
            child.copy(result);
        }
    }
}
