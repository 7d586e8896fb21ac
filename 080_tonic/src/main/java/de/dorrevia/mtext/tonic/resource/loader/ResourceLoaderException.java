/*
 * Checked exception for resource loading that can carry the name of the resource involved, plus a
 * static dispatcher that routes such exceptions to the handler registered in ContextRegistry.
 * Not-found status is detected through the cause chain, and ResourceNotFoundException reports it
 * directly by overriding the check.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class ResourceLoaderException extends Exception {

    /**
     * Stays null unless a constructor taking a DocumentName is used.
     */
    private DocumentName mResourceName = null;

    public ResourceLoaderException(String message) {
        super(message);
    }

    public ResourceLoaderException(String message, DocumentName resourceName) {
        this(message);
        mResourceName = resourceName;
    }

    public ResourceLoaderException(Throwable e) {
        super(e);
    }

    public ResourceLoaderException(String message, Throwable e) {
        super(message, e);
    }

    public ResourceLoaderException(String message, Throwable e, DocumentName resourceName) {
        this(message, e);
        mResourceName = resourceName;
    }

    /**
     * Checks run in order: a not-found error for an optional resource is dropped; a
     * ResourceLoaderExceptionHandler receives pending loads and other loader errors through
     * separate methods; any other ContextExceptionHandler gets the error as uncategorized; with no
     * handler registered the error is logged and rethrown as a RuntimeException.
     */
    public static void globalHandler(ResourceLoaderException e, boolean optionalResource) {

        // Goes through isResourceNotFound, so a ResourceNotFoundException itself, or any exception
        // with one in its cause chain, is dropped when the resource is optional.
        if (e.isResourceNotFound() && optionalResource) {
            return;
        }

        ContextExceptionHandler exceptionHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
        if (exceptionHandler != null) {
            if (exceptionHandler instanceof ResourceLoaderExceptionHandler) {
                ResourceLoaderExceptionHandler rleHandler = (ResourceLoaderExceptionHandler)exceptionHandler;
                if (e instanceof ResourceLoadPendingException) {
                    rleHandler.handleResourceLoadPending((ResourceLoadPendingException)e);
                } else {
                    rleHandler.handleResourceLoaderException(e);
                }
            } else {
                exceptionHandler.handleUncategorizedException(e);
            }
        } else {
            StaticLoggerFactory.getLogger(ResourceLoaderException.class).error("Unhandled resource loader exception", e);
            throw new RuntimeException("Unhandled resource loader exception", e);
        }
    }

    /**
     * Walks the cause chain starting at this exception's cause and stops at a cause that refers to
     * itself. Example: a ResourceLoaderException wrapping an IOException that wraps a
     * ResourceNotFoundException returns true.
     */
    public boolean isResourceNotFound() {
        Throwable error = this;

        for (Throwable cause = error.getCause(); cause != null && cause != error; error = cause, cause = error.getCause()) {
            if (cause instanceof ResourceNotFoundException) {
                return true;
            }
        }

        return false;
    }

    public DocumentName getResourceName() {
        return mResourceName;
    }
}
