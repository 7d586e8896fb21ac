/*
 * Signals that a resource is still being loaded rather than missing, carrying the base folder,
 * resource name and validity date of that load. ResourceLoaderException.globalHandler routes it to
 * handleResourceLoadPending when the registered handler is a ResourceLoaderExceptionHandler.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Date;

public class ResourceLoadPendingException extends ResourceLoaderException {

    private final FolderName mBase;
    private final Date mValidAt;

    public ResourceLoadPendingException(FolderName base, DocumentName resourceName, Date validAt) {
        super(getMessage(base, resourceName), resourceName);
        mBase = base;
        mValidAt = validAt;
    }

    public FolderName getBase() {
        return mBase;
    }

    public DocumentName getResourceName() {
        return super.getResourceName();
    }

    public Date getValidAt() {
        return mValidAt;
    }

    /**
     * Builds a plain message and writes the string null for a missing name or base, so a null base
     * gives "Resource <full name> from null is being loaded."
     */
    private static String getMessage(FolderName base, DocumentName resourceName) {
        StringBuilder builder = new StringBuilder();
        builder.append("Resource ");
        builder.append(resourceName == null ? "null" : resourceName.getFullName());
        builder.append(" from ");
        builder.append(base == null ? "null" : base.getName());
        builder.append(" is being loaded.");
        return builder.toString();
    }
}
