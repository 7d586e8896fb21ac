/*
 * Extends ResourceLoader with a query for resource loads that are still in progress.
 */
package de.dorrevia.mtext.tonic.resource.loader;

public interface PendingLoadsResourceLoader extends ResourceLoader {

    boolean hasPendingResourceLoads();
}
