/*
 * Ordered, filterable list of resource entries with index access, name lookups and sorting by key
 * and direction. The SORT_ constants choose the key for sort(int, boolean, Locale), and updateData
 * merges data from another list into the entries.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;

import java.util.Comparator;
import java.util.Locale;

public interface IResourceInfoList extends IResourceInfoCollection {
    /**
     * Sort keys: SORT_NONE leaves the order unchanged, the others compare title, path or
     * description.
     */
    public static final int SORT_NONE = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_PATH = 2;
    public static final int SORT_DESCRIPTION = 3;

    public int getCount();

    public IResourceInfo getInfo(int idx);

    public void setFilter(IResourceInfoFilter filter);

    public void sort(int sortOn, boolean ascending, Locale locale);

    public void sort(Comparator comparator);

    public boolean contains(String resourceName);

    public int indexOf(String resourceName);

    public int indexOf(String resourceName, int startIndex);

    public void updateData(IResourceInfoList resourceInfoList);

    public boolean containsWithPath(String name);

    public IResourceInfo getInfoByName(String name);
}
