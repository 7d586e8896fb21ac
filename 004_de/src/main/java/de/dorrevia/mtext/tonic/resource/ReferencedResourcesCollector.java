package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.ReferencedResources;

import java.util.function.Predicate;

/**
 * A utility to collect resources.
 * Usage: Invoke start() on begin and end() when done.
 * Get the result from getReferencedResources().
 */
public class ReferencedResourcesCollector
{
    private final ReferencedResources mReferencedResources = new ReferencedResources();
    private ResourceProviderResourceLoader.ResourceUseListener mResourceUseListener;
    /**
     * Excludes resources from collection. The default constructor excludes nothing.
     */
    private final Predicate<DocumentName> mIsBlackListedCheck;

    public ReferencedResourcesCollector()
    {
        this(resource -> false);
    }

    public ReferencedResourcesCollector(Predicate<DocumentName> isBlackListedCheck)
    {
        mIsBlackListedCheck = isBlackListedCheck;
    }

    public void start(ResourceProviderResourceLoader loader)
    {
        // The listener is kept in a field so end() can remove the same instance.
        mResourceUseListener = (resource, preferredRepresentation) ->
        {
            if (!mIsBlackListedCheck.test(resource))
            {
                // Only resources for which the predicate returns false are recorded.
                mReferencedResources.add(resource, preferredRepresentation);
            }
        };
        loader.addResourceUselistener(mResourceUseListener);
    }

    public void end(ResourceProviderResourceLoader loader)
    {
        loader.removeResourceUseListener(mResourceUseListener);
    }

    public ReferencedResources getReferencedResources()
    {
        // Returns the collecting instance itself, which keeps growing until end() is called.
        return mReferencedResources;
    }
}
