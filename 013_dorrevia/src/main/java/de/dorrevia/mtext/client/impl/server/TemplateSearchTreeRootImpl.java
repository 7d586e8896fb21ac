/*
 * Builds and caches the top level of a template search tree. checkFoldersLoaded queries the
 * resource provider for search tree definitions and loads each project's root through the factory.
 * It sorts the roots by name, merges roots that share a name into one folder, then pushes the
 * filter and quick-search text down to the resulting folders. Every child accessor calls
 * checkFoldersLoaded first and then reads through getSubfoldersList, which hides folders with no
 * content while a quick-search text is set. Changing the filter or template type calls refresh,
 * which drops both caches so they are rebuilt on next access. getAllResources runs its own query
 * from getQuery, caches the result and filters it by the quick-search text.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.api.SearchTreeRoot;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.project.TemplateSearchTreeFactory;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.UserRolesListFilter;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.TemplateSearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.FilteredListIterator;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class TemplateSearchTreeRootImpl implements SearchTreeRoot, SearchTreeFolderBase
{

    // member variables
    private final IResourceProvider mResourceProvider;

    /**
     * Holds the roles, locale and template type filter, and does the actual loading of roots,
     * building of merged folders and resource queries.
     */
    private final TemplateSearchTreeFactory mFactory;

    /**
     * Cached top-level folders; null means not loaded yet or invalidated by refresh, and it is
     * rebuilt by checkFoldersLoaded.
     */
    private ArrayList<SearchTreeFolder> mFolders;

    /**
     * Filter handed to every loaded folder; when it is non-null, folders that report themselves
     * empty are dropped after loading.
     */
    private Filter mFilter;

    /**
     * Quick-search text, stored lowercased, or null when no quick search is active.
     */
    private String mQuickSearchFilter;
    
    /**
     * Cached result of the resource query in getAllResources; null until first use or after
     * refresh.
     */
    private List<ResourceBase> mAllResources;

    public TemplateSearchTreeRootImpl(IResourceProvider resourceProvider, String[] roles, Locale locale,
            DocumentType templateTypeFilter)
    {
        mResourceProvider = resourceProvider;
        mFactory = new TemplateSearchTreeFactory(resourceProvider, roles, locale, templateTypeFilter);
    }

    public DocumentType getTemplateTypeFilter()
    {
        return mFactory.getTemplateTypeFilter();
    }

    public void setTemplateTypeFilter(DocumentType templateTypeFilter)
    {
        // Compared by reference, so only a different value resets the factory and invalidates the
        // caches.
        if (getTemplateTypeFilter() != templateTypeFilter)
        {
            mFactory.setTemplateTypeFilter(templateTypeFilter);
            refresh();
        }
    }

    public ReadOnlyListIterator<SearchTreeFolder> getSubFolders()
    {
        checkFoldersLoaded();
        List<SearchTreeFolder> result = getSubfoldersList();
        return new ReadOnlyListIteratorImpl<SearchTreeFolder>(result.listIterator());
    }

    public boolean isSubFoldersEmpty()
    {
        checkFoldersLoaded();
        List<SearchTreeFolder> result = getSubfoldersList();
        return result.isEmpty();
    }

    /**
     * While quick search is active, this returns a new list holding only folders that have at
     * least one subfolder or resource. Otherwise it returns the cached mFolders itself, so any
     * change a caller makes would alter the cache. Callers must run checkFoldersLoaded first,
     * because mFolders is dereferenced.
     */
    private List<SearchTreeFolder> getSubfoldersList()
    {
        List<SearchTreeFolder> result = null;
        if (mQuickSearchFilter != null)
        {
            result = new ArrayList<>();
            Iterator<SearchTreeFolder> it = mFolders.iterator();
            while (it.hasNext())
            {
                SearchTreeFolder folder = it.next();

                // A folder is skipped only when both its subfolder and its resource iterators are
                // empty under the folder's own quick-search state.
                if (!folder.getSubFolders().hasNext() && !folder.getResources().hasNext())
                {
                    continue;
                }
                result.add(folder);
            }
        } else
        {
            result = mFolders;
        }
        return result;
    }

    private void checkFoldersLoaded()
    {
        if (mFolders == null)
        {
            // Created before the query so addResultNodes can append to it. When
            // ResourceNotFoundException is caught, the list stays non-null and no reload happens
            // until refresh.
            mFolders = new ArrayList<>();
            try
            {
                // Finds the search tree definition resources by exact file name in the factory's
                // locale; each result's project name is then used to load a root.
                List<ResourceInfo> projects = mResourceProvider.executeQuery(null, true,
                        mFactory.getLocale(), ResourceType.MODEL_SEARCH_TREE, new StringListFilter(
                        FilterField.NAME, ListFilterComparison.EQUAL,
                        TemplateSearchTreeFactoryBase.SEARCH_TREE_FULL_FILENAME, true, true));

                // get all roots
                ArrayList<SearchTreeFolder> roots = new ArrayList<>();
                for (int i = 0; i < projects.size(); i++)
                {
                    SearchTreeFolder root = (SearchTreeFolder) mFactory.loadSearchTreeRoot((projects.get(i))
                            .getBase().getProjectName());
                    // Roots the factory returns as null are left out.
                    if (root != null)
                    {
                        roots.add(root);
                    }
                }
                // sort by name
                Collections.sort(roots, new Comparator()
                {
                    // The collator uses the JVM default locale, not the factory's locale, so the
                    // sort order follows the default locale.
                    final Collator collator = Collator.getInstance(Locale.getDefault());

                    public int compare(Object o1, Object o2)
                    {
                        SearchTreeFolder f1 = (SearchTreeFolder) o1;
                        SearchTreeFolder f2 = (SearchTreeFolder) o2;

                        String name1 = f1.getName();
                        String name2 = f2.getName();
                        return collator.compare(name1, name2);
                    }
                });

                // merge nodes with duplicate names
                String last = roots.size() > 0 ? roots.get(0).getName() : null;
                int lastIdx = 0;
                for (int i = 1; i < roots.size(); i++)
                {
                    String name = roots.get(i).getName();
                    if (!name.equals(last))
                    {
                        addResultNodes(roots, lastIdx, i);
                        lastIdx = i;
                        last = name;
                    }
                }
                // last is null when there are no roots, so the final range is flushed only for a
                // non-empty list.
                if (last != null)
                {
                    addResultNodes(roots, lastIdx, roots.size());
                }

                // Applies the current filter and quick-search text to each top-level folder, plain
                // or merged.
                for (int i = 0; i < mFolders.size(); i++)
                {
                    SearchTreeFolder folder = mFolders.get(i);
                    folder.setFilter(mFilter);
                    if (folder instanceof SearchTreeFolderBase)
                    {
                        ((SearchTreeFolderBase) folder).setQuickSearchFilter(mQuickSearchFilter);
                    }
                }

                if (mFilter != null)
                {
                    // Walks backwards so that removing an index does not shift the folders still
                    // to be visited.
                    for (int i = mFolders.size() - 1; i >= 0; i--)
                    {
                        SearchTreeFolder folder = mFolders.get(i);
                        if (folder.isEmpty())
                        {
                            mFolders.remove(i);
                        }
                    }
                }
            } 
            catch (ResourceNotFoundException notFound)
            {
            }
            catch (ProviderException e)
            {
                // Reset to null so the next access retries the load, then reported and rethrown as
                // the unchecked MTextCommunicationException.
                mFolders = null;
                Debug.reportException("Error reading template tree definitions", e);
                throw new MTextCommunicationException(e.getMessage(), e);
            }
            catch (IOException e)
            {
                mFolders = null;
                Debug.reportException("Error reading template tree definitions", e);
                throw new MTextCommunicationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Appends the roots in the range [lastIdx, i) to mFolders. A single root is reparented to this
     * root and added directly. Several roots become one merged folder from the factory, named
     * after the first and parented to this root; for example, lastIdx 0 and i 2 merge two folders.
     */
    private void addResultNodes(ArrayList<SearchTreeFolder> result, int lastIdx, int i)
    {
        // lastIdx equal to i - 1 means the range holds exactly one root.
        if (lastIdx != i - 1)
        {
            SearchTreeFolderBase[] originals = new SearchTreeFolderBase[i - lastIdx];

            for (int j = lastIdx; j < i; j++)
            {
                originals[j - lastIdx] = (SearchTreeFolderBase) result.get(j);
            }
            mFolders.add((SearchTreeFolder) mFactory.createMergedFolder(originals[0].getName(), this, originals));
        } else
        { // just add it as it is
            // The casts require every loaded root to be an AbstractSearchTreeFolderBase; any other
            // type throws ClassCastException.
            AbstractSearchTreeFolderBase node = (AbstractSearchTreeFolderBase) result.get(lastIdx);
            node.setParent(this);
            mFolders.add((SearchTreeFolder) node);
        }
    }

    /**
     * Refreshes only when the filter reference changes, but always clears the quick search, even
     * for the same filter.
     */
    public void setFilter(Filter filter)
    {
        if (mFilter != filter)
        {
            mFilter = filter;
            refresh();
        }
        setQuickSearchFilter(null);
    }

    /**
     * Drops both caches so folders and resources are reloaded on next access; the filter and
     * quick-search text are kept.
     */
    public void refresh() throws MTextInstanceClosedException
    {
        mFolders = null;
        mAllResources = null;
    }

    public AbstractSearchTreeFolder getParent()
    {
        return null;
    }

    public Object _getParent()
    {
        return getParent();
    }

    /**
     * Indexes the visible list, so the same index can name another folder after the quick-search
     * text changes.
     */
    public Object getChild(int index) throws IOException
    {
        checkFoldersLoaded();
        return getSubfoldersList().get(index);
    }

    public ListIterator getSubFolderIterator() throws IOException
    {
        return getSubFolders();
    }

    public List<SearchTreeFolderBase> getSubFoldersAsList() throws IOException
    {
        return getSubFoldersAsList(true);
    }

    /**
     * Returns a fresh copy of the visible subfolders, each cast to SearchTreeFolderBase.
     */
    @SuppressWarnings("unchecked")
    public List<SearchTreeFolderBase> getSubFoldersAsList(boolean filterEmpty) throws IOException
    {
        checkFoldersLoaded();
        ArrayList<SearchTreeFolderBase> result = new ArrayList<>();
        Iterator<SearchTreeFolder> it = getSubfoldersList().iterator();
        while (it.hasNext())
        {
            SearchTreeFolder folder = (SearchTreeFolder) it.next();
            result.add((SearchTreeFolderBase) folder);
        }
        return result;
    }

    public boolean hasSubFolders() throws IOException
    {
        return !isSubFoldersEmpty();
    }

    public boolean hasManualSubfolders()
    {
        return true;
    }

    public SearchTreeFolderBase getSubFolder(int index) throws IOException
    {
        checkFoldersLoaded();
        return (SearchTreeFolderBase) getSubfoldersList().get(index);
    }

    /**
     * Returns the first visible folder whose name equals the given one exactly, or null if none
     * matches.
     */
    public SearchTreeFolderBase getSubFolder(String name) throws IOException
    {
        checkFoldersLoaded();
        List<SearchTreeFolder> list = getSubfoldersList();
        Iterator<SearchTreeFolder> it = list.iterator();
        while (it.hasNext())
        {
            SearchTreeFolder f = (SearchTreeFolder) it.next();
            if (name.equals(f.getName()))
            {
                return (SearchTreeFolderBase) f;
            }
        }
        return null;
    }

    /**
     * The root holds folders only, so both resource accessors return empty results.
     */
    @SuppressWarnings("unchecked")
    public ListIterator<IResourceInfo> getResourceIterator() throws IOException
    {
        return Collections.EMPTY_LIST.listIterator();
    }

    public List<IResourceInfo> getResourcesAsList() throws IOException
    {
        return new ArrayList<>();
    }

    /**
     * Maps CLASSIC to DOCUMENT_DATA_BINDING and TONIC to TONIC_TEMPLATE; a null or any other type
     * gives ALL_TEMPLATES.
     */
    public ResourceType getResourceType()
    {
        // get the template type: the default is all templates, but if a special type is requested, this will
        // be used
        DocumentType templateType = mFactory.getTemplateTypeFilter();
        if (templateType != null)
        {
            switch (templateType)
            {
            case CLASSIC:
                return ResourceType.DOCUMENT_DATA_BINDING;
            case TONIC:
                return ResourceType.TONIC_TEMPLATE;
            }
        }
        return ResourceType.ALL_TEMPLATES;
    }

    @SuppressWarnings("unchecked")
    public int getChildIndex(Object child) throws IOException
    {
        checkFoldersLoaded();
        return getSubfoldersList().indexOf(child);
    }

    public Iterator<Object> getChildren() throws IOException
    {
        return getSubFolderIterator();
    }

    public int getChildrenCount() throws IOException
    {
        checkFoldersLoaded();
        return getSubfoldersList().size();
    }

    public boolean hasChildren() throws IOException
    {
        if (getChildrenCount() > 0)
            return true;
        else
            return false;
    }

    public String getName()
    {
        return "";
    }

    public String getDescription()
    {
        return "";
    }

    /**
     * Combines the converted user filter with a role filter for the factory's roles using AND. A
     * null or empty user filter leaves only the role filter. A template type other than null or
     * UNKNOWN adds a document type filter in front.
     */
    public ListFilter getQuery() throws IOException
    {
        ListFilter result = mFilter == null ? null : FilterConverter.convertFilter(mFilter, getResourceType());
        UserRolesListFilter rolesFilter = new UserRolesListFilter(UserRolesFilterType.TEMPLATE, mFactory.getRoles());
        result = isValidFilter(result) ? appendFilter(result, rolesFilter) : rolesFilter;
        DocumentType templateType = getTemplateTypeFilter();
        if ((templateType != null) && (templateType != DocumentType.UNKNOWN))
        {
            result = appendFilter(new DocumentTypeListFilter(templateType), result);
        }
        return result;
    }

    private boolean isValidFilter(ListFilter filter)
    {
        if (filter == null)
            return false;
        return !filter.isEmpty();
    }

    /**
     * An existing AndListFilter is extended through cloneAndAdd, so AND levels stay flat; any
     * other filter is wrapped with the addition in a new two-element AndListFilter.
     */
    private ListFilter appendFilter(ListFilter original, ListFilter additional)
    {
        if (original instanceof AndListFilter)
        {
            return ((AndListFilter) original).cloneAndAdd(additional);
        } else
        {
            return new AndListFilter(new ListFilter[] { original, additional });
        }
    }

    /**
     * An empty string counts as no quick search. The root keeps the lowercased text, but child
     * folders receive it as given. The visible list is recomputed on every access, so no refresh
     * is needed; folders loaded later get the text in checkFoldersLoaded.
     */
    public void setQuickSearchFilter(String filter)
    {
        if (filter != null && filter.length() == 0)
            filter = null;

        mQuickSearchFilter = filter == null ? null : filter.toLowerCase();

        if (mFolders != null)
        {
            Iterator<SearchTreeFolder> it = (Iterator<SearchTreeFolder>) mFolders.iterator();
            while (it.hasNext())
            {
                SearchTreeFolder folder = (SearchTreeFolder) it.next();
                if (folder instanceof SearchTreeFolderBase)
                {
                    ((SearchTreeFolderBase) folder).setQuickSearchFilter(filter);
                }
            }
        }
    }

    /**
     * The query runs once and its result is cached. The quick-search filter is rebuilt from the
     * current text on each call, so changing the text needs no new query.
     */
    public ReadOnlyListIterator<ResourceInformation> getAllResources()
    {
        if (mAllResources == null)
        {
            mAllResources = new ArrayList<>();
            try
            {
                // mAllResources is passed as the output list for the factory to fill.
                mFactory.executeQueryResources(null, getResourceType(), getQuery(), mAllResources);
            }
            catch (IOException e)
            {
                // Reset so the next call retries the query instead of returning a partial list.
                mAllResources = null;
                throw new MTextCommunicationException("Error reading resource list. " + e.getMessage(), e);
            }
        }
        QuickFilter quickFilter = (mQuickSearchFilter == null ? null : new QuickFilter(mQuickSearchFilter));
        return new ReadOnlyListIteratorImpl<ResourceInformation>(new FilteredListIterator((ListIterator<ResourceBase>) mAllResources.listIterator(), quickFilter));
    }

    /**
     * Runs the resource query if needed, and applies the quick-search text before checking for a
     * first element.
     */
    public boolean hasResources() throws IOException
    {
        ReadOnlyListIterator<ResourceInformation> allResources = getAllResources();
        return allResources.hasNext();
    }

    /**
     * Case-insensitive substring match on each element's toString; the stored text is already
     * lowercased, so "inv" accepts "Invoice".
     */
    private static class QuickFilter implements FilteredListIterator.IteratorFilter
    {
        private final String mQuickSearchFilter;

        public QuickFilter(String quickSearchFilter)
        {
            mQuickSearchFilter = quickSearchFilter;
        }

        public boolean accept(Object o)
        {
            String name = o.toString().toLowerCase();
            if (name.indexOf(mQuickSearchFilter) > -1)
                return true;
            else
                return false;
        }
    }

    public SearchTreeFactoryBase getFactory()
    {
        return mFactory;
    }
}
