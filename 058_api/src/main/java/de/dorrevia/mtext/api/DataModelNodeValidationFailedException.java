package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.databinding.DataModelNode;

/**
 * A more detailed version of model line validation exception that tries to find the corresponding
 * data model node. When creating this validation exception, a data model node provider has to be
 * passed that will be used to lazily retrieve the data model node when {@link #getNode()}
 * is called.
 *
 */
public class DataModelNodeValidationFailedException extends FormattingFailedException {
    /**
     * May be null, in which case getNode returns null.
     */
    private final DataModelNodeProvider mProvider;
    private final String mDataModelResource;
    private final String mDataModelNodePath;

    public DataModelNodeValidationFailedException(DataModelNodeProvider provider,
            String dataModelResource, String dataModnodePath, String message,
            String printerName, FormattingErrorLocation[] stackTrace) {
        super(message, printerName, stackTrace);
        this.mProvider = provider;
        this.mDataModelResource = dataModelResource;
        this.mDataModelNodePath = dataModnodePath;
    }

    /**
     * Return the data model node that corresponds to the node causing the error in the model
     * description instruction document.
     * @return data model node matching the model node, or null if no provider was passed
     */
    public DataModelNode getNode() {
        // The node is looked up again on every call and is not cached, so each call queries the
        // provider anew.
        return this.mProvider == null ? null : this.mProvider.getDataModelNode(this.mDataModelResource, this.mDataModelNodePath);
    }

    public String getDataModelResource() {
        return this.mDataModelResource;
    }

    public String getDataModelNodePath() {
        return this.mDataModelNodePath;
    }

    /**
     * Supplied by the thrower to turn a resource name and node path into a node only when getNode
     * is called.
     */
    public interface DataModelNodeProvider {
        DataModelNode getDataModelNode(String dataModelResource, String dataModnodePath);
    }
}
