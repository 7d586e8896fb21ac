/*
 * Contract to borrow a resource provider and hand it back when done.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;

public interface ResourceProviderCache
{
    IResourceProvider borrowResourceProvider();
    void returnResourceProvider(IResourceProvider resourceProvider);
}
