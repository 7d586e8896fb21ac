package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Implements a default configuration for creating a document.
 * <p>
 * The available parameters are included as constants into this class. Their key
 * name is: <code>KEY_NAME_&lt;parameter name&gt;</code>.
 */
public class CreateTextDocumentConfiguration extends DocumentConfiguration {
    protected final static String KEY_NAME_OVERWRITE = "overwriteDocument";
    
    protected final static String KEY_NAME_HIDDEN = "hiddenDocument";

    /**
     * Creates a configuration with overwriting disabled.
     */
    public CreateTextDocumentConfiguration() {
        // The default is stored explicitly, so the key is present in every new configuration.
        put(KEY_NAME_OVERWRITE, Boolean.FALSE);
    }

    /**
     * Returns <code>true</code> if an already existing document with the same
     * name will be overwritten. The property can be set with
     * {@link #setOverwriteEnabled(boolean)}.
     * 
     * @return true if an existing document with the same name will be
     *         overwritten
     */
    public boolean isOverwriteEnabled() {
        return getBooleanValue(KEY_NAME_OVERWRITE, false);
    }

    /**
     * Sets whether an already existing document with the same name will be
     * overwritten.
     */
    public void setOverwriteEnabled(boolean val) {
        put(KEY_NAME_OVERWRITE, val);
    }

    /**
     * Sets the data providers for the new document.
     */
    public void setDataProviders(DataProvider[] provider) {
        // The array is stored as given; later changes to it show up here.
        put("documentDataProviders", provider);
    }

    /**
     * Sets a single data provider.
     */
    public void setDataProvider(DataProvider provider) {
        // A null provider yields a one-element array that contains null.
        setDataProviders(new DataProvider[] { provider });
    }

    /**
     * Sets the document type for this document.
     */
    public void setDocumentType(DocumentType documentType) {
        put("documentType", documentType);
    }

    /**
     * The document type for this document. Default is
     * {@link DocumentType#CLASSIC}.
     */
    public DocumentType getDocumentType() {
        Object value = get("documentType");
        DocumentType result;
        // A missing value, a value of the wrong type and UNKNOWN all map to CLASSIC.
        if (value instanceof DocumentType) {
            result = (DocumentType) value;
            if (result == DocumentType.UNKNOWN) {
                result = DocumentType.CLASSIC;
            }
        } else {
            result = DocumentType.CLASSIC;
        }
        return result;
    }

    /**
     * Zero length, so sharing it between callers cannot expose changes.
     */
    private final static DataProvider[] NO_PROVIDERS = new DataProvider[0];
    
    /**
     * Returns the data providers for the new document, or an empty array if
     * none are set.
     */
    public DataProvider[] getDataProviders() {
        Object result = get("documentDataProviders");
        if (result == null) {
            return NO_PROVIDERS;
        }
        // A value of the wrong type gives an empty array rather than a ClassCastException.
        if (!(result instanceof DataProvider[])) {
            return NO_PROVIDERS;
        }
        return (DataProvider[])result;
    }
}
