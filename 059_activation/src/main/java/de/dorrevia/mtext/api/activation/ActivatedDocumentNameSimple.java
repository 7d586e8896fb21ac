/*
 * Carries an activated document name as three plain strings that Jackson can serialize in the
 * order state, folder, document, and rebuilds the typed name from those strings.
 */
package de.dorrevia.mtext.api.activation;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.dorrevia.mtext.resource.FolderName;

/**
 * This is a simple JSON-compatible DTO.
 */
public class ActivatedDocumentNameSimple
{
    @JsonProperty(index = 1) private String state;
    @JsonProperty(index = 2) private String folderName;
    @JsonProperty(index = 3) private String documentName;

    public ActivatedDocumentNameSimple() {
    }

    public ActivatedDocumentNameSimple(ActivatedDocumentName activatedDocumentName) {
        this.folderName = activatedDocumentName.getFolderName().getName();
        this.documentName = activatedDocumentName.getName();
        // Stores the enum constant name, such as asModified, not its symbol, so that valueOf in
        // toActivatedDocumentName can map it back.
        this.state = activatedDocumentName.getState().name();
    }

    public ActivatedDocumentName toActivatedDocumentName() {
        return new ActivatedDocumentName(new FolderName(folderName), documentName, ActivatedDocumentName.ActivatedDocumentState.valueOf(state));
    }
}
