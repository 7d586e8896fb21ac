/*
 * Options for opening a document, stored as named entries in the inherited configuration. Content
 * transfer is on unless turned off, and a version is returned only if one was put.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentVersion;

public class OpenDocumentConfiguration extends DocumentConfiguration {
    public OpenDocumentConfiguration() {
        this.put("transferContent", Boolean.TRUE);
    }

    public boolean getTransferContent() {
        return this.getBooleanValue("transferContent", true);
    }

    public void setTransferContent(boolean transferContent) {
        this.put("transferContent", transferContent);
    }

    public DocumentVersion getDocumentVersion() {
        Object result = this.get("documentVersion");
        return result instanceof DocumentVersion ? (DocumentVersion)result : null;
    }
}
