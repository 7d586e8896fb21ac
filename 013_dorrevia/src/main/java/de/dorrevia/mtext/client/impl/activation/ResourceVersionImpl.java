/*
 * Describes one stored version of a resource. On top of the base document version it keeps a
 * reference to its resource and the last-modified principal and timestamp. The resource-level
 * getters forward to that reference and return null when it is absent, as it is after the id-only
 * constructor. The full constructor applies the server's values through the inherited setters.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.internalapi.activation.IResourceInformation;
import de.dorrevia.mtext.internalapi.activation.IResourceVersion;
import de.dorrevia.mtext.resource.ResourceType;

import java.security.Principal;
import java.sql.Timestamp;

public class ResourceVersionImpl extends DocumentVersion implements IResourceVersion {

    private IResourceInformation mResource;

    private Principal mLastModifiedPrincipal;

    private Timestamp mLastModifiedTimestamp;

    /**
     * Leaves resource, principal and timestamp null, so every forwarding getter and both
     * last-modified getters return null.
     */
    public ResourceVersionImpl(long id) {
        super(id);
    }

    /**
     * Sets the resource link but leaves principal and timestamp null.
     */
    public ResourceVersionImpl(long id, long verNum, IResourceInformation resource) {
        super(id, verNum);

        mResource = resource;
    }

    public ResourceVersionImpl(long id, long versionNumber,
            IResourceInformation resource, Principal lastModifiedPrincipal,
            Timestamp lastModifiedTimestamp, String description, String password, String charset,
            int sgnCount, int state) {
        super(id, versionNumber);

        mResource = resource;

        mLastModifiedPrincipal = lastModifiedPrincipal;
        mLastModifiedTimestamp = lastModifiedTimestamp;

        setDescription(description);
        setPassword(password);
        setCharset(charset);
        setSgnCount(sgnCount);

        // Catching here keeps one unrecognised state value from making the whole construction
        // fail.
        try {
            setState(state);
        } catch (InvalidArgumentException e) {
            // Unknown state value, fall back to ALIVE
            setState(DocumentState.ALIVE);
        }
    }

    public Timestamp getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    public Principal getLastModifiedPrincipal() {
        return mLastModifiedPrincipal;
    }

    public String getQualifiedResourceName() throws MTextInstanceClosedException {
        if (mResource != null) {
            return mResource.getQualifiedResourceName();
        }

        return null;
    }

    public String getResourceDescription() throws MTextInstanceClosedException {
        if (mResource != null) {
            return mResource.getResourceDescription();
        }

        return null;
    }

    public String getResourceName() throws MTextInstanceClosedException {
        if (mResource != null) {
            return mResource.getResourceName();
        }

        return null;
    }

    public ResourceType getResourceType() throws MTextInstanceClosedException {
        if (mResource != null) {
            return mResource.getResourceType();
        }

        return null;
    }

    public Folder getFolder() throws MTextInstanceClosedException, FolderDeletedException {
        if (mResource != null) {
            return mResource.getFolder();
        }

        return null;
    }

    /**
     * The resource id is simply the underlying document id.
     */
    public long getResourceId() {
        return super.getDocumentId();
    }

}
