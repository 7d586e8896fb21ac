/*
 * Combines several search tree folders into one view, limited to a document type when one is
 * given. A filter set here is passed on to each original folder that accepts filters, and then the
 * merged view is refreshed. When no own filter is set, the user-defined filter comes from a
 * suitable parent. The listing methods wrap the base iterators as read-only iterators and turn an
 * IOException into a reported error and an empty result.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeMergedFolderBase;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.Collections;

/**
 * Merged search tree folder for templates, optionally restricted to a specific document type.
 */
public class TemplateSearchTreeMergedFolder extends SearchTreeMergedFolderBase implements SearchTreeFolder 
{
    private final DocumentType mTemplateType;
    /**
     * null until setFilter is called; while it is null, getUserDefinedFilter defers to a docstore
     * parent folder.
     */
    private Filter mFilter;
    
    public TemplateSearchTreeMergedFolder(String name, SearchTreeFactoryBase factory, Object parent, SearchTreeFolderBase[] originals, String[] roles,
            DocumentType templateType)
    {
        super(name, factory, parent, originals, roles);
        mTemplateType = templateType;
    }
    
    /**
     * Redefines method from base class to return
     * {@link UserRolesFilterType#TEMPLATE} as user roles filter type.
     */
    protected UserRolesFilterType getUserRolesFilterType()
    {
        return UserRolesFilterType.TEMPLATE;
    }
    
    public void setFilter(Filter filter)
    {
        // The check is by identity, so setting the same filter object again triggers no refresh.
        if (mFilter != filter)
        {
            mFilter = filter;
            SearchTreeFolderBase[] originals = getOriginals();
            for (int i = 0; i < originals.length; i++) 
            {
                if (originals[i] instanceof AbstractSearchTreeFolder)
                    ((AbstractSearchTreeFolder)originals[i]).setFilter(filter);    
            }
            // The refresh runs after all originals are updated, so the merged view reflects the
            // new filter.
            refresh();
        }
    }

    protected ListFilter applyAdditionalFilters(ListFilter filter)
    {
        // null or UNKNOWN adds no type restriction; TONIC, for example, appends a
        // DocumentTypeListFilter before the base class adds its own filters.
        if (mTemplateType != null && mTemplateType != DocumentType.UNKNOWN)
            filter = appendFilter(filter, new DocumentTypeListFilter(mTemplateType));            
        return super.applyAdditionalFilters(filter);
    }
    
    public ListFilter getUserDefinedFilter() 
    {
        // The fully qualified docstore class is a different type from the imported api
        // AbstractSearchTreeFolder.
        if (mFilter == null && getParent() instanceof de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder)
        {
            return ((de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder)getParent()).getUserDefinedFilter();
        }
        else
        {
            return FilterConverter.convertFilter(mFilter, getResourceType());
        }   
    }
    
    
    public SearchTreeFolder getParent()
    {
        Object parent = _getParent();
        // A parent that is not a SearchTreeFolder is reported as null.
        return (parent instanceof SearchTreeFolder) ? (SearchTreeFolder)parent : null;
    }
   
    public ReadOnlyListIterator<SearchTreeFolder> getSubFolders()
    {
        try
        {
            return new ReadOnlyListIteratorImpl<SearchTreeFolder>(getSubFolderIterator());
        }
        catch (IOException e)
        {
            Debug.reportException("Error getting subfolders.", e);
            // Callers get an empty iterator instead of an exception.
            return new ReadOnlyListIteratorImpl<SearchTreeFolder>(Collections.EMPTY_LIST.listIterator());
        }
    }

    public ReadOnlyListIterator getResources()
    {
        try
        {
            return new ReadOnlyListIteratorImpl<>(super.getResourceIterator());
        }
        catch (IOException e)
        {
            Debug.reportException("Error getting the resources.", e);
            // As with the subfolders, a failure is reported and yields an empty iterator.
            return new ReadOnlyListIteratorImpl<>(Collections.EMPTY_LIST.listIterator());
        }
    }
}
