/*
 * Bundles what is needed to open a document: the open data, the user information provider and,
 * when it is built from a loaded Document, that document itself.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;

import java.util.Collections;
import java.util.List;

public class DocumentSource {


    private final EditorActionOpenData   mDocumentData;
    private final DocumentUserInformationProvider   mUser;
    private final Document mDocument;


    /**
     * mDocument stays null here, so getDocument returns null for sources built from open data.
     */
    public DocumentSource(EditorActionOpenData documentData, DocumentUserInformationProvider user) {
        mUser = user;
        mDocumentData = documentData;
        mDocument = null;
    }

    /**
     * Builds the open data from the document's name and protection flag plus the given access
     * rights and errors, with two arguments left null. The user provider is taken from the
     * document itself.
     */
    public DocumentSource(Document document,
            FolderAccessRights accessRights, List errors) {
        mDocumentData = new EditorActionOpenData(document.getName(),
                null,
                document.isProtected(),
                accessRights,
                null, errors);
        mUser = document.getUserProvider();
        mDocument = document;
    }

    public DocumentUserInformationProvider getUser() {
        return mUser;
    }

    public Document getDocument() {
        return mDocument;
    }

    public EditorActionOpenData getDocumentData() {
        return mDocumentData;
    }

    /**
     * Yields an empty list when no open data was given, so callers need not check for null open
     * data.
     */
    public List getOpenErrors() {
        return mDocumentData == null ? Collections.EMPTY_LIST : mDocumentData.getOpenErrors();
    }

}
