package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.resource.DocumentName;

/**
 * Callback interface for functions in MTextPad that the version list dialog
 * is able to call.
 *
 */
public interface IDocumentVersionListCallback {

    /**
     * Show preview document for specified version.
     * @param documentName Document name.
     * @param version Document version.
     */
    void showPreview(DocumentName documentName, DocumentVersion version);

    /**
     * Show text difference in BinaryDiff for specified versions.
     * @param documentName Document name.
     * @param version1 First document version.
     * @param version2 Second document version.
     */
    void showDiff(DocumentName documentName,
            DocumentVersion version1, DocumentVersion version2);
}
