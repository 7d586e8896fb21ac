/*
 * Keeps resource entries in a master list and a map keyed by full name, and while a filter is set
 * it mirrors the accepted entries in a second list and map. Count, index access, swap, sort,
 * contains and indexOf work on the filtered view when a filter is set, otherwise on the master
 * list. The add methods reset the sort key, the one-shot updateData guard and the cached path set,
 * and they drop repeated full names unless duplicates are allowed. updateData matches each entry
 * of another list by project-relative name or by full name and copies its data over.
 */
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

public class ResourceInfoList implements IResourceInfoList {
    /**
     * Every added entry in insertion or last sort order, including entries that the filter hides.
     */
    private final ArrayList mList = new ArrayList();
    /**
     * Full name to entry; with duplicates allowed, put replaces the value, so a name maps to its
     * most recently added entry.
     */
    private final HashMap mNames = new HashMap();

    /**
     * Entries of mList accepted by mFilter, rebuilt by setFilter; only read while mFilter is
     * non-null.
     */
    private final ArrayList mFilteredList = new ArrayList();
    private final HashMap mFilteredNames = new HashMap();
    private IResourceInfoFilter mFilter = null;

    /**
     * When false, add silently drops an entry whose full name is already in mNames.
     */
    private boolean mAllowDuplicates;

    /**
     * Read by the comparator built in sort(int, boolean, Locale) at compare time; add, swap and
     * sort(Comparator) reset it to SORT_NONE.
     */
    private int mSortOn = SORT_NONE;
    private boolean mSortAscending = true;

    /**
     * Makes updateData run once; add clears it, so a later call merges again.
     */
    private boolean mDataUpdated;
    private FolderName mBase;
    /**
     * Lazy cache for containsWithPath; add, remove, removeAll, setFilter and updateData set it to
     * null so it is rebuilt.
     */
    private HashSet<String> mProjectRelativeNames;

    public ResourceInfoList(boolean allowDuplicates) {
        this(null, allowDuplicates);
    }

    /**
     * With a null base, add(ResourceInfo) marks no entry as a reference.
     */
    public ResourceInfoList(FolderName base, boolean allowDuplicates) {
        mBase = base;
        mAllowDuplicates = allowDuplicates;
    }

    public int getCount() {
        return mFilter == null ? mList.size() : mFilteredList.size();
    }

    /**
     * Returns null for an empty view instead of throwing; any other out-of-range index still
     * throws from ArrayList.
     */
    public IResourceInfo getInfo(int idx) {
        if (mFilter == null) {
            if (mList.size() == 0) {
                return null;
            }
            return (IResourceInfo) mList.get(idx);
        }
        if (mFilteredList.size() == 0) {
            return null;
        }
        return (IResourceInfo) mFilteredList.get(idx);
    }

    public void add(IResourceInfo resourceInfo) {
        // These resets happen even when the entry is then rejected as a duplicate.
        mProjectRelativeNames = null;
        mSortOn = SORT_NONE;
        mDataUpdated = false;

        if (!mAllowDuplicates &&
            mNames.containsKey(resourceInfo.getFullName())) {
            return;
        }

        mNames.put(resourceInfo.getFullName(), resourceInfo);
        mList.add(resourceInfo);

        // An entry added while a filter is set is tested at once, so the filtered view stays
        // current without another setFilter call.
        if (mFilter != null && mFilter.accept(resourceInfo)) {
            mFilteredList.add(resourceInfo);
            mFilteredNames.put(resourceInfo.getFullName(), resourceInfo);
        }
    }

    /**
     * Reads rsl through getCount and getInfo, so a filtered ResourceInfoList source gives only its
     * visible entries.
     */
    public void addAll(IResourceInfoList rsl) {
        for (int i = 0; i < rsl.getCount(); i++) {
            add(rsl.getInfo(i));
        }
    }

    public void addAll(List<IResourceInfo> rsl) {
        for (int i = 0; i < rsl.size(); i++) {
            add(rsl.get(i));
        }
    }

    public void addAll(Collection<ResourceInfo> list) {
        for (ResourceInfo resourceInfo : list) {
            add(resourceInfo);
        }
    }

    public void removeAll() {
        mProjectRelativeNames = null;
        mList.clear();
        mNames.clear();

        mFilteredList.clear();
        mFilteredNames.clear();
    }

    /**
     * With a filter, idx counts in the filtered view, and the entry is then removed from mList by
     * equals, which takes its first occurrence.
     */
    public void remove(int idx) {
        mProjectRelativeNames = null;
        Object rsc;
        if (mFilter == null) {
            rsc = mList.remove(idx);
        }
        else {
            rsc = mFilteredList.remove(idx);
            mList.remove(rsc);
        }

        final String fullName = ((IResourceInfo) rsc).getFullName();

        boolean removeName = true;

        // If another entry has the same full name, the name stays mapped and is repointed to the
        // first one left when it pointed at the removed entry. Example: A and B both named x with
        // x mapped to B; removing B leaves x mapped to A.
        if (mAllowDuplicates) {
            final int cnt = mList.size();
            for (int i = 0; i < cnt; i++) {
                IResourceInfo tmp = (IResourceInfo) mList.get(i);
                if (fullName.equals(tmp.getFullName())) {
                    removeName = false;
                    if (mNames.get(fullName) == rsc) {
                        mNames.put(fullName, tmp);
                    }
                    break;
                }
            }
        }

        // Both name maps drop the name only when no entry with it remains.
        if (removeName) {
            mNames.remove(fullName);
            mFilteredNames.remove(fullName);
        }
    }

    /**
     * Indices refer to the filtered view when a filter is set, and swapping there does not reorder
     * mList.
     */
    public void swap(int idx1, int idx2) {
        mSortOn = SORT_NONE;

        ArrayList list = mFilter == null ? mList : mFilteredList;
        int i1, i2;
        if (idx1 > idx2) {
            i1 = idx2;
            i2 = idx1;
        }
        else {
            i1 = idx1;
            i2 = idx2;
        }

        if (i1 == i2) {
            return;
        }
        // Removing the higher index first keeps the lower one valid. Example: [a,b,c,d] swapping 1
        // and 3 gives [a,b,c], then [a,c], then [a,d,c], then [a,d,c,b].
        Object ri2 = list.remove(i2);
        Object ri1 = list.remove(i1);
        list.add(i1, ri2);
        list.add(i2, ri1);
    }

    /**
     * Rebuilds the view from mList in its current order; a null filter turns filtering off and
     * leaves the filtered list and map empty.
     */
    public void setFilter(IResourceInfoFilter filter) {
        mProjectRelativeNames = null;
        mFilter = filter;
        mFilteredList.clear();
        mFilteredNames.clear();
        if (mFilter != null) {
            final int cnt = mList.size();
            IResourceInfo tmp;
            for (int i = 0; i < cnt; i++) {
                tmp = (IResourceInfo) mList.get(i);
                if (mFilter.accept(tmp)) {
                    mFilteredList.add(tmp);
                    mFilteredNames.put(tmp.getFullName(), tmp);
                }
            }
        }
    }

    /**
     * Stores key and direction in fields that the comparator reads, then sorts the visible list;
     * SORT_NONE only records the state and leaves the order as is.
     */
    public void sort(int sortOn, boolean ascending, final Locale locale) {
        mSortOn = sortOn;
        mSortAscending = ascending;
        if (sortOn != SORT_NONE) {
            Comparator comparator = new Comparator() {
                private final Collator mColator = Collator.getInstance(locale);

                private String getTitle(IResourceInfo ri) {
                    String result = ri.getTitle();
                    // An entry without a title sorts by its full name.
                    return result == null ? ri.getFullName() : result;
                }

                private String getDescription(IResourceInfo ri) {
                    String result = ri.getDescription();
                    // A missing description compares as an empty string.
                    return result == null ? "" : result;
                }

                public int compare(Object o1, Object o2) {
                    IResourceInfo i1 = (IResourceInfo) o1;
                    IResourceInfo i2 = (IResourceInfo) o2;
                    int res = 0;
                    // Any other key leaves res at 0, and since Collections.sort is stable the
                    // order stays unchanged.
                    switch (mSortOn) {
                        case SORT_NAME:
                            res = mColator.compare(getTitle(i1),
                                                   getTitle(i2));
                            if (res == 0) {
                                res = mColator.compare(getDescription(i1),
                                                       getDescription(i2));
                            }
                            break;
                        case SORT_PATH:
                            res = mColator.compare(i1.getPath(),
                                                   i2.getPath());

                            if (res == 0) {
                                res = mColator.compare(getDescription(i1),
                                                       getDescription(i2));

                            }
                            break;
                        case SORT_DESCRIPTION:
                            res = mColator.compare(getDescription(i1),
                                                   getDescription(i2));
                            break;
                    }
                    // Descending order negates the ascending result, including the tie-break on
                    // description.
                    if (!mSortAscending) {
                        res = -res;
                    }
                    return res;
                }
            };
            applySort(comparator);
        }
    }

    /**
     * An outside comparator clears the stored key, so mSortOn no longer reports a built-in sort.
     */
    public void sort(Comparator comparator) {
        mSortOn = SORT_NONE;
        mSortAscending = true;
        applySort(comparator);
    }

    /**
     * With a filter only the filtered view is sorted; mList keeps its order, and a later setFilter
     * rebuilds the view in mList order.
     */
    private void applySort(Comparator comparator) {
        if (mFilter == null) {
            Collections.sort(mList, comparator);
        }
        else {
            Collections.sort(mFilteredList, comparator);
        }
    }

    public boolean isAllowDuplicates() {
        return mAllowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        if (allowDuplicates != mAllowDuplicates) {
            mAllowDuplicates = allowDuplicates;
        }
    }

    /**
     * Matches full names, while indexOf and containsWithPath use project-relative names.
     */
    public boolean contains(String name) {
        if (mFilter == null) {
            return mNames.containsKey(name);
        }
        return mFilteredNames.containsKey(name);
    }

    public int indexOf(String name) {
        final int cnt = getCount();
        IResourceInfo ri;
        for (int i = 0; i < cnt; i++) {
            ri = getInfo(i);
            if (name.equals(ri.getProjectRelativeName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches in a circle, from startIdx to the end and then from 0 up to startIdx. Example: with
     * 5 entries and startIdx 3 it checks 3, 4, 0, 1, 2. A negative start is clamped to 0, so -1
     * behaves as 0.
     */
    public int indexOf(String name, int startIdx) {
        final int cnt = getCount();
        if (startIdx > cnt) {
            startIdx = cnt;
        }
        if (startIdx < 0) {
            startIdx = 0;
        }
        IResourceInfo ri;
        for (int i = startIdx; i < cnt; i++) {
            ri = getInfo(i);
            if (name.equals(ri.getProjectRelativeName())) {
                return i;
            }
        }

        for (int i = 0; i < startIdx; i++) {
            ri = getInfo(i);
            if (name.equals(ri.getProjectRelativeName())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Walks mList, so entries hidden by the filter are merged too.
     */
    public void updateData(IResourceInfoList resourceInfoList) {
        if (mDataUpdated) {
            return;
        }
        mProjectRelativeNames = null;
        mDataUpdated = true;

        final int count = mList.size();
        IResourceInfo resourceInfo;
        String resName;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            resourceInfo = (IResourceInfo) mList.get(i);
            resName = resourceInfo.getProjectRelativeName();
            IResourceInfo infoFromProject = null;
            // A name containing a backslash is matched by project-relative name after one leading
            // backslash is dropped; any other name is matched by full name through getInfoByName.
            if (resName.indexOf("\\") > -1) {
                if (resName.startsWith("\\")) {
                    resName = resName.substring(1);
                }
                // Each search starts just after the previous hit, which is fast when both lists
                // share an order. A miss yields -1, which the next search clamps to 0.
                idx = resourceInfoList.indexOf(resName, idx);
                if (idx > -1) {
                    infoFromProject = resourceInfoList.getInfo(idx);
                    idx++;
                }
            }
            else {
                infoFromProject = resourceInfoList
                        .getInfoByName(resourceInfo.getFullName());
            }
            if (infoFromProject != null) {
                // Position found -> update entry
                resourceInfo.updateData(infoFromProject);
            }
        }
    }

    /**
     * Reference is true when the entry's base differs from mBase; when mBase has fragments the
     * check compares project names instead, after the fragment is removed from the entry's project
     * name.
     */
    public boolean add(ResourceInfo resourceInfo) {
        boolean reference = mBase != null
                                ? !mBase.equals(resourceInfo.getBase())
                                : false;
        String projectName = resourceInfo.getBase().getProjectName();
        if (mBase != null && mBase.hasFragments()) {
            projectName = FolderName
                    .removeProjectFragment(projectName,
                                           null);
            reference = !projectName
                    .equals(mBase.getProjectName());
        }

        add(new ResourceBase(projectName,
                             resourceInfo.getName().getFullName(),
                             resourceInfo.getTitle(),
                             resourceInfo.getDescription(),
                             reference));
        return true;
    }

    public void add(String resourceName) {
        // Wraps a bare resource name in a ResourceBase with a null project name.
        add(new ResourceBase(null, resourceName));
    }

    public boolean containsWithPath(String resourceName) {
        // Built from the view visible at the first call after a change, and holds project-relative
        // names.
        if (mProjectRelativeNames == null) {
            int cnt = getCount();
            mProjectRelativeNames = new HashSet<>();
            for (int i = 0; i < cnt; i++) {
                mProjectRelativeNames.add(getInfo(i).getProjectRelativeName());
            }
        }
        return mProjectRelativeNames.contains(resourceName);
    }

    public IResourceInfo getInfoByName(String resourceName) {
        // Reads mNames directly, so entries hidden by the filter are still found.
        return (IResourceInfo) mNames.get(resourceName);
    }
}
