/*
 * Holds a list of subtypes loaded by a DataNodeSubtypesLoader from a resource provider and
 * document name, and lets callers look them up by name or data type and add, delete, rename and
 * reorder them in memory. refresh() replaces the list with a fresh load, optionally made of copies
 * from cloneSubtype, and keeps that loader. sync() later hands the current list back to the
 * loader's cache. Edits therefore reach the cache only after sync, and only if a refresh with a
 * non-null provider has run. UnavailableSubtypes is built with no provider, so it never loads and
 * reports that no subtypes are available.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Model for the list of metadata node subtypes. Subtypes are stored separately from a root metadata
 * node.
 *
 */
public class DataNodeSubtypes
{
    private List<DataNodeSubtype> mSubtypes;

    /**
     * Loader from the last refresh that had a provider; it stays null until then, and while it is
     * null sync does nothing.
     */
    private DataNodeSubtypesLoader mLoader;

    /**
     * When true, refresh stores copies of the loaded subtypes, so in-memory edits act on those
     * copies instead of the objects the loader returned.
     */
    private boolean mCloneList;

    private IResourceProvider mResourceProvider;

    private DocumentName mSubtypesDocumentName;

    public DataNodeSubtypes(
        IResourceProvider resourceProvider)
    {
        this(resourceProvider, false);
    }

    public DataNodeSubtypes(
        IResourceProvider resourceProvider,
        boolean cloneList)
    {
        // Passes no document name and load as true, so construction runs refresh at once.
        this(resourceProvider, cloneList, null, true);
    }

    public DataNodeSubtypes(
        IResourceProvider resourceProvider,
        boolean cloneList,
        DocumentName subtypesDocName,
        boolean load)
    {
        mCloneList = cloneList;
        mResourceProvider = resourceProvider;
        mSubtypesDocumentName = subtypesDocName;
        // With load false, mSubtypes stays null until refresh or an add creates a list.
        if (load)
        {
            refresh();
        }
    }

    public void refresh()
    {
        // With a null provider, refresh leaves both the current list and the loader unchanged.
        if (mResourceProvider != null)
        {
            DataNodeSubtypesLoader loader =
                new DataNodeSubtypesLoader(mResourceProvider, mSubtypesDocumentName);
            List<DataNodeSubtype> subtypes = loader.load();
            // A null load result is stored as null even in clone mode, and areSubtypesAvailable
            // then returns false.
            if (mCloneList && (subtypes != null))
            {
                mSubtypes = new ArrayList<>();
                cloneSubtypes(subtypes, mSubtypes);
            }
            else
            {
                mSubtypes = subtypes;
            }
            mLoader = loader;
        }
    }

    private void cloneSubtypes(List<DataNodeSubtype> srcSubtypes, List<DataNodeSubtype> dstSubtypes)
    {
        srcSubtypes.forEach(s -> dstSubtypes.add(s.cloneSubtype()));
    }

    /**
     * Returns the first subtype whose name equals the argument (case-sensitive), or null for a
     * null name, no held list or no match.
     */
    public DataNodeSubtype findSubtypeByName(String name)
    {
        if ((mSubtypes != null) && (name != null))
        {
            Optional<DataNodeSubtype> result =
                mSubtypes.stream().filter(s -> (name.equals(s.getName()))).findFirst();
            return result.isPresent() ? result.get() : null;
        }
        return null;
    }

    public boolean isSubtypeUsed(String name)
    {
        if (findSubtypeByName(name) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list when no subtype has the type, but null when the type or the held list
     * is null.
     */
    public List<DataNodeSubtype> findSubtypesByType(DataModelNode.DataModelNodeDataType type)
    {
        if ((type != null) && (mSubtypes != null))
        {
            List<DataNodeSubtype> result = new ArrayList<>();
            mSubtypes.forEach(s ->
            {
                if (s.getDataType().equals(type))
                {
                    result.add(s);
                }
            });
            return result;
        }
        return null;
    }

    public List<DataNodeSubtype> getSubtypes()
    {
        return mSubtypes;
    }

    /**
     * Creates the list on first use, so adding works when nothing was loaded; names are not
     * checked for duplicates, and name lookups find only the first of equal names.
     */
    public void addNewSubtype(String name)
    {
        if (mSubtypes == null)
        {
            mSubtypes = new ArrayList<>();
        }
        mSubtypes.add(new DataNodeSubtype(name));
    }

    public void addNewSubtype(DataNodeSubtype subtype, int index)
    {
        if (mSubtypes == null)
        {
            mSubtypes = new ArrayList<>();
        }
        // The index must lie in 0..size or List.add throws IndexOutOfBoundsException; on a freshly
        // created list only 0 is valid.
        mSubtypes.add(index, subtype);
    }

    /**
     * Removes only the first subtype with that name.
     */
    public void deleteSubtype(String name)
    {
        DataNodeSubtype subtype = findSubtypeByName(name);
        if (subtype != null)
        {
            mSubtypes.remove(subtype);
        }
    }

    public void renameSubtype(String subtypeToBeRenamed, String newName)
    {
        DataNodeSubtype subtype = findSubtypeByName(subtypeToBeRenamed);
        if (subtype != null)
        {
            subtype.setName(newName);
        }
    }

    /**
     * Returns -1 when no subtype has that name.
     */
    public int getIndexOfSubtype(String subtypeName)
    {
        DataNodeSubtype subtype = findSubtypeByName(subtypeName);
        if (subtype == null)
        {
            return -1;
        }
        return mSubtypes.indexOf(subtype);
    }

    /**
     * True whenever a list exists, even an empty one.
     */
    public boolean areSubtypesAvailable()
    {
        if (mSubtypes != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Pushes the current list, which may be the cloned one, into the loader's cache.
     */
    public void sync()
    {
        if (mLoader != null)
        {
            mLoader.setCache(mSubtypes);
        }
    }

    public static class UnavailableSubtypes extends DataNodeSubtypes
    {
        public UnavailableSubtypes()
        {
            super(null);
        }

        @Override
        public boolean areSubtypesAvailable()
        {
            return false;
        }
    }
}
