/*
 * Loads and lists resources by forwarding each call to a ResourceProviderImpl built over the
 * client's internal resource provider. Both loadResource overloads first have the client instance
 * run its closed check and only then delegate. listResources forwards straight to the delegate.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ListResourceInformationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.Resource;
import de.dorrevia.mtext.api.ResourceInformation;
import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.format.resource.ResourceProviderImpl;

import java.util.Collection;

/**
 * Implementation of a resource provider via the MTextClient server.
 */
public class MTextResourceProviderImpl implements ResourceProvider
{
    private final MTextImpl mMText;

    private final ResourceProviderImpl mDelegate;
    
    public MTextResourceProviderImpl(MTextImpl mtext)
    {
        mMText = mtext;
        // The delegate is created once, so the internal provider obtained at construction serves
        // every later call.
        mDelegate = new ResourceProviderImpl(mtext.getInternalResourceProvider());
    }
    
    
    public Resource loadResource(String fullPath) throws ResourceNotFoundException
    {
        // Runs before delegating, so a load on a closed instance does not reach the delegate
        // unless the check lets it through.
        mMText.checkInstanceClosed();
        return mDelegate.loadResource(fullPath);
    }

    public Resource loadResource(String baseProject, String fragments, String path) throws ResourceNotFoundException
    {
        mMText.checkInstanceClosed();
        return mDelegate.loadResource(baseProject, fragments, path);
    }

    public Collection<ResourceInformation> listResources(String baseProject, String fragments, ResourceProvider.ResourceType resourceType)
            throws MTextInstanceClosedException, IllegalArgumentException, NullPointerException,
            ListResourceInformationException
    {
        return mDelegate.listResources(baseProject, fragments, resourceType);
    }
}
