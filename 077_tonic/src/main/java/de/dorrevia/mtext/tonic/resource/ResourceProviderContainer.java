/*
 * Cache that always lends the single provider given at construction, no pooling.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;

public class ResourceProviderContainer
implements ResourceProviderCache
{
    private final IResourceProvider mResourceProvider;

    public ResourceProviderContainer(IResourceProvider resourceProvider)
    {
        mResourceProvider = resourceProvider;
    }

    /**
     * Every borrow returns that same instance, even a null one.
     */
    @Override
    public IResourceProvider borrowResourceProvider()
    {
        return mResourceProvider;
    }

    /**
     * The argument is ignored, because nothing was taken from a pool.
     */
    @Override
    public void returnResourceProvider(IResourceProvider resourceProvider)
    {
        // nothing to do
    }
}
