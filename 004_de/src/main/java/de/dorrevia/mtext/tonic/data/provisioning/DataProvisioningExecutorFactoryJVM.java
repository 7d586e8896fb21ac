/*
 * Builds a DataProvisioningExecutorJVM for each request and gives it a new resource provider when
 * the current ResourceLoaderContext holds a loader that can create one. The factory keeps no
 * global handler state.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.JVM)
public class DataProvisioningExecutorFactoryJVM implements DataProvisioningExecutorFactory
{
    @Override
    public DataProvisioningExecutor newDataProvisioningExecutor()
    {
        // The provider stays null when no ResourceLoaderContext is registered or its loader is not
        // an IResourceProviderFactory, and null is then passed to the executor.
        IResourceProvider resourceProvider = null;
        ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (resourceLoaderContext != null)
        {
            ResourceLoader resourceLoader = resourceLoaderContext.getResourceLoader();
            if (resourceLoader instanceof IResourceProviderFactory)
            {
                // A new provider is requested for each executor, so executors do not share one.
                resourceProvider = ((IResourceProviderFactory)resourceLoader).newResourceProvider();
            }
        }

        return new DataProvisioningExecutorJVM(resourceProvider);
    }

    @Override
    public void setGlobalHandler(DataProvisioningGlobalHandler handler)
    {
    }

    @Override
    public DataProvisioningGlobalHandler getGlobalHandler()
    {
        return null;
    }
}
