/*
 * Extends the text-document creation settings with import options kept in the inherited key map:
 * the MIME type, which defaults to "application/xml", a document name, and two Properties tables
 * for field values and field mapping.
 */
package de.dorrevia.mtext.client.impl.server;

import java.util.Properties;

public class ImportDocumentConfiguration 
			extends CreateTextDocumentConfiguration {
	
    public String getMimeType() {
        return getStringValue("mime",
                              "application/xml");
    }

    public void setMimeType(String value) {
        put("mime",
            value);
    }

    public Properties getFieldValues() {
        return (Properties)get("fieldValues");
    }

    public void setFieldValues(Properties values) {
        if(values != null) {
            // Stores a shallow clone, so later edits to the caller's table do not change the
            // configuration, though the getters return the stored object itself; null is stored as
            // is.
            values = (Properties)values.clone();
        }
        put("fieldValues",
            values);
    }

    public Properties getFieldMapping() {
        return (Properties)get("fieldMapping");
    }

    public void setFieldMapping(Properties mapping) {
        if(mapping != null) {
            mapping = (Properties)mapping.clone();
        }
        put("fieldMapping",
            mapping);
    }

    public String getDocumentName() {
        return getStringValue("documentName",
                              null);
    }

    public void setDocumentName(String name) {
        put("documentName",
            name);
    }

}
