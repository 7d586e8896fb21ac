package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;

import java.util.List;

/**
 * Interface of an object that can return {@link DataModelNodeInstance}s
 * containing the metadata of a resource.
 */
public interface IDataModelNodeInstanceProvider {
    /**
     * Returns the IntelligentDataModelNndeInstances matching the given the
     * datamodel element name.
     * 
     * @param datamodelElementName
     *            Name of the datamodel element, the full path or just the
     *            element's name.
     * @return
     * @throws DataModelNodeInstanceProviderException
     */
    @SuppressWarnings("serial")
    public List<DataModelNodeInstance> getDatamodelInstances(String datamodelElementName)
            throws DataModelNodeInstanceProviderException;

    /**
     * Exception class to return a problem during the retrieval of data model node instances.
     */
    public static class DataModelNodeInstanceProviderException extends
            Exception {
        /**
         * Initializes the DataModelNodeInstanceProviderException
         */
        public DataModelNodeInstanceProviderException() {
            super();
        }

        /**
         * Initializes the DataModelNodeInstanceProviderException
         * 
         * @param message
         */
        public DataModelNodeInstanceProviderException(String message) {
            super(message);
        }

        /**
         * Initializes the DataModelNodeInstanceProviderException
         * 
         * @param cause
         */
        public DataModelNodeInstanceProviderException(Throwable cause) {
            // Throwable sets the message to the cause's toString() when the cause is not null.
            super(cause);
        }

        /**
         * Initializes the DataModelNodeInstanceProviderException
         * 
         * @param message
         * @param cause
         */
        public DataModelNodeInstanceProviderException(String message,
                Throwable cause) {
            // Keeps both the provider-specific message and the underlying failure for the stack
            // trace.
            super(message, cause);
        }
    }
}
