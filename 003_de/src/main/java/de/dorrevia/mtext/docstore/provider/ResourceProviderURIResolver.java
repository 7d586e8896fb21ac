/*
 * Resolves hrefs from XSLT and image loading into Sources loaded through an IResourceProvider.
 * Each loaded source gets an mtx: system id whose query records the resource type, validity time,
 * the provider chain's global timestamp and a content hash; StreamSources also get a public id
 * derived from that hash. Hrefs that yield no location, or that fail but name an existing local
 * file, go to the optional delegate resolver.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.GlobalTimestampValidator;
import org.apache.xmlgraphics.util.UUIDBuilder;
import org.apache.xmlgraphics.util.uri.ImageURIResolver;

public class ResourceProviderURIResolver implements URIResolver, GlobalTimestampValidator, ImageURIResolver {
    /**
     * This is the scheme of the system ids built in resolve. A base in this scheme is dropped
     * before delegating, and a failing href in it is never treated as a local file.
     */
    public static final String MTX_SCHEME = "mtx";

    private final IResourceProvider mResourceProvider;
    private final URIResolver mDelegate;
    /**
     * Used by resolve(href, base) when the href's query sets no type; resolveImage always uses
     * IMAGE instead.
     */
    private final ResourceType mDefaultResourceType;

    public ResourceProviderURIResolver(final IResourceProvider resourceProvider) {
        this(resourceProvider, null, ResourceType.GENERIC);
    }

    public ResourceProviderURIResolver(final IResourceProvider resourceProvider, final URIResolver delegate) {
        this(resourceProvider, delegate, ResourceType.GENERIC);
    }

    public ResourceProviderURIResolver(final IResourceProvider resourceProvider, final URIResolver delegate,
            final ResourceType defaultResourceType) {
        super();
        mResourceProvider = resourceProvider;
        mDelegate = delegate;
        mDefaultResourceType = defaultResourceType;
    }

    /**
     * Walks the decorator chain from the wrapped provider and returns the timestamp of the first
     * TimestampResourceProvider or DefaultResourceProvider it meets. It returns null as soon as a
     * provider is not a ResourceProviderDecorator.
     */
    private Date getGlobalTimestamp() {
        IResourceProvider resourceProvider = mResourceProvider;
        while (resourceProvider instanceof ResourceProviderDecorator) {
            if (resourceProvider instanceof TimestampResourceProvider) {
                return ((TimestampResourceProvider) resourceProvider).getTimestamp();
            } else if (resourceProvider instanceof DefaultResourceProvider) {
                return ((DefaultResourceProvider) resourceProvider).getTimestamp();
            }
            resourceProvider = ((ResourceProviderDecorator) resourceProvider).getDecorated();
        }
        return null;
    }

    @Override
    public Source resolve(final String href, final String base) throws TransformerException {
        return resolve(href, base, mDefaultResourceType);
    }

    @Override
    public Source resolveImage(final String href, final String base) throws TransformerException {
        return resolve(href, base, ResourceType.IMAGE);
    }

    protected Source resolve(final String href, String base, final ResourceType defaultResourceType)
            throws TransformerException {
        try {
            final ResourceLocation location = ResourceLocation.resolveResourceLocation(href, base);
            if (location != null) {
                final ResourceLocation.QueryParser parser = location.getParser();
                ResourceType resourceType = parser.isResourceTypeSet() ? parser.getResourceType() : defaultResourceType;
                // When the default is GENERIC_NOT_CACHED, a GENERIC type set explicitly in the
                // query is turned into GENERIC_NOT_CACHED; other explicit types stay as given.
                if (ResourceType.GENERIC_NOT_CACHED.equals(defaultResourceType)
                        && ResourceType.GENERIC.equals(resourceType)) {
                    resourceType = ResourceType.GENERIC_NOT_CACHED;
                }
                final IResource resource = mResourceProvider.loadResource(location.getBase(), location.getName(),
                                                                          resourceType, null, parser.getValidAt(),
                                                                          parser.getHash());
                final Source result = resource.getSource();
                // Example: an IMAGE resource valid since 1000 ms, a global timestamp of 2000 ms
                // and hash abc give "resourceType=IMAGE&validAtTS=1000&globalTs=2000&hash=abc",
                // followed by any remaining query parts from the href.
                String query = "resourceType=" + resource.getResourceType().name();
                if (resource.getValidSince() != null) {
                    query += "&validAtTS=" + resource.getValidSince().getTime();
                }
                if (getGlobalTimestamp() != null) {
                    query += "&globalTs=" + getGlobalTimestamp().getTime();
                }
                // The resource's own content hash wins; the hash requested in the href is used
                // only when the resource reports none.
                String hash = resource.getContentHash(true);
                if (StringUtilities.isEmpty(hash)) {
                    hash = parser.getHash();
                }
                if (!StringUtilities.isEmpty(hash)) {
                    updateStreamSourcePublicId(result, hash);
                    query += "&hash=" + hash;
                }
                String queryParts = parser.getQueryPartsString();
                if (queryParts.length() > 0) {
                    query += "&" + queryParts;
                }
                try {
                    // Backslashes in the full name become slashes so the name can form a URI path.
                    // If the URI constructor rejects the parts, the source keeps whatever system
                    // id it already had.
                    URI uri = new URI(MTX_SCHEME, null, resource.getName().getFullName().replace("\\", "/"), query,
                                      location.getFragment());
                    result.setSystemId(uri.toASCIIString());
                } catch (URISyntaxException e) {

                }
                return result;
            }
        } catch (final Exception e) {
            // Any failure above, including a failed load, is rethrown as a TransformerException.
            // The exception is an href that is not an mtx: URI and names an existing local file;
            // resolution then falls through to the delegate.
            if (href != null && !href.startsWith(MTX_SCHEME + ":") && fileExists(href)) {
                // an existing local file is left to the delegate
            } else {
                throw new TransformerException(e);
            }
        }
        // Reached when the href yields no location, or fails as a local file. Without a delegate,
        // null is returned, which a JAXP processor takes as a request for its own default
        // resolution.
        if (mDelegate != null) {
            // An mtx: base, or one that cannot be parsed, is dropped so the delegate does not
            // resolve against a location only this resolver understands.
            if (base != null) {
                try {
                    URI uri = URIEscaper.toUri(base);
                    if (MTX_SCHEME.equals(uri.getScheme())) {
                        base = null;
                    }
                } catch (URISyntaxException e) {
                    base = null;
                }
            }
            return mDelegate.resolve(href, base);
        }
        return null;
    }

    @SuppressFBWarnings("SECPTI")
    private static boolean fileExists(String href) {
        try {
            File file = new File(href);
            return file.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    private void updateStreamSourcePublicId(final Source result, final String contentHash) throws IOException {
        // Only StreamSources get a public id; other Source types pass unchanged. An IOException
        // from building the id reaches the catch in resolve.
        if (result instanceof StreamSource) {
            ((StreamSource) result).setPublicId(UUIDBuilder.getUUIDFrom(contentHash));
        }
    }

    @Override
    public boolean isValidGlobalTimestamp(final Date globalTimestamp) {
        final Date resourceProviderTimestamp = getGlobalTimestamp();
        if (resourceProviderTimestamp != null && globalTimestamp != null
                && resourceProviderTimestamp.getTime() != globalTimestamp.getTime()) {
            return false;
        }
        return true;
    }

    public IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

}
