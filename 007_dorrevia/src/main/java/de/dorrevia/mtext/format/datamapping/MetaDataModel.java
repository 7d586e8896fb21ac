package de.dorrevia.mtext.format.datamapping;

/**
 * Datamodel tree that refers to a referenced resource.
 */
public class MetaDataModel extends DataModel {
    /**
     * The real name of the referenced resource 
     */
    String mRealResourceName;

    /**
     * Initializes the MetaDataModel
     */
    public MetaDataModel() {
    }

    @Override
    public void copyValues(DataModelNode source) {
        // The real resource name is taken only from another MetaDataModel; other sources leave it
        // as it is. The base values are copied afterwards.
        if (source instanceof MetaDataModel) {
            mRealResourceName = ((MetaDataModel) source).mRealResourceName;
        }
        
        super.copyValues(source);
    }
    
    @Override
    protected DataModelNode createInstance() {
        // Copies keep the MetaDataModel type, and children are always MetadataNode instances.
        return new MetaDataModel();
    }

    @Override
    public DataModelNode createChildInstance() {
        return new MetadataNode();
    }

    /**
     * Initializes the MetaDataModel with a given resource name.
     * 
     * @param resourceName
     */
    public MetaDataModel(String resourceName) {
        super(resourceName);
    }

    @Override
    public String getRealResourceName() {
        return mRealResourceName;
    }

    /**
     * Sets the real name of the resource referenced by this data model instance.
     * 
     * @param realResourceName
     */
    public void setRealResourceName(String realResourceName) {
        mRealResourceName = realResourceName;
    }

    @Override
    public String getScriptName() {
        // A meta data model never has a script, so nothing is cached.
        return null;
    }

    @Override
    public boolean cacheScriptable() {
        return false;
    }
}
