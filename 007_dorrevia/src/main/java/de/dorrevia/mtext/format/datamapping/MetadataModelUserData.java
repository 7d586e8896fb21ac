package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

/**
 * User data object for meta data model elements that refers to the
 * {@link MetadataNodeInstance} containing the instance data.
 */
public class MetadataModelUserData extends DataModelUserData {
    /**
     * Fixed at construction and never reassigned. The constructor does not check it, so it can be
     * null.
     */
    final private MetadataNodeInstance mInstance;

    /**
     * Initializes a MetadataModelUserData
     * 
     * @param node DataModel node referred by this user data object
     * @param instance
     */
    public MetadataModelUserData(DataModel node, MetadataNodeInstance instance) {
        super(node);
        mInstance = instance;
    }

    /**
     * Returns the metadata model instance associated with the node of
     * this user data object.
     * 
     * @return the metadata model instance associated with the node of
     * this user data object.
     */
    public MetadataNodeInstance getInstance() {
        return mInstance;
    }
}
