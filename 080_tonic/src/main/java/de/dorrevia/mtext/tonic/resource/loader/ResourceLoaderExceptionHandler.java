/*
 * Context exception handler that globalHandler recognises and calls with pending-load exceptions
 * and other loader exceptions through separate methods instead of as uncategorized errors.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;

public interface ResourceLoaderExceptionHandler extends ContextExceptionHandler {

    void handleResourceLoadPending(ResourceLoadPendingException e);

    void handleResourceLoaderException(ResourceLoaderException e);        
}
