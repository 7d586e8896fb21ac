/*
 * Loader exception for a resource that could not be found, keeping the base folder and validity
 * date alongside the name. Its message comes from SerializationMessagesService in one of two
 * forms, and it counts as not-found by itself.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.i18n.SerializationMessagesService;

import java.util.Date;

public class ResourceNotFoundException extends ResourceLoaderException {

    private final FolderName mBase;
    private final Date mValidAt;

    public ResourceNotFoundException(FolderName base, DocumentName resourceName, Date validAt) {
        this(base, resourceName, validAt, null);
    }

    public ResourceNotFoundException(FolderName base, DocumentName resourceName, Date validAt, Throwable cause) {
        super(getMessage(base, resourceName), cause, resourceName);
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
     * Overrides the cause-chain walk so this exception counts as not-found itself, which lets
     * globalHandler drop it for optional resources.
     */
    public boolean isResourceNotFound() {
        return true;
    }

    /**
     * Absolute names get a message naming only the resource; relative or null names get a message
     * naming both name and base, with the string null for either missing value.
     */
    private static String getMessage(FolderName base, DocumentName resourceName) {
        if (resourceName != null && resourceName.isAbsolute()) {
            return SerializationMessagesService.Instance.get().ResourceNotFound_Absolute(resourceName.getFullName());
        } else {
            return SerializationMessagesService.Instance.get().
                ResourceNotFound_Relative(resourceName == null 
                    ? "null" : resourceName.getFullName(), base == null ? "null" : base.getName());
        }
    }
}
