/*
 * Turns folder and document names into image URIs through a resource provider, then loads image
 * info, rendered pixels, raw streams and metadata through a shared ImageManager and a FOP user
 * agent. setResourceProviderValue puts a URI resolver built on the provider into the user agent,
 * and every lookup here passes the user agent's image session context. Name-based methods call
 * resolveName and hand the URI to the string overloads, which escape it before use. Most failures
 * come back as null instead of being thrown. Resource-change calls drop cache entries, and
 * setResourceProvider hands out a second resolver that shares the same ImageManager.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.model.fop.EditorImage;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import org.apache.fop.apps.FOUserAgent;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.util.ImageURIUtil;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.image.loader.util.URIUtil;
import org.apache.xmlgraphics.util.UnitConv;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 * An image resolver that uses FOP to resolve images.
 */
public class FopImageResolver implements BitmapImageResolver
{
    /**
     * May be null: resolveName then returns null instead of asking a provider.
     */
    private IResourceProvider mResourceProvider;
    /**
     * Resolvers created by setResourceProvider share this manager, so clearing its caches affects
     * all of them.
     */
    private ImageManager mImageManager;
    /**
     * The FOP user agent.
     */
    private FOUserAgent mUserAgent;

    public FopImageResolver(IResourceProvider resourceProvider, FOUserAgent ua, ImageManager imageManager)
    {
        mUserAgent = ua;
        // mUserAgent has to be set first, because this call installs the URI resolver on it; the
        // base URL starts as null.
        setResourceProviderValue(null, resourceProvider);
        mImageManager = imageManager;
    }

    // interface BitmapImageResolver

    public void resourceChanged(DocumentName resourceName)
    {
        try
        {
            // Resolved without a folder; only the editor flavor entry for this URI is released,
            // and a ProviderException leaves the cache alone.
            String uri = resolveName(null, resourceName);
            mImageManager.releaseFromCache(uri, EditorImage.IMAGE_FLAVOR_EDITOR);
        }
        catch (ProviderException e)
        {
            // ignore
        }
    }

    public void resourceChanged(DocumentName[] resourceNames)
    {
        // Each name is handled on its own, so a name that fails to resolve does not stop the rest.
        for (DocumentName name : resourceNames)
            resourceChanged(name);
    }

    public void resourceCacheInvalidated()
    {
        // Drops both the session images and the whole manager cache, unlike clearEmbededImages,
        // which drops only the first.
        mImageManager.clearSessionImagesCache();
        mImageManager.getCache().clearCache();
    }

    public ResolvedImageData resolveImage(FolderName base, DocumentName name)
    {
        try
        {
            // With no resource provider this is null, and the null URI is passed on to the string
            // overload.
            String uriString = resolveName(base, name);
            return resolveImage(uriString);
        }
        catch (ProviderException e)
        {
            // ignore
        }
        return null;
    }

    public ResolvedImageData resolveImage(String imageUri)
    {
        try
        {
            // Escaping first means the ImageInfo lookup and getResolvedImageProperties both
            // receive the escaped form.
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, mUserAgent.getImageSessionContext());
            // ImageManager.getImage(ImageInfo, ImageFlavor, ImageSessionContext) checks the image cache
            // and loads the image if not present
            org.apache.xmlgraphics.image.loader.Image image = mImageManager.getImage(
                    imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, mUserAgent.getImageSessionContext());
            // Only rendered bitmaps are handled; any other loaded image type yields null.
            if (image == null || !(image instanceof ImageRendered))
                return null;
            RenderedImage renderedImage = ((ImageRendered)image).getRenderedImage();
            // convert the image to sRGB
            renderedImage = BitmapImageUtil.convertTosRGB(renderedImage, null);

            return new ResolvedImageData(renderedImage, getResolvedImageProperties(imageUri));
        }
        catch (ProviderException e)
        {
            // ignore
        }
        catch (ImageException e)
        {
            // ignore
        }
        catch (IOException e)
        {
            // ignore
        }
        return null;
    }

    public ResolvedImageData resolveImage(FolderName base, DocumentName name, int pixelSizeX, int pixelSizeY)
    {
        try
        {
            String imageUri = resolveName(base, name);
            return resolveImage(imageUri, pixelSizeX, pixelSizeY);
        }
        catch (ProviderException e)
        {
            // ignore
        }
        return null;
    }

    /**
     * Loads the image scaled to a requested pixel size, with quality rendering and a target
     * resolution taken from the requested width. Unlike the unsized overload, the result is not
     * converted to sRGB.
     */
    public ResolvedImageData resolveImage(String imageUri, int pixelSizeX, int pixelSizeY)
    {
        try
        {
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageSessionContext imageSessionContext = mUserAgent.getImageSessionContext();
            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, imageSessionContext);
            // Starts from the session's default hints and adds quality rendering, target dimension
            // and, when needed, target resolution.
            Map hints = ImageUtil.getDefaultHints(imageSessionContext);
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // set target image resolution
            ImageSize size = imageInfo.getSize();
            // The requested size travels two ways: inside the URI and as the TARGET_DIMENSION
            // hint.
            Dimension newDimension = new Dimension(pixelSizeX, pixelSizeY);
            String uri = imageInfo.getOriginalURI();
            // Kept so the finally block can put the ImageInfo back to its plain URI.
            String originalUri = uri;
            // The ImageInfo is modified in place with a URI carrying the requested dimension, and
            // restored after the load. This has to happen before getImage so the load sees the
            // size-tagged URI.
            uri = ImageURIUtil.addDimension(uri, newDimension);
            imageInfo.setOriginalURI(uri);
            // Only the width sets the resolution. Example: pixelSizeX 300 with a width of 72000
            // mpt (one inch) gives 300 dpi.
            double dpi = pixelSizeX / UnitConv.mpt2in(size.getWidthMpt());
            // The resolution hint is added only when it differs from the session's own target
            // resolution.
            if (dpi != imageSessionContext.getTargetResolution())
                hints.put(ImageProcessingHints.TARGET_RESOLUTION, dpi);
            hints.put(EditorImage.TARGET_DIMENSION, newDimension);
            // ImageManager.getImage(ImageInfo, ImageFlavor, Map, ImageSessionContext) checks the image cache
            // and loads the image with the given hints if not present
            org.apache.xmlgraphics.image.loader.Image image;
            try
            {
                image = mImageManager.getImage(
                        imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, hints, imageSessionContext);
            }
            finally
            {
                // Runs even if loading throws, so later users of this same ImageInfo object see
                // the URI without the dimension.
                imageInfo.setOriginalURI(originalUri);
            }
            RenderedImage renderedImage = null;
            if (image != null && image instanceof ImageRendered)
            {
                renderedImage = ((ImageRendered)image).getRenderedImage();
            }
            if (renderedImage == null)
                return null;

            // Properties are looked up with the escaped URI, not the size-tagged one.
            return new ResolvedImageData(renderedImage, getResolvedImageProperties(imageUri));
        }
        catch (ProviderException e)
        {
            // ignore
        }
        catch (ImageException e)
        {
            // ignore
        }
        catch (IOException e)
        {
            // ignore
        }
        return null;
    }

    public BitmapImageMetadata getImageMetadata(FolderName base, DocumentName name)
        throws IOException, ProviderException
    {
        String uriString = resolveName(base, name);
        return getImageMetadata(uriString);
    }

    /**
     * Reads size and resolution without loading pixels; the URI is normalized before it is
     * escaped. An ImageException is rethrown wrapped in a ProviderException.
     */
    public BitmapImageMetadata getImageMetadata(String imageRawUri)
        throws IOException, ProviderException
    {
        try
        {
            String imageUri = URIUtil.normalizeURI(imageRawUri);
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri,
                    mUserAgent.getImageSessionContext());
            ImageSize size = imageInfo.getSize();
            // Resolution is cut to int, so 299.9 dpi becomes 299.
            BitmapImageMetadata result = new BitmapImageMetadata(
                    size.getWidthPx(), size.getHeightPx(),
                    (int)size.getDpiHorizontal(), (int)size.getDpiVertical(),
                    size.getWidthMpt(), size.getHeightMpt());
            Object hasMoreImages = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
            // The next-page flag is set only when the info carries a Boolean under
            // HAS_MORE_IMAGES; otherwise the metadata keeps its default.
            if (hasMoreImages != null && hasMoreImages instanceof Boolean)
                result.setHasNextPage((Boolean)hasMoreImages);
            return result;
        }
        catch (ImageException e)
        {
            throw new ProviderException(e);
        }
    }

    /**
     * Returns null when there is no provider, and throws ResourceNotFoundException, with the name
     * as both arguments, when the provider cannot resolve the name.
     */
    public String resolveName(FolderName base, DocumentName name) throws ProviderException
    {
        if (mResourceProvider != null)
        {
            DocumentName resolvedName = mResourceProvider.resolveResourceName(base, name, ResourceType.IMAGE);
            if (resolvedName == null)
                throw new ResourceNotFoundException(name.toString(), name.toString());
            return DocumentNameUriUtil.toNormalizedURI(resolvedName);
        }
        return null;
    }

    public InputStream getImageData(FolderName base, DocumentName name)
    {
        String imageUri;
        try
        {
            // Any resolution failure is reported as a null stream.
            imageUri = resolveName(base, name);
        }
        catch (ProviderException e)
        {
            return null;
        }
        return getImageData(imageUri);
    }

    public InputStream getImageData(String imageUri)
    {
        try
        {
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageSessionContext context = mUserAgent.getImageSessionContext();
            // The source is fetched through the user agent's session context; an IOException gives
            // null.
            Source src = context.needSource(imageUri);
            return ImageUtil.getInputStream(src);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public IResourceProvider getResourceProvider()
    {
        return mResourceProvider;
    }

    public IImageResource loadResource(FolderName base, DocumentName name)
    {
        try
        {
            // The loaded resource is cast to IImageResource; a ProviderException gives null.
            return (IImageResource)mResourceProvider.loadResource(base, name, ResourceType.IMAGE);
        }
        catch (ProviderException e)
        {
            return null;
        }
    }

    /**
     * Builds properties from the escaped URI, the RESOLVED_URI entry of the image info (or the
     * escaped URI when that entry is absent) and the VALID_SINCE date, which may be null. An
     * IOException is rethrown as a ProviderException.
     */
    public ResolvedImageProperties getResolvedImageProperties(String imageUri)
        throws ImageException, ProviderException
    {
        try
        {
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, mUserAgent.getImageSessionContext());
            if (imageInfo == null)
                return null;
            String resolvedUri = (String)imageInfo.getCustomObjects().get(ImageInfo.RESOLVED_URI);
            if (resolvedUri == null)
                resolvedUri = imageUri;
            ResolvedImageProperties properties = new ResolvedImageProperties(
                    imageUri,
                    resolvedUri,
                    (Date)imageInfo.getCustomObjects().get(ImageInfo.VALID_SINCE));
            return properties;
        }
        catch (IOException e)
        {
            throw new ProviderException(e);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * If the resource provider is still the same and the base URI is the same, the method returns the current
     * instance object and doesn't do anything.
     * </p><p>
     * Otherwise a new resolver is created with a new user agent from the same factory, reusing the
     * {@link ImageManager} instance of the current resolver, and the resource provider and the base URI
     * are set on it.
     * </p>
     */
    public BitmapImageResolver setResourceProvider(String base, IResourceProvider resourceProvider)
    {
        // Provider identity is compared with ==, so an equal but different provider object still
        // gives a new resolver.
        if (mResourceProvider == resourceProvider && StringUtilities.equals(mUserAgent.getBaseURL(), base))
            return this;
        // Of the current agent's settings, only the cache-image-sources flag is copied to the new
        // agent.
        FOUserAgent ua = mUserAgent.getFactory().newFOUserAgent();
        ua.setCacheImageSources(mUserAgent.isCacheImageSources());
        FopImageResolver result = new FopImageResolver(resourceProvider, ua, mImageManager);
        // The constructor has already installed a resolver with a null base; this call installs
        // one again with the requested base.
        result.setResourceProviderValue(base, resourceProvider);
        return result;
    }

    /**
     * Points the user agent at the given provider, keeping the factory's FO URI resolver for
     * lookups the provider wrapper passes on, and replaces the base URL, even when base is null.
     */
    private void setResourceProviderValue(String base, IResourceProvider resourceProvider)
    {
        mResourceProvider = resourceProvider;
        URIResolver uriResolver = new ResourceProviderURIResolver(mResourceProvider,
                mUserAgent.getFactory().getFOURIResolver(),
                ResourceType.IMAGE);
        mUserAgent.setURIResolver(uriResolver);
        mUserAgent.setBaseURL(base);
    }

    public void clearEmbededImages()
    {
        // Only session images are dropped; the manager's cache is kept.
        mImageManager.clearSessionImagesCache();
    }

    public String getBaseURL()
    {
        if (mUserAgent != null)
            return mUserAgent.getBaseURL();
        return null;
    }

    public void setBaseURL(String baseUrl)
    {
        if (mUserAgent != null)
            mUserAgent.setBaseURL(baseUrl);
    }

    public boolean resourceExists(String uri)
    {
        // Starts true so the flag is turned back on if the saved value was never read.
        boolean isLogResolveUriError = true;
        try
        {
            if (mUserAgent == null)
                return false;

            // resolving could log the URI if it just doesn't exist
            isLogResolveUriError = mUserAgent.isLogResolveUriError();
            // Logging is off only while resolveURI runs; the finally block restores the saved
            // setting.
            mUserAgent.setLogResolveUriError(false);

            // Uses escape here, not toValidURIString as the loading methods do.
            uri = URIEscaper.escape(uri);
            return mUserAgent.resolveURI(uri) != null;
        }
        finally
        {
            if (mUserAgent != null)
                mUserAgent.setLogResolveUriError(isLogResolveUriError);
        }
    }

    /**
     * Maps a possibly relative image URI to the provider's normalized URI and keeps its query or
     * fragment. Example: "logo.png?page=2" keeps "?page=2"; a "#" only counts when there is no
     * "?". The full string, suffix included, is passed to fromUri, and base must not be null since
     * its name is read.
     */
    public String getAbsoluteResolvedImageUri(FolderName base, String imageUri)
    {
        String queryParts = "";
        String fragment = "";
        if (imageUri.contains("?"))
            queryParts = imageUri.substring(imageUri.indexOf("?"));
        else if (imageUri.contains("#"))
            fragment = imageUri.substring(imageUri.indexOf("#"));
        DocumentName documentName = DocumentNameUriUtil.fromUri(imageUri, base.getName());
        if (documentName != null)
        {
            try
            {
                String resolvedUri = resolveName(base, documentName);
                if (resolvedUri != null)
                    imageUri = resolvedUri + queryParts + fragment;
            }
            catch (ProviderException ex)
            {
                // ignore
            }
        }
        // On any failure to parse or resolve, the input is returned unchanged.
        return imageUri;
    }
}
