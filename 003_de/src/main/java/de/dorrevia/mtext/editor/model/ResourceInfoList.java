package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A simple list to handle resource information.
 */
public class ResourceInfoList implements IResourceInfoList {
    /**
     * mList holds every entry in view order, and mNames maps each full name to an entry. The
     * filtered pair mirrors them for entries the current filter accepts and is only filled while a
     * filter is set.
     */
    private final ArrayList   mList;
    private final HashMap     mNames;
    private final ArrayList   mFilteredList;
    private final HashMap     mFilteredNames;
    private IResourceInfoFilter mFilter = null;
    private boolean           mAllowDuplicates;
    /**
     * 0 means no sort key applies to the current order. add and swap reset it because they change
     * the order behind the sort.
     */
    private int               mSortOn = 0;
    private boolean           mSortAscending = true;
    private boolean           mDataUpdated;
    private FolderName        mBase;
    /**
     * Cache for containsWithPath, built on first use. Methods that change content or the filter
     * set it back to null so it gets rebuilt.
     */
    private HashSet<String>   mProjectRelativeNames;
    
    /**
     * Creates a list to handle resource information.
     * @param allowDuplicates <code>true</code> if resources with the same name may be
     * added to the list more than once.
     */
    public ResourceInfoList(boolean allowDuplicates) {
        this(null, allowDuplicates);
    }
    /**
     * Creates a list to handle resource information.
     * @param base the base folder description
     * @param allowDuplicates <code>true</code> if resources with the same name may be
     * added to the list more than once.
     */
    public ResourceInfoList(FolderName base, boolean allowDuplicates) {
        mList = new ArrayList();
        mNames = new HashMap();
        mFilteredList = new ArrayList();
        mFilteredNames = new HashMap();
        mBase = base;
        mAllowDuplicates = allowDuplicates;
    }
    
    /**
     * Returns the number of objects in this list.
     * @return the number of objects.
     */
    public int getCount() {
        // While a filter is set, every index-based method (getInfo, remove, swap, indexOf)
        // addresses the filtered view, not the full list.
        return mFilter == null ? mList.size() : mFilteredList.size();
    }

    /**
     * Returns the information about the resource with the specified index.
     * @param index the index of the resource in this list, 0 based.
     * @return the info or null if the list is empty.
     */
    public IResourceInfo getInfo(int index) {
        // An empty view returns null for any index. A non-empty view with an index out of range
        // throws IndexOutOfBoundsException.
        if (mFilter==null) {
            if (mList.size() == 0) return null;
            return (IResourceInfo)mList.get(index);
        }
        else {
            if (mFilteredList.size() == 0) return null;
            return (IResourceInfo)mFilteredList.get(index);
        }
    }
    /**
     * Adds the information for a further resource.
     * @param info the information for the resource.
     */
    public void add(IResourceInfo info) {
        // These resets happen even when the entry is then rejected as a duplicate, so a rejected
        // add still re-arms updateData.
        mProjectRelativeNames = null;
        mSortOn = 0;
        mDataUpdated = false;
        if (!mAllowDuplicates) {
            // Without duplicates the first entry for a full name wins, and later ones are dropped
            // silently.
            if (mNames.containsKey(info.getFullName())) return;
        }
        // With duplicates allowed, put replaces the value, so getInfoByName returns the most
        // recently added entry of that name.
        mNames.put(info.getFullName(), info);
        mList.add(info);

        // Keeps the filtered view current without re-running the whole filter. With no filter the
        // filtered structures stay empty.
        if (mFilter != null && mFilter.accept(info)) {
            mFilteredList.add(info);
            mFilteredNames.put(info.getFullName(), info);
        }
    }
    /**
     * Adds all resources from the specified list.
     * @param other the other list.
     */
    public void addAll(IResourceInfoList other) {
        // Copies the other list's current view, which is filtered if it has a filter. Each entry
        // goes through add, so the duplicate rule of this list applies.
        for (int i = 0; i < other.getCount(); i++) {
            add(other.getInfo(i));
        }
    }
    /**
     * Adds all resources from the specified list.
     * @param other the other list.
     */
    public void addAll(List<IResourceInfo> other) {
        for (int i = 0; i < other.size(); i++) {
            add(other.get(i));
        }
    }
    /**
     * Adds information for all the resources in the collection, which must contain 
     * {@link ResourceInfo} objects.
     * @param c the collection.
     */
    public void addAll(Collection<ResourceInfo> c) {
        // The static type selects add(ResourceInfo), so each element is wrapped in a new
        // ResourceBase rather than stored as is.
        for (ResourceInfo resourceInfo: c) {
            add(resourceInfo);
        }
    }
    /**
     * Removes all objects from the list.
     */
    public void removeAll() {
        mProjectRelativeNames = null;
        mList.clear();
        mNames.clear();
        mFilteredList.clear();
        mFilteredNames.clear();
    }
    /**
     * Removes the resource with the specified index.
     * @param index
     */
    public void remove(int index) {
        mProjectRelativeNames = null;
        Object removed;
        if (mFilter == null) {
            // The index refers to the current view. With a filter, the entry is taken from the
            // filtered list and then the first equal element is removed from mList.
            removed = mList.remove(index);
        }
        else {
            removed = mFilteredList.remove(index);
            mList.remove(removed);
        }
        IResourceInfo ri = (IResourceInfo)removed;
        String fullName = ri.getFullName();
        boolean removeName = true;
        if (mAllowDuplicates) {
            // Name could appear more than once in current list.
            // So only remove name if no information for the name is found.
            IResourceInfo info;
            int cnt = mList.size();
            for (int i=0; i<cnt; i++) {
                info = (IResourceInfo)mList.get(i);
                if (fullName.equals(info.getFullName())) {
                    removeName = false;
                    if (mNames.get(fullName) == ri) {
                        mNames.put(fullName, info);
                    }
                    break;
                }
            }
        }
        if (removeName) {
            mNames.remove(fullName);
            mFilteredNames.remove(fullName);
        }
    }
    /**
     * Swap two positions in the list
     * @param index1 the index of the first position
     * @param index2 the index of the second position
     */
    public void swap(int index1, int index2) {
        mSortOn = 0;
        ArrayList list = (mFilter==null ? mList : mFilteredList);
        int low, high;
        if (index1 > index2) {
            low = index2;
            high = index1;
        }
        else {
            low = index1;
            high = index2;
        }
        // Removing the higher index first keeps the lower index valid. Example: [A,B,C,D] with
        // swap(1,3) gives [A,C], then [A,D,C], then [A,D,C,B].
        if (low == high) {
            return;
        }
        Object highItem = list.remove(high);
        Object lowItem = list.remove(low);
        list.add(low, highItem);
        list.add(high, lowItem);
    }
    /**
     * Defines a filter to restrict list to specific resources. Use null to remove
     * any filter and to show all elements.
     * @param filter the filter or null.
     */
    public void setFilter(IResourceInfoFilter filter) {
        mProjectRelativeNames = null;
        mFilter = filter;
        // Rebuilt from mList order, so a sort or swap applied to the previous filtered view is
        // lost.
        mFilteredList.clear();
        mFilteredNames.clear();
        if (mFilter != null) {
            int cnt = mList.size();
            IResourceInfo info;
            for (int i=0; i<cnt; i++) {
                info = (IResourceInfo)mList.get(i);
                if (mFilter.accept(info)) {
                    mFilteredList.add(info);
                    mFilteredNames.put(info.getFullName(), info);
                }
            }
        }
    }
    /**
     * Sorts the elements in the list.
     * @param sortOn 0 for no sorting, 1 to sort on title, 2 on path, 3 on description.
     * @param ascending <code>true</code> to sort ascending, <code>false</code> to sort descending.
     * @param locale the Locale for sorting.
     */
    public void sort(int sortOn, boolean ascending, final Locale locale) {
        // compare reads these fields, not the parameters, so they must be set before applySort
        // runs.
        mSortOn = sortOn;
        mSortAscending = ascending;
        // sortOn 0 only records the setting and keeps the current order. Values other than 1 to 3
        // compare everything as equal, and the stable sort leaves the order unchanged.
        if (sortOn != 0) {
            Comparator comparator = new Comparator() {
                private final Collator mColator;
                
                {
                    mColator = Collator.getInstance(locale);
                }
                private String getTitle(IResourceInfo info) {
                    String result = info.getTitle();
                    // A missing title sorts by full name and a missing description sorts as an
                    // empty string.
                    return (result == null ? info.getFullName() : result);
                }
                private String getDescription(IResourceInfo info) {
                    String result = info.getDescription();
                    return (result == null ? "" : result);
                }
                public int compare(Object a, Object b) {
                    IResourceInfo info1 = (IResourceInfo)a;
                    IResourceInfo info2 = (IResourceInfo)b;
                    int res = 0;
                    switch (mSortOn) {
                    case 1: // title
                        res = mColator.compare(getTitle(info1), getTitle(info2));
                        if (res == 0) {
                            res = mColator.compare(getDescription(info1), getDescription(info2));
                        }
                        break;
                    case 2: // path
                        res = mColator.compare(info1.getPath(), info2.getPath());
                        if (res == 0) {
                            res = mColator.compare(getDescription(info1), getDescription(info2));
                        }
                        break;
                    case 3: // description
                        res = mColator.compare(getDescription(info1), getDescription(info2));
                        break;
                    }
                    // Negating reverses the order. Entries that compare equal keep their relative
                    // order because Collections.sort is stable.
                    if (!mSortAscending) res = -res;
                    return res;
                }};
            applySort(comparator);
        }
    }
    /**
     * Sorts the elements in the list using the supplied comparator.
     * @param comparator the comparator to compare the elements in the list.
     */
    public void sort(Comparator comparator) {
        // A caller-supplied order has no numeric sort key, so the key and direction are reset.
        mSortOn = 0;
        mSortAscending = true;
        applySort(comparator);
    }
    private void applySort(Comparator comparator) {
        // Only the current view is sorted. With a filter, the order of mList is untouched.
        if (mFilter==null) {
            Collections.sort(mList, comparator);
        }
        else {
            Collections.sort(mFilteredList, comparator);
        }
    }
    /**
     * Returns <code>true</code> if the same resource may be part of the
     * list multiple times. The members of the list must have different
     * names otherwise.
     */
    public boolean isAllowDuplicates() {
        return mAllowDuplicates;
    }
    /**
     * Determines if the same resource may be part of the
     * list multiple times. The members of the list must have different
     * names otherwise.
     * @param allowDuplicates <code>true</code> to allow the same resource
     * to be part of the list more than once.
     */
    public void setAllowDuplicates(boolean allowDuplicates) {
        // Turning duplicates off does not remove duplicates already in the list. It only affects
        // later adds.
        if (allowDuplicates != mAllowDuplicates) {
            mAllowDuplicates = allowDuplicates;
        }
    }
    /**
     * Returns <code>true</code> if a resource with the specified name is in the list.
     * @param name the resource name of the searched resource.
     * @return <code>true</code> if the resource is found.
     */
    public boolean contains(String name) {
        // Checks full names in the current view, unlike getInfoByName, which ignores the filter.
        return (mFilter==null ? mNames.containsKey(name) : mFilteredNames.containsKey(name));
    }
    /**
     * Returns the index of the resource with the supplied project relative name.
     * @param name the project relative name of the searched resource.
     * @return the index of the resource or <code>-1</code> if not found.
     */
    public int indexOf(String name) {
        int cnt = getCount();
        IResourceInfo info;
        for (int i=0; i<cnt; i++) {
            info = getInfo(i);
            // Compares project relative names, not the full names used by contains.
            if (name.equals(info.getProjectRelativeName())) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the index of the resource with the supplied project relative name beginning at
     * the supplied index.
     * @param name the project relative name of the searched resource.
     * @param startAt the index where to begin search
     * @return the index of the resource or <code>-1</code> if not found.
     */
    public int indexOf(String name, int startAt) {
        int cnt = getCount();
        // startAt is clamped to 0..count, and the search wraps around. Example: with count 5 and
        // startAt 3, the order is 3, 4, 0, 1, 2.
        if (startAt > cnt) {
            startAt = cnt;
        }
        else if (startAt < 0) {
            startAt = 0;
        }
        IResourceInfo info;
        for (int i=startAt; i<cnt; i++) {
            info = getInfo(i);
            if (name.equals(info.getProjectRelativeName())) {
                return i;
            }
        }
        for (int i=0; i<startAt; i++) {
            info = getInfo(i);
            if (name.equals(info.getProjectRelativeName())) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Updates this list with new data from another list supplied as parameter.<br>
     * This method will only copy data from the source to this list, if the resource names
     * in this list are same to those in the source list. If different, no data is copied.<br>
     * <b>Important:</b> the method will only update data once! Call {@link #add}
     * or {@link #addAll} to reset the dataUpdated flag, 
     * if you want a further update.
     * @param source the list with the new data.
     */
    public void updateData(IResourceInfoList source) {
        // One update per batch. Only add (and so addAll) clears the flag.
        if (mDataUpdated) {
            return;
        }
        mProjectRelativeNames = null;
        mDataUpdated = true;
        int count = mList.size();
        int idx = 0;
        // Walks the full list, ignoring the filter. The source is searched in its own current
        // view.
        for (int i = 0; i < count; i++) {
            IResourceInfo info = (IResourceInfo)mList.get(i);
            String name = info.getProjectRelativeName();
            IResourceInfo sourceInfo = null;

            // Names containing a backslash are matched by project relative name after stripping
            // one leading backslash. Each search starts just after the previous hit, so repeated
            // names pair up in order. After a miss, idx is -1, which indexOf clamps to 0.
            if (name.indexOf("\\") > -1) {
                if (name.startsWith("\\")) {
                    name = name.substring(1);
                }
                idx = source.indexOf(name, idx);
                if (idx > -1) {
                    sourceInfo = source.getInfo(idx);
                    idx++;
                }
            } else {
                // Names without a backslash are matched by full name, ignoring any filter on the
                // source.
                sourceInfo = source.getInfoByName(info.getFullName());
            }
            if (sourceInfo != null) {
                info.updateData(sourceInfo);
            }
        }
    }

    public boolean add(ResourceInfo resourceInfo) {
        // An entry counts as a reference when the list has a base and the entry's base differs.
        // Without a list base it never does. getBase() must not be null.
        boolean reference = (mBase != null ? !mBase.equals(resourceInfo.getBase()) : false);
        String projectName = resourceInfo.getBase().getProjectName();
        if (mBase != null && mBase.hasFragments()) {
            // The resource, which shall be added to the list is in a project fragment,
            // too. If the current list belongs to that project fragment, then don't
            // set the reference flag and use the core project of the fragment as base
            // name.
            projectName = FolderName.removeProjectFragment(projectName, null);
            // With fragments, only the core project names are compared, so entries from the list's
            // own project are not references.
            reference = !projectName.equals(mBase.getProjectName()); 
        }
        ResourceBase rb = new ResourceBase(
            projectName, 
            resourceInfo.getName().getFullName(), 
            resourceInfo.getTitle(), 
            resourceInfo.getDescription(), 
            reference);
        add(rb);
        return true;
    }

	public void add(String resourceName) {
		// The project name is null.
		add(new ResourceBase(null, resourceName));
	}
	
	public boolean containsWithPath(String nameWithPath) {
	    // Built from the current view, so it follows the filter that was active when it was built.
	    if (mProjectRelativeNames == null) {
	        int cnt = getCount();
	        mProjectRelativeNames = new HashSet<String>();
	        for (int i=0; i<cnt; i++) {
	            mProjectRelativeNames.add(getInfo(i).getProjectRelativeName());
	        }
	    }
	    return mProjectRelativeNames.contains(nameWithPath);
	}

	/**
	 * Returns the resource information for a resource name.
	 * @param name the full name of a resource.
	 * @return the resource information or <code>null</code> if not found.
	 */
    public IResourceInfo getInfoByName(String name) {
		// Ignores the filter. When duplicates are allowed, the mapped entry is the last one added
		// under that name.
		return (IResourceInfo)mNames.get(name);
	}
}
