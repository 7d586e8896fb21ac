package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;

/**
 * Helper class that handles descriptions of {@link MetadataNodeInstance}
 * instances.
 */
public class MetadataNodeInstanceDescriptionHelper extends
        DataModelNodeDescriptionHelper {

    /**
     * Initializes the MetadataNodeInstanceDescriptionHelper
     * 
     * @param instance
     */
    public MetadataNodeInstanceDescriptionHelper(IDataModelNodeHolder instance) {
        super(instance);
    }

    @Override
    public DocumentName getOriginResourceName() {
        // The instance's own origin wins. A null origin, or a holder that is not a
        // MetadataNodeInstance, falls back to the base lookup.
        if (mInstance instanceof MetadataNodeInstance) {
            DocumentName document = ((MetadataNodeInstance) mInstance)
                    .getOriginResourceName();
            if (document != null) {
                return document;
            }
        }
        return super.getOriginResourceName();
    }

    /**
     * Returns TRUE of the given node holder allows to have a description.
     * 
     * @param node
     * @return
     */
    public static boolean hasInstanceDescription(IDataModelNodeHolder node) {
        // The instanceof test must come first. The cast assumes the node of a MetadataNodeInstance
        // is a MetadataNode. Nodes with list validation and system nodes never get a description.
        return (node instanceof MetadataNodeInstance)
                && (!node.getNode().getValidation().isListValidation())
                && (!((MetadataNode) node.getNode()).isSystemNode());
    }
}
