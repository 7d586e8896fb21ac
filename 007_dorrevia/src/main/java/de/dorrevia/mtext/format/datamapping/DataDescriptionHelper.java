package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.resource.DocumentName;

import java.io.UnsupportedEncodingException;

/**
 * A common interface on properties of objects representing a data description
 * with a resource bundle key attached.
 *
 */
public interface DataDescriptionHelper {
    /**
     * Callers must handle UnsupportedEncodingException when asking for the key.
     */
    String getResourceBundleKey(String defaultLanguage) throws UnsupportedEncodingException;

    DocumentName getOriginResourceName();

    IDataModelNodeHolder getInstance();

    boolean localizableValue();

    DataModelNodeValidation getValidation();
}
