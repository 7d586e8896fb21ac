/*
 * Holds one version of a document: its document information, version id, description, and creation
 * timestamp and principal. All five values are set once in the constructor and only read
 * afterwards. The Timestamp is stored and returned as the same object passed in.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentInformation;
import de.dorrevia.mtext.api.DocumentVersion;

import java.security.Principal;
import java.sql.Timestamp;

public class DocumentVersionImpl implements DocumentVersion
{
    private final DocumentInformation mDocumentInformation;
    private final long mVersionId;
    private final String mDescription;
    private final Timestamp mCreationTimestamp;
    private final Principal mCreationPrincipal;
    
    /**
     * Accepts every argument as given, with no checks, so null descriptions, timestamps or
     * principals pass straight through to the getters.
     */
    public DocumentVersionImpl(DocumentInformation documentInformation, long versionId, String description, Timestamp creationTimestamp, Principal creationPrincipal)
    {
        mDocumentInformation = documentInformation;
        mVersionId = versionId;
        mDescription = description;
        mCreationTimestamp = creationTimestamp;
        mCreationPrincipal = creationPrincipal;
    }
    
    public DocumentInformation getDocumentInformation()
    {
        return mDocumentInformation;
    }

    @Override
    public long getVersionId()
    {
        return mVersionId;
    }

    public String getDescription()
    {
        return mDescription;
    }

    @Override
    public Timestamp getCreationTimestamp()
    {
        return mCreationTimestamp;
    }

    public Principal getCreationPrincipal()
    {
        return mCreationPrincipal;
    }

}
