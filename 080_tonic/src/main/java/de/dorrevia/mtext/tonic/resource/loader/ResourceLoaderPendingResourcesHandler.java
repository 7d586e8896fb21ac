/*
 * Resource loader exception handler that can also report whether resource loads are still pending.
 */
package de.dorrevia.mtext.tonic.resource.loader;

public interface ResourceLoaderPendingResourcesHandler extends ResourceLoaderExceptionHandler {

    boolean hasPendingResourceLoads();
}
