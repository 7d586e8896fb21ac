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

/**
 * This class is a wrapper for a data model inlined via reference.
 * It only stores the reference and adds the referenced data model
 * to the children of this data model wrapper. 
 */
public class DataModelNodeRef extends DataModelNode implements IScriptableResource
{
	/**
	 * The filename of the referenced data model resource
	 */
	private String mRefFile;
	
	/*
	 * State of the lazy loading of the referenced data model. See function loadRef 
	 */
	private boolean mLoadedValid = false;
	private String mRefInvalidMessage;
	private ScriptCache mScriptCache;
	private ResourceReferencedBy mReferencedBy;
	private boolean mLoaded;
	private DataModelLoader mDataModelLoader;
	private String mReferenceDeprecation;
	
	public DataModelNodeRef(String name, String refFile, DataModelLoader loader)
	{
		super(name);
		mRefFile = refFile;
		mDataModelLoader = loader;
	}
	
	/**
	 * Creates a reference node which is already marked as loaded and invalid
	 * @param name The name of the node (the same name which was used to reference the sub-data model)
	 * @param refFile The reference file of the sub-model
	 * @param refInvalidMessage The reference invalid message 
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
	 * This constructor is only used in #createInstance 
	 */
	private DataModelNodeRef() {
		// Fields are filled afterwards by copyValues from the source node.
		super("");
	}
	
	public String getRefInvalidMessage() {
		return mRefInvalidMessage;
	}
	
	/**
	 * Load the reference data model resource.
	 * Errors during the load process are stored in the reference invalid message.
	 */
	private void loadRef() 
	{
	    // Loading is attempted at most once. The finally block marks the node as loaded even on
	    // failure, so errors are not retried.
	    if (mLoaded) {
	        // Mehrfachaufrufe frueher Lade-Service abfangen
	        return;
	    }
	    
		// This return happens before the try, so mLoaded stays false. The next setParentNode call
		// with a parent set tries again.
		if (mParentNode == null || mRefFile == null)
			return;
		
		try {
			mLoadedValid = false;
	
			String ref = getRefFile();
			// Compute sub-datamodel
			try {
				// The base is null for absolute references, or when the host resource name is
				// unknown.
				DataModel model = mDataModelLoader.loadDataModel(getBase(), ref);
	            mReferenceDeprecation = model.getDeprecation(false);
				// Append all children of the submodel to the ref node
				DataModelNode[] modelChildren = model.childrenToArray();
				for (int i = 0, max = modelChildren.length; i < max; i++) {
                    // Children are deep copies, so the sub-model's nodes are never shared.
                    // _appendChild is used because the public appendChild is overridden to throw.
                    DataModelNode copyNode = modelChildren[i].copy(true);                  
                    // Hier können wir direkt intern _appendChild aufrufen, da die Deepfunktion
                    // eine vollständig neue Instanz erzeugt 
                    _appendChild(copyNode); 
                }
				// Take over the script cache of the submodel
				mScriptCache = model.getScriptCache();
				// Set the referenced-by field for the submodel			
				mReferencedBy = model.getReferencedBy();
				// We take over the hidden flag
				setHiddenInternal(model.isHidden());
				// We inherit the hasComputedChildren-Flag 
				setHasComputedChildren(model.hasComputedChildren());
				// Perform check of referenced-by			
				checkReferencedBy();
			} catch (ResourceNotFoundException e) {
				mRefInvalidMessage = e.getLocalizedMessage();
				mLoadedValid = false;
				return;
			} catch (ProviderException e) {
				mRefInvalidMessage = e.getLocalizedMessage();
				mLoadedValid = false;
				return;
			} catch (IOException e) {
				mRefInvalidMessage = e.getLocalizedMessage();
				mLoadedValid = false;
				return;
			} catch (Exception e) {
				// Any failure leaves the node invalid, with the exception's message kept for
				// checkNodeValidity.
				mRefInvalidMessage = e.getLocalizedMessage();
				mLoadedValid = false;
				return;
			}
	
			// Reached only when every step above succeeded.
			mLoadedValid = true;
		}
		finally {
	            mLoaded = true;
	            // The loader is released after the single attempt. Copies made later inherit null.
	            mDataModelLoader = null;
		}
	}


	/**
	 * @return folder name relative to which mRefFile should be loaded
	 */
	private FolderName getBase() 
	{
		// A relative reference is resolved against the project folder
		// of the host resource, if the host resource name is known
		DocumentName documentName = DocumentName.fromPath(mRefFile);
		// A relative reference is resolved against the project folder of the host resource. An
		// absolute reference, or a missing host name, yields null.
		if (documentName.getFolderName().isRelative()) {
			String resourceName = getResourceName();
			if (!StringUtilities.isEmpty(resourceName)) {
				return DocumentName.fromResourceName(resourceName).getFolderName().getProjectFolder();
			}
		}
		return null;
	}

	private void checkReferencedBy() {
		DataModel thisModel = getDataModel();
		if(thisModel != null && mReferencedBy != null) {
			// Registers the host model's resource as a referrer of the sub-model.
			mReferencedBy.addReferencedBy(DocumentName.fromResourceName(thisModel.getResourceName()));
		}
	}

	@Override
	protected void setParentNode(DataModelNode parent)
	{
		// The parent must be set first: loadRef does nothing while mParentNode is null, and
		// checkReferencedBy reaches the data model through the parent.
		super.setParentNode(parent);
		loadRef();
		checkReferencedBy();
		// Propagates the computed flag that loadRef may have taken over from the sub-model.
		updateParentHasComputedChildren(hasComputedChildren() || isComputed());
	}

	@Override
	public ScriptCache storedScriptCache() {
	    if (mScriptCache == null)
	       mScriptCache = new ScriptCache();
		return mScriptCache;
	}
	
	/**
	 * Returns a string representation of this instance for debugging.
	 * @return A string representation of this instance for debugging.
	 */
	@Override
	public String toString()
	{
		final String pattern = "DataModelNodeRef(name=\"{0}\", multiple={1}, ref=\"{2}\")";
		String msg = MessageFormat.format(pattern, getName(),
				Boolean.valueOf(isMultiple()).toString(), getRefFile());
		return msg;
	}

	@Override
	public boolean insertBefore(DataModelNode insertedNode, DataModelNode nextNode)
	{
		// Children come only from the referenced model, so structural edits are rejected.
		throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	}


	@Override
	public boolean appendChild(DataModelNode insertedNode)
	{
		throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	}

	@Override
	public void removeChild(DataModelNode childNode)
	{
		throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	}

	@Override
	public void replace(DataModelNode insertedNode, DataModelNode removedNode)
	{
		throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	}

	@Override
	protected DataModelNode createInstance()
	{
		return new DataModelNodeRef();
	}
	
	/**
	 * Performs a copy of this data model node. 
	 * @param deep Whether the copy should be deep
	 * @return The copy of this node
	 */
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
	    // Takes over the load state, so a copy of a loaded reference does not load again. The
	    // loader, referenced-by object and script cache are the same objects as in the source.
	    if (source instanceof DataModelNodeRef) {
        	DataModelNodeRef ref = (DataModelNodeRef)source;
	        mRefFile = ref.mRefFile;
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
	public String getRealResourceName() {
		return getRefFile();
	}

    public void clearDataModelLoader() {
        mDataModelLoader = null;
    }
    
    @Override
    public String getScriptName() {
        return DocumentName.fromResourceName(getRealResourceName())+".js";
    }
    
    @Override
    public boolean cacheScriptable() {
        return true;
    }
    
    @Override
    protected void checkNodeValidity() throws DataModelProviderException {
        // Also throws before any load attempt, since mLoadedValid starts false. The message may
        // then be null.
        boolean referenceValid = isReferenceValid();
        if (!referenceValid) {
            final String refInvalidMessage = getRefInvalidMessage();
            throw new DataModelProviderException(refInvalidMessage);
        }
    }

    @Override
    public String getDeprecation(boolean considerParent) {
    	// A non-null deprecation from the referenced model, even an empty one, replaces this
    	// node's own. isDeprecated, however, treats an empty one as not deprecated.
    	if(mReferenceDeprecation != null) {
    		return mReferenceDeprecation;
    	}
    	return super.getDeprecation(considerParent);
    }
    
    @Override
	public boolean isDeprecated(boolean considerParent) {
		if(mReferenceDeprecation != null && !mReferenceDeprecation.isEmpty()) {
			return true;
		}
		return super.isDeprecated(considerParent);
	}
    
    /**
     * Returns whether the referenced datamodel is marked as deprecated. 
     * @return True if the referenced datamodel is deprecated.
     */
    public boolean isReferenceDeprecated() {
    	if(mReferenceDeprecation != null && !mReferenceDeprecation.isEmpty()) {
    		return true;
    	}
    	return false;
    }
}
