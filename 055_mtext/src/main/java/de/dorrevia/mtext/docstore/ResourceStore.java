/*
 * Base for stores that supply an IResourceProvider; getURIResolver takes a freshly obtained
 * provider and wraps it, together with the given delegate resolver, in a
 * ResourceProviderURIResolver.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;

import javax.xml.transform.URIResolver;

public abstract class ResourceStore {
    protected ResourceStore() {
    }

    public abstract IResourceProvider getResourceProvider();

    public URIResolver getURIResolver(URIResolver delegate) {
        return new ResourceProviderURIResolver(getResourceProvider(), delegate);
    }
}
