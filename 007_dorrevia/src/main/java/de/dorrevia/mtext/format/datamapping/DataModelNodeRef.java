/*
 * Represents a data model node whose children come from a separately stored data model file. When
 * the node is first attached to a parent, loadRef asks the loader for the referenced model and
 * deep-copies its children under this node. It also takes over the model's script cache,
 * referenced-by registry, hidden and computed-children flags and deprecation text. A failed load
 * records the exception message, which checkNodeValidity later throws. The public child-editing
 * methods all throw UnsupportedOperationException, and copies carry over the load state instead of
 * loading again.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.format.dataprovider.ScriptCache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceReferencedBy;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.IOException;
import java.text.MessageFormat;

public class DataModelNodeRef extends DataModelNode implements IScriptableResource
{
    private String mRefFile;
    /**
     * Becomes true only when a load finishes without an exception.
     */
    private boolean mLoadedValid = false;
    private String mRefInvalidMessage;
    private ScriptCache mScriptCache;
    private ResourceReferencedBy mReferencedBy;
    /**
     * Once true, loadRef does nothing, whether the load worked or not.
     */
    private boolean mLoaded;
    /**
     * Serves a single load attempt and is cleared afterwards.
     */
    private DataModelLoader mDataModelLoader;
    private String mReferenceDeprecation;

    public DataModelNodeRef(String name, String refFile, DataModelLoader loader)
    {
        super(name);
        
        mRefFile = refFile;
        mDataModelLoader = loader;
    }

    /**
     * Creates a reference already marked as loaded and invalid, so no load is tried and
     * checkNodeValidity throws the given message.
     */
    public DataModelNodeRef(String name, String refFile, String refInvalidMessage)
    {
        super(name);
        mRefInvalidMessage = refInvalidMessage;
        mLoadedValid = false;
        mLoaded = true;

        mRefFile = refFile;
    }
    
    /**
     * Used only by createInstance for copies; copyValues then fills in the reference state.
     */
    private DataModelNodeRef()
    {
        super("");
    }
    

    public String getRefInvalidMessage()
    {
        return mRefInvalidMessage;
    }

    private void loadRef()
    {
        if(mLoaded)
            return;

        // Without a parent or file name the method returns before the try block, so mLoaded stays
        // false and the next setParentNode tries again.
        if(mParentNode == null || mRefFile == null)
            return;
        
        try
        {
            mLoadedValid = false;
            String ref = getRefFile();
    
            try
            {
                // getBase supplies this node's project folder for a relative file name and null
                // otherwise.
                DataModel dataModel = mDataModelLoader.loadDataModel(getBase(), ref);
                mReferenceDeprecation = dataModel.getDeprecation(false);
                DataModelNode[] dataModelChildren = dataModel.childrenToArray();
                int sizei = dataModelChildren.length;
                for (int i = 0; i < sizei; i++)
                {
                    // appendChild is overridden here to throw, so the deep copies are added
                    // through _appendChild.
                    DataModelNode copyNode = dataModelChildren[i].copy(true);
                    _appendChild(copyNode);
                }
                mScriptCache = dataModel.getScriptCache();
                mReferencedBy = dataModel.getReferencedBy();
                setHiddenInternal(dataModel.isHidden());
                setHasComputedChildren(dataModel.hasComputedChildren());
                // The referenced model's registry is now known, so this node's own data model can
                // be recorded as referring to it.
                checkReferencedBy();
            }
            catch (ResourceNotFoundException e)
            {
                // Every exception type is handled the same way: keep its message and leave the
                // reference invalid.
                mRefInvalidMessage = e.getLocalizedMessage();
                mLoadedValid = false;
                return;
            }
            catch (ProviderException e)
            {
                mRefInvalidMessage = e.getLocalizedMessage();
                mLoadedValid = false;
                return;
            }
            catch (IOException e)
            {
                mRefInvalidMessage = e.getLocalizedMessage();
                mLoadedValid = false;
                return;
            }
            catch(Exception e)
            {
                mRefInvalidMessage = e.getLocalizedMessage();

                mLoadedValid = false;
                return;
            }
            // Reached only when no exception was thrown.
            mLoadedValid = true;
        }
        finally
        {
            // Runs after success, failure and the early returns inside the try, so each node gets
            // at most one load attempt and the loader is released.
            mLoaded = true;
            mDataModelLoader = null;
        }
    }

    private FolderName getBase()
    {
        DocumentName documentName = DocumentName.fromPath(mRefFile);
        // A relative reference gets the project folder of this node's resource; an absolute
        // reference, or a node without a resource name, gets null.
        if(documentName.getFolderName().isRelative())
        {
            String resourceName = getResourceName();
            if(!StringUtilities.isEmpty(resourceName))
            {
                return DocumentName.fromResourceName(resourceName).getFolderName().getProjectFolder();
            }
        }
        return null;
    }

    private void checkReferencedBy()
    {
        // Does nothing while this node is not part of a data model or no registry was loaded.
        DataModel thisModel = getDataModel();
        if (thisModel != null && mReferencedBy != null)
        {
            mReferencedBy.addReferencedBy(DocumentName.fromResourceName(thisModel.getResourceName()));
        }
    }

    @Override
    protected void setParentNode(DataModelNode parent)
    {
        // super must run first so mParentNode is set before loadRef checks it.
        super.setParentNode(parent);
        loadRef();

        // does nothing until the referenced data model has been loaded
        checkReferencedBy();
        // Tells the parent that this subtree holds computed nodes, using the flag taken over from
        // the loaded model.
        updateParentHasComputedChildren(hasComputedChildren() || isComputed());
    }

    @Override
    public ScriptCache storedScriptCache()
    {
        // A reference with no loaded cache, for example after a failed load, gets a fresh empty
        // cache on first request.
        if (mScriptCache == null)
        {
            mScriptCache = new ScriptCache();
        }
        return mScriptCache;
    }

    @Override
    public String toString()
    {
        final String pattern = "DataModelNodeRef(name=\"{0}\", multiple={1}, ref=\"{2}\")";
        // Example output: DataModelNodeRef(name="a", multiple=false, ref="b").
        String msg = MessageFormat.format(pattern, getName(), Boolean.valueOf(isMultiple()).toString(), getRefFile());

        return msg;
    }

    /** NO User interactions for references, please. */
    @Override
    public boolean insertBefore(DataModelNode insertedNode, DataModelNode nextNode)
    {
        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
    }

    /** No user interactions, *especially* not for Reference documents. */
    @Override
    public boolean appendChild(DataModelNode insertedNode)
    {
        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
    }

    /** No user interactions, *especially* not for Reference documents. */
    @Override
    public void removeChild(DataModelNode childNode)
    {
        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
    }

    /** No user interactions, *especially* not for Reference documents. */
    @Override
    public void replace(DataModelNode insertedNode, DataModelNode removedNode)
    {
        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
    }

    // --------------------------------------------------------------------
    // Copy
    // --------------------------------------------------------------------

    @Override
    protected DataModelNode createInstance()
    {
        return new DataModelNodeRef();
    }
    
    @Override
    public DataModelNode copy(boolean deep)
    {
        DataModelNode result = super.copy(deep);
        return result;
    }
    
    @Override
    public void copyValues(DataModelNode source)
    {
        super.copyValues(source);
        
        if(source instanceof DataModelNodeRef)
        {
            DataModelNodeRef ref = (DataModelNodeRef)source;
            
            mRefFile = ref.mRefFile;
            // Copying the loaded and valid flags keeps the copy from loading again; the script
            // cache and referenced-by objects are shared with the source, not duplicated.
            mLoaded = ref.mLoaded;
            mLoadedValid = ref.mLoadedValid;
            mDataModelLoader = ref.mDataModelLoader;
            mReferencedBy = ref.mReferencedBy;
            mRefInvalidMessage = ref.mRefInvalidMessage;
            mScriptCache = ref.mScriptCache;
            mReferenceDeprecation = ref.mReferenceDeprecation;
        }
    }


    @Override
    public String getRefFile()
    {
        return mRefFile;
    }

    @Override
    public boolean isReference()
    {
        return true;
    }

    @Override
    public boolean isReferenceValid()
    {
        return mLoadedValid;
    }

    @Override
    public String getRealResourceName()
    {
        return getRefFile();
    }
    
    /**
     * Sets the data model loader to null.
     */
    public void clearDataModelLoader()
    {
        mDataModelLoader = null;
    }

    @Override
    public String getScriptName()
    {
        // The script name is the document name of the referenced file followed by ".js".
        return DocumentName.fromResourceName(getRealResourceName()) + ".js";
    }
    
    @Override
    public boolean cacheScriptable()
    {
        return true;
    }
    
    @Override
    protected void checkNodeValidity() throws DataModelProviderException
    {
        // The message can be null, as for a reference that was never loaded because it never got a
        // parent.
        boolean referenceValid = isReferenceValid();
        if (!referenceValid)
        {
            String refInvalidMessage = getRefInvalidMessage();
            throw new DataModelProviderException(refInvalidMessage);
        }
    }
    
    @Override
    public String getDeprecation(boolean considerParent)
    {
        if (mReferenceDeprecation != null)
        {
            // Any non-null text, even an empty one, overrides the node's own deprecation here,
            // while isDeprecated ignores an empty one.
            return mReferenceDeprecation;
        }
        return super.getDeprecation(considerParent);
    }
    
    @Override
    public boolean isDeprecated(boolean considerParent)
    {
        // An empty deprecation text counts as not deprecated and falls back to the node's own
        // state.
        if (mReferenceDeprecation != null && !mReferenceDeprecation.isEmpty())
        {
            return true;
        }
        return super.isDeprecated(considerParent);
    }
    
    public boolean isReferenceDeprecated()
    {
        // Only the referenced model's deprecation is checked, not the node's own.
        return mReferenceDeprecation != null && !mReferenceDeprecation.isEmpty();
    }
}
