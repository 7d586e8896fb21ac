/*
 * Resolves hrefs from XSL transformations and image loading against a resource provider. It
 * returns Sources whose system id is rewritten into an mtx: URI recording the resource type,
 * validity time, global timestamp and content hash. The two public resolve methods differ only in
 * the resource type used when the href sets none. When the href does not resolve to a resource
 * location, or loading fails for an href naming an existing local file, the optional delegate
 * resolver takes over. The global timestamp found on the decorator chain also backs
 * isValidGlobalTimestamp.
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

public class ResourceProviderURIResolver implements URIResolver, GlobalTimestampValidator, ImageURIResolver
{
	public static final String MTX_SCHEME = "mtx";

	private final IResourceProvider mResourceProvider;
	private final URIResolver mDelegate;
	private final ResourceType mDefaultResourceType;

	public ResourceProviderURIResolver(IResourceProvider resourceProvider)
	{
		this(resourceProvider, null, ResourceType.GENERIC);
	}

	public ResourceProviderURIResolver(IResourceProvider resourceProvider, URIResolver delegate)
	{
		this(resourceProvider, delegate, ResourceType.GENERIC);
	}

	public ResourceProviderURIResolver(IResourceProvider resourceProvider, URIResolver delegate,
		ResourceType defaultResourceType)
	{
		mResourceProvider = resourceProvider;
		mDelegate = delegate;
		mDefaultResourceType = defaultResourceType;
	}

	/**
	 * Walks the decorator chain from the top and returns the timestamp of the first link that is a
	 * TimestampResourceProvider or DefaultResourceProvider. Only decorators are inspected, so the
	 * walk returns null once it reaches a non-decorator.
	 */
	private Date getGlobalTimestamp()
	{
		IResourceProvider resourceProvider = mResourceProvider;
		while (resourceProvider instanceof ResourceProviderDecorator)
		{
			if (resourceProvider instanceof TimestampResourceProvider)
				return ((TimestampResourceProvider) resourceProvider).getTimestamp();
			if (resourceProvider instanceof DefaultResourceProvider)
				return ((DefaultResourceProvider) resourceProvider).getTimestamp();
			resourceProvider = ((ResourceProviderDecorator) resourceProvider).getDecorated();
		}
		return null;
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException
	{
		return resolve(href, base, mDefaultResourceType);
	}

	/**
	 * Resolve an image URI. Unlike {@link #resolve(String, String)}, which uses the default resource type to resolve
	 * relative URIs, this method uses {@link ResourceType#IMAGE} for relative links.
	 * 
	 * @see org.apache.xmlgraphics.util.uri.ImageURIResolver#resolveImage(String, String)
	 */
	@Override
	public Source resolveImage(String href, String base) throws TransformerException
	{
		return resolve(href, base, ResourceType.IMAGE);
	}

	protected Source resolve(String href, String base, ResourceType defaultResourceType)
		throws TransformerException
	{
		try
		{
			ResourceLocation location = ResourceLocation.resolveResourceLocation(href, base);
			if (location != null)
			{
				ResourceLocation.QueryParser parser = location.getParser();

				ResourceType resourceType = parser.isResourceTypeSet() ? parser.getResourceType() : defaultResourceType;
				// A caller default of GENERIC_NOT_CACHED also turns an explicit GENERIC from the
				// query into GENERIC_NOT_CACHED, so such callers never get the cached generic
				// type.
				if (ResourceType.GENERIC_NOT_CACHED.equals(defaultResourceType) && ResourceType.GENERIC.equals(resourceType))
					resourceType = ResourceType.GENERIC_NOT_CACHED;

				IResource resource = mResourceProvider.loadResource(location.getBase(), location.getName(), resourceType,
					null, parser.getValidAt(), parser.getHash());
				Source result = resource.getSource();

				// The query is built in a fixed order, for example
				// resourceType=IMAGE&validAtTS=1000&globalTs=2000&hash=ab12 followed by the href's
				// own query parts. validAtTS, globalTs and hash are left out when their values are
				// null or empty.
				String query = "resourceType=" + resource.getResourceType().name();

				if (resource.getValidSince() != null)
					query = query + "&validAtTS=" + resource.getValidSince().getTime();
				if (getGlobalTimestamp() != null)
					query = query + "&globalTs=" + getGlobalTimestamp().getTime();

				// The resource's own content hash wins and the hash from the href query is the
				// fallback. Only a non-empty hash also sets the StreamSource public id.
				String hash = resource.getContentHash(true);
				if (StringUtilities.isEmpty(hash))
					hash = parser.getHash();
				if (!StringUtilities.isEmpty(hash))
				{
					updateStreamSourcePublicId(result, hash);
					query = query + "&hash=" + hash;
				}

				String queryParts = parser.getQueryPartsString();
				if (queryParts.length() > 0)
					query = query + "&" + queryParts;

				try
				{
					// Backslashes in the full name become slashes so the name forms a URI path,
					// and toASCIIString percent-encodes any non-ASCII characters.
					URI uri =
						new URI(MTX_SCHEME, null, resource.getName().getFullName().replace("\\", "/"),
							query, location.getFragment());
					result.setSystemId(uri.toASCIIString());
				}
				catch (URISyntaxException ex)
				{
					// the system id of the source is left unchanged
				}

				return result;
			}
		}
		catch (Exception ex)
		{
			// existing local files are passed on to the delegate
			if ((href == null) || (href.startsWith("mtx:")) || (!fileExists(href)))
				throw new TransformerException(ex);
		}

		if (mDelegate != null)
		{
			// A base in the mtx scheme, or one that cannot be parsed as a URI, is dropped, so the
			// delegate resolves the href without it.
			if (base != null)
			{
				try
				{
					URI baseUri = URIEscaper.toUri(base);
					if (MTX_SCHEME.equals(baseUri.getScheme()))
						base = null;
				}
				catch (URISyntaxException ex)
				{
					base = null;
				}
			}
			return mDelegate.resolve(href, base);
		}
		// Without a delegate, null is returned, which tells the processor to apply its own
		// URIResolver resolution.
		return null;
	}

	@SuppressFBWarnings("SECPTI")
	private static boolean fileExists(String href)
	{
		// Any Throwable, including one from an invalid path string, counts as a missing file.
		try
		{
			File file = new File(href);
			return file.exists();
		}
		catch (Throwable ex)
		{
			return false;
		}
	}

	/**
	 * Update the stream source id with information for ensuring uniqueness of the document. The stream source is only
	 * changed if the source is of type {@link StreamSource}.
	 * 
	 * @param result
	 * @param contentHash
	 * @throws IOException
	 */
	private void updateStreamSourcePublicId(Source result, String contentHash) throws IOException
	{
		if (result instanceof StreamSource)
		{
			StreamSource streamSource = (StreamSource) result;
			streamSource.setPublicId(UUIDBuilder.getUUIDFrom(contentHash));
		}
	}

	/**
	 * Check if a timestamp is valid. The check is done by comparing the timestamp with the global timestamp of the
	 * resource.
	 * 
	 * @see org.apache.fop.apps.GlobalTimestampValidator#isValidGlobalTimestamp
	 */
	@Override
	public boolean isValidGlobalTimestamp(Date globalTimestamp)
	{
		// Valid when either timestamp is null or both hold the same milliseconds; for example,
		// 1000 against 1000 passes and 1000 against 1001 fails.
		Date resourceProviderTimestamp = getGlobalTimestamp();
		return (resourceProviderTimestamp == null) || (globalTimestamp == null)
			|| (resourceProviderTimestamp.getTime() == globalTimestamp.getTime());
	}

	public IResourceProvider getResourceProvider()
	{
		return mResourceProvider;
	}
}
