/*
 * Represents one folder of a document search tree whose virtual filter may hold property filters
 * with no value; these become dynamic query parameters that a caller fills in before the folder
 * lists documents. setVirtualFilter collects the empty-valued description filters by walking
 * combined filters depth first and resets the parameter cache. getDynamicQueryParameters wraps
 * each collected filter with its name and description, and each wrapper's getValues runs one
 * server task for value suggestions that start with a typed prefix. setDynamicQueryValues writes
 * values into those same filter objects by position and then refreshes the folder. The query
 * methods expect the list that setVirtualFilter creates, so the filter is set first.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.CombinedFilter;
import de.dorrevia.mtext.api.DocumentSearchTreeFolder;
import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.PropertySimpleFilter;
import de.dorrevia.mtext.clientserver.MTextTaskData;
import de.dorrevia.mtext.clientserver.TaskFolderListData;
import de.dorrevia.mtext.clientserver.TaskResult;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.docstore.model.DocumentType;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.ResourceType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DocumentSearchTreeFolderImpl extends VirtualFolderImpl implements DocumentSearchTreeFolder
{
    /**
     * Upper bound on the suggestions one getValues call asks the server for; it is passed to the
     * task as its result limit.
     */
    private static final int SEARCH_QUERY_HINT_RESULT_LIMIT = 10;
    
    private String mId;
    private String mDescription;
    /**
     * Starts as true in the constructor until setRolesAllowed changes it.
     */
    private boolean mRolesAllowed;
    /**
     * The empty-valued filters in depth-first order; this order is the index order used by
     * setDynamicQueryValues and getDynamicQueryValues.
     */
    private List<IDescriptionFilter> mDynamicQueries;
    /**
     * Cached parameter wrappers; null means getDynamicQueryParameters rebuilds them from
     * mDynamicQueries on its next call.
     */
    private List<DynamicQueryParameter> mDynamicQueryNames;

    public DocumentSearchTreeFolderImpl(MTextImpl mtext, String name, Filter filter, String id)
    {
        super(mtext, name, filter, FolderOrigin.documenttree);
        
        mId = id;
        mRolesAllowed = true;
    }
    
    public ResourceType getResourceType()
    {
        return ResourceType.DOCUMENT;
    }
    
    public String getId()
    {
        return mId;
    }

    public void addFolder(DocumentSearchTreeFolderImpl subFolder)
    {
        initSubFolders();
        addSubfolderInstance(subFolder);
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }
    
    public String getDescription()
    {
        return mDescription;
    }

    public void setRolesAllowed(boolean allowed)
    {
        mRolesAllowed = allowed;
    }
    
	public boolean isRolesAllowed() 
	{
		return mRolesAllowed;
	}

	@Override
	public boolean isRoot()
    {
        return false;
    }
    
    @Override
    public void setVirtualFilter(Filter filter)
    {
        super.setVirtualFilter(filter);
        
        if (mDynamicQueries == null)
        {
            mDynamicQueries = new ArrayList<IDescriptionFilter>();
        }
        
        // Drops the cached wrappers so the next getDynamicQueryParameters reflects the new filter
        // rather than the previous one.
        mDynamicQueryNames = null;
        
        // Only combined filters are searched, so a single top-level filter yields no dynamic query
        // even when its value is empty.
        if (filter instanceof CombinedFilter)
        {
            mDynamicQueries.clear();
            searchDynamicQueryNames((CombinedFilter) filter, mDynamicQueries);
        }
        else
        {
            // Remove all dynamic fields
            mDynamicQueries.clear();
        }
    }

    /**
     * Recurses into nested combined filters before moving on. For example, Combined(A="x",
     * Combined(B="", C=null)) yields [B, C] when B and C are description filters.
     */
    private void searchDynamicQueryNames(CombinedFilter parentFilter, List<IDescriptionFilter> resultQueries)
    {
        for (int i = 0; i < parentFilter.size(); i++)
        {
            Filter filter = parentFilter.get(i);
            
            if (filter instanceof CombinedFilter)
            {
                searchDynamicQueryNames((CombinedFilter) filter, resultQueries);
            }
            else if (filter instanceof IDescriptionFilter)
            {
                if (isEmptyValue(filter))
                {
                    resultQueries.add((IDescriptionFilter) filter);
                }
            }
        }
    }
    
    /**
     * The cast means any filter checked here must be a PropertySimpleFilter; both a null value and
     * "" count as empty.
     */
    protected boolean isEmptyValue(Filter filter)
    {
        String value = ((PropertySimpleFilter) filter).getValue();
        return value == null || value.length() == 0;
    }
    
    /**
     * Non-static, so each parameter uses the enclosing folder's mMText and createTask.
     */
    private class DynamicQueryParameterImpl implements DynamicQueryParameter
    {
        private final String mName;
        private final String mDescription;
        
        DynamicQueryParameterImpl(String name, String description)
        {
            mName = name;
            mDescription = description;
        }
        
        public String getName()
        {
            return mName;
        }
        
        public String getDescription()
        {
            return mDescription;
        }
        
        public List<IFacet> getValues(String valuePart)
        {
            TaskResult taskResult = mMText.executeSingleTask(createTask(mName, valuePart));
            ArrayList<IFacet> result = new ArrayList<IFacet>();
            
            // A non-zero return code yields an empty list rather than an exception.
            if (taskResult.getReturnCode() == 0)
            {
                TaskResultContent content = taskResult.getContent(0);
                
                int size = content.getMainTextContentLineCount();
                
                // Lines come in pairs: value followed by its description
                for (int index = 0; index < size; index += 2)
                {
                    String value = content.getMainTextContentLine(index);
                    String description = content.getMainTextContentLine(index + 1);
                    
                    // Blank values are skipped while the description may be null. Lines
                    // ["A","Alpha","","x","B","Beta"] give facets A/Alpha and B/Beta.
                    if (value != null && value.length() > 0)
                    {
                        Facet facet = new Facet(value, description);
                        result.add(facet);
                    }
                }
            }
            
            return result;
        }
    }
    
    /**
     * Builds a folder-list task with no folder and a facet filter on the parameter name, with
     * permission checks off, limited to documents, and restricted to values starting with
     * valuePart.
     */
    private MTextTaskData createTask(String name, String valuePart)
    {
        TaskFolderListData task = new TaskFolderListData();
        
        task.setFolder(null);
        
        VirtualTreeListFilter filter = new VirtualTreeListFilter();
        filter.addFacet(name, null);
        task.setFilter(filter);
        task.setListType(14);
        task.setPermissionCheckDisabled(true);
        task.setDocumentType(DocumentType.DOCUMENT);
        task.setPrefix(valuePart);
        task.setResultLimit(SEARCH_QUERY_HINT_RESULT_LIMIT);
        
        return task;
    }
    
    public DynamicQueryParameter[] getDynamicQueryParameters()
    {
        // The list is built on the first call after the filter is set and reused afterwards; each
        // call returns a fresh array.
        if (mDynamicQueryNames == null)
        {
            mDynamicQueryNames = new ArrayList<DynamicQueryParameter>();

            for (IDescriptionFilter filter : mDynamicQueries)
            {
                mDynamicQueryNames.add(new DynamicQueryParameterImpl(filter.getName(), filter.getDescription()));
            }
        }
        
        return mDynamicQueryNames.toArray(new DynamicQueryParameter[mDynamicQueryNames.size()]);
    }
    
    /**
     * The i-th value goes to the i-th collected filter. A count mismatch throws before any filter
     * changes, and refresh runs only after every value is set.
     */
    public void setDynamicQueryValues(String[] values)
    {
        if (mDynamicQueries.size() != values.length)
        {
            throw new IllegalArgumentException(MessageFormat.format("Number of parameters does not match the number of dynamic queries (expected {0}, received {1}", mDynamicQueries.size(), values.length));
        }
        
        for (int i = 0; i < mDynamicQueries.size(); i++)
        {
            mDynamicQueries.get(i).setValue(values[i]);
        }
        
        refresh();
    }
    
    /**
     * Returns the current value of each collected filter, in the same order that
     * setDynamicQueryValues expects.
     */
    public String[] getDynamicQueryValues()
    {
        String[] result = new String[mDynamicQueries.size()];
        
        for (int i = 0; i < mDynamicQueries.size(); i++)
        {
            result[i] = mDynamicQueries.get(i).getValue();
        }
        
        return result;
    }
}
