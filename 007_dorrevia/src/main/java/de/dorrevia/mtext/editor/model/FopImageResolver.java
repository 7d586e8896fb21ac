/*
 * Turns folder-relative document names into normalized URIs through a resource provider, then
 * loads, measures or streams the images behind them with an xmlgraphics ImageManager under the
 * image session context of a FOP user agent. The name-based methods call resolveName and pass the
 * result to their URI-based counterparts, which escape the URI before handing it to the manager.
 * Most of these methods return null instead of passing on provider, image or I/O failures; the
 * metadata methods throw instead. The user agent carries the URI resolver and base URL derived
 * from the provider. The cache methods clear entries in the image manager, which
 * setResourceProvider hands on to any new resolver it creates.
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
 * Implementation of {@link BitmapImageResolver} which is
 * using the image pipeline provided by Apache FOP.
 */
public class FopImageResolver implements BitmapImageResolver {
    /**
     * Source of name resolution and resource loading; when it is null, resolveName returns null
     * instead of a URI.
     */
    private IResourceProvider mResourceProvider;
    private ImageManager mImageManager;

    /**
     * Supplies the image session context for every load and carries the URI resolver and base URL
     * installed by setResourceProviderValue.
     */
    private FOUserAgent mUserAgent;

    public FopImageResolver(IResourceProvider resourceProvider, FOUserAgent ua,
            ImageManager imageManager) {
        mUserAgent = ua;

        // Must come after mUserAgent is assigned, because setResourceProviderValue installs the
        // URI resolver on it; the null base here also resets the agent's base URL to null.
        setResourceProviderValue(null, resourceProvider);

        mImageManager = imageManager;
    }

    public void resourceChanged(DocumentName resourceName) {
        try {
            String uri = resolveName(null, resourceName);
            // Only the editor flavor of this URI is released. A ProviderException is swallowed, so
            // a name that cannot be resolved leaves the cache untouched.
            mImageManager.releaseFromCache(uri, EditorImage.IMAGE_FLAVOR_EDITOR);
        }
        catch (ProviderException e) {
            // ignore, uri could not been determined but this is ok
        }
    }

    public void resourceChanged(DocumentName[] resourceNames) {
        for (DocumentName name : resourceNames) {
            resourceChanged(name);
        }
    }

    public void resourceCacheInvalidated() {
        // Clears both the session image cache and the manager's own cache, whereas
        // clearEmbededImages clears only the session cache.
        mImageManager.clearSessionImagesCache();
        mImageManager.getCache().clearCache();
    }

    public ResolvedImageData resolveImage(FolderName base, DocumentName name) {
        try {
            String uriString = resolveName(base, name);
            return resolveImage(uriString);
        } catch (ProviderException e) {
            return null;
        }
    }

    public ResolvedImageData resolveImage(String imageUri) {
        try {
            // The escaped form is also what getResolvedImageProperties receives below, so the
            // returned properties carry the escaped URI.
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, mUserAgent
                    .getImageSessionContext());

            org.apache.xmlgraphics.image.loader.Image image = mImageManager.getImage(imageInfo,
                    EditorImage.IMAGE_FLAVOR_EDITOR, mUserAgent.getImageSessionContext());
            // Images that are not delivered as ImageRendered give null, just like a failed load.
            if (image == null || !(image instanceof ImageRendered)) {
                return null;
            }

            RenderedImage renderedImage = ((ImageRendered) image).getRenderedImage();
            // Converted so callers get sRGB data whatever the source color space was.
            renderedImage = BitmapImageUtil.convertTosRGB(renderedImage, null);

            return new ResolvedImageData(renderedImage, getResolvedImageProperties(imageUri));
        } catch (ProviderException e) {
            return null;
        } catch (ImageException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public ResolvedImageData resolveImage(FolderName base, DocumentName name, int pixelSizeX,
            int pixelSizeY) {
        try {
            String imageUri = resolveName(base, name);
            return resolveImage(imageUri, pixelSizeX, pixelSizeY);
        } catch (ProviderException e) {
            return null;
        }
    }

    /**
     * Scaled variant. The image is loaded under a size-specific URI with quality and resolution
     * hints, and the returned properties still refer to the unscaled URI.
     */
    public ResolvedImageData resolveImage(String imageUri, int pixelSizeX, int pixelSizeY) {
        try {
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageSessionContext imageSessionContext = mUserAgent.getImageSessionContext();

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, imageSessionContext);

            // get optimized image
            Map hints = ImageUtil.getDefaultHints(imageSessionContext);
            // Asks for quality rather than speed when the image is resampled to the requested
            // size.
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            ImageSize size = imageInfo.getSize();
            Dimension newDimension = new Dimension(pixelSizeX, pixelSizeY);

            String uri = imageInfo.getOriginalURI();
            String originalUri = uri;
            // Adds the requested size to the image's original URI so that requests for different
            // sizes are told apart from each other and from the unscaled image. The URI is
            // restored after the load.
            uri = ImageURIUtil.addDimension(uri, newDimension);
            imageInfo.setOriginalURI(uri);

            // The resolution comes from the requested width alone. For example, an image 144000
            // mpt wide is 2 inches, so requesting 300 px gives 150 dpi; the requested height is
            // not used here.
            double dpi = pixelSizeX / UnitConv.mpt2in(size.getWidthMpt());
            // The hint is added only when it differs from the session's target resolution, so
            // loads at the default resolution keep the default hints.
            if (dpi != imageSessionContext.getTargetResolution()) {
                hints.put(ImageProcessingHints.TARGET_RESOLUTION, Double.valueOf(dpi));
            }
            // The requested pixel size is also passed as an editor-specific hint, next to the
            // resolution.
            hints.put(EditorImage.TARGET_DIMENSION, newDimension);

            org.apache.xmlgraphics.image.loader.Image image;
            try {
                image = mImageManager.getImage(imageInfo,
                        EditorImage.IMAGE_FLAVOR_EDITOR, hints, imageSessionContext);
            } finally {
                // Restored in finally so that later users of this ImageInfo see the unscaled URI
                // even when the load throws.
                imageInfo.setOriginalURI(originalUri);
            }
            RenderedImage renderedImage = null;

            // The instanceof test already rejects null; any image that is not ImageRendered leaves
            // renderedImage null and gives a null result.
            if (image != null && image instanceof ImageRendered) {
                renderedImage = ((ImageRendered) image).getRenderedImage();
            }
            if (renderedImage == null) {
                return null;
            }

            return new ResolvedImageData(renderedImage, getResolvedImageProperties(imageUri));
        } catch (ProviderException e) {
            return null;
        } catch (ImageException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public BitmapImageMetadata getImageMetadata(FolderName base, DocumentName name)
            throws IOException, ProviderException {
        String uriString = resolveName(base, name);
        return getImageMetadata(uriString);
    }

    /**
     * Reads only the image header through getImageInfo, not the pixels. An ImageException is
     * wrapped in a ProviderException, while an IOException propagates.
     */
    public BitmapImageMetadata getImageMetadata(String imageRawUri) throws IOException,
            ProviderException {
        try {
            String imageUri = URIUtil.normalizeURI(imageRawUri);
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, mUserAgent
                    .getImageSessionContext());
            ImageSize size = imageInfo.getSize();
            // The resolutions are truncated to int (for example, 299.9 dpi becomes 299), while the
            // sizes in millipoints are kept unrounded.
            BitmapImageMetadata result = new BitmapImageMetadata(size.getWidthPx(), size
                    .getHeightPx(), (int) size.getDpiHorizontal(), (int) size.getDpiVertical(),
                    size.getWidthMpt(), size.getHeightMpt());

            // The page flag is set only when the loader stored a Boolean under HAS_MORE_IMAGES;
            // otherwise the metadata keeps its default.
            Object hasMoreImages = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
            if (hasMoreImages != null && hasMoreImages instanceof Boolean) {
                result.setHasNextPage((Boolean) hasMoreImages);
            }

            return result;
        } catch (ImageException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Resolves the name against base as an image resource and normalizes it to a URI. Returns null
     * when no provider is set, and throws ResourceNotFoundException when the provider finds no
     * name.
     */
    public String resolveName(FolderName base, DocumentName name) throws ProviderException {
        if (mResourceProvider != null) {
            DocumentName resolvedName = mResourceProvider.resolveResourceName(base, name,
                    ResourceType.IMAGE);
            if (resolvedName == null) {
                throw new ResourceNotFoundException(name.toString(), name.toString());
            }
            return DocumentNameUriUtil.toNormalizedURI(resolvedName);
        }
        return null;
    }

    public InputStream getImageData(FolderName base, DocumentName name) {
        String imageUri;
        try {
            imageUri = resolveName(base, name);
        } catch (ProviderException e) {
            return null;
        }
        return getImageData(imageUri);
    }

    public InputStream getImageData(String imageUri) {
        try {
            imageUri = URIEscaper.toValidURIString(imageUri);

            ImageSessionContext context = mUserAgent.getImageSessionContext();
            // The source is obtained through the session context using the user agent's URI
            // resolver; a URI that cannot be opened ends in an IOException and so in null.
            Source src = context.needSource(imageUri);
            return ImageUtil.getInputStream(src);
        } catch (IOException e) {
            return null;
        }
    }

    public IResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    /**
     * Loads the resource object itself rather than its URI; provider failures give null.
     */
    public IImageResource loadResource(FolderName base, DocumentName name) {
        try {
            return (IImageResource) mResourceProvider
                    .loadResource(base, name, ResourceType.IMAGE);
        } catch (ProviderException e) {
            return null;
        }
    }

    /**
     * The resolved URI comes from the loader's custom objects and falls back to the escaped
     * request URI. The valid-since date may be null. An IOException is wrapped in a
     * ProviderException, while an ImageException propagates.
     */
    public ResolvedImageProperties getResolvedImageProperties(String imageUri)
            throws ImageException, ProviderException {
        try {
            imageUri = URIEscaper.toValidURIString(imageUri);
            ImageInfo imageInfo = mImageManager.getImageInfo(imageUri, mUserAgent
                    .getImageSessionContext());

            if (imageInfo == null) {
                return null;
            }

            String resolvedUri = (String) imageInfo.getCustomObjects().get(ImageInfo.RESOLVED_URI);
            if (resolvedUri == null) {
                resolvedUri = imageUri;
            }

            ResolvedImageProperties properties = new ResolvedImageProperties(imageUri, resolvedUri,
                    (Date) imageInfo.getCustomObjects().get(ImageInfo.VALID_SINCE));

            return properties;
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    public BitmapImageResolver setResourceProvider(String base, IResourceProvider resourceProvider) {
        // The provider is compared by reference and the base URL by value; when both match, this
        // resolver is returned unchanged.
        if (mResourceProvider == resourceProvider && StringUtilities.equals(mUserAgent.getBaseURL(), base)) {
            return this;
        }

        // A fresh user agent from the same factory, so the new resolver's URI resolver and base
        // URL do not alter this one's. Only the cache-image-sources flag is copied over.
        FOUserAgent ua = mUserAgent.getFactory().newFOUserAgent();
        ua.setCacheImageSources(mUserAgent.isCacheImageSources());

        FopImageResolver result = new FopImageResolver(resourceProvider, ua, mImageManager);
        // The constructor already ran setResourceProviderValue with a null base; this second call
        // sets the requested base URL.
        result.setResourceProviderValue(base, resourceProvider);

        return result;
    }

    private void setResourceProviderValue(String base, IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;

        // Combines the provider with the factory's FO URI resolver, limited to image resources.
        URIResolver uriResolver = new ResourceProviderURIResolver(mResourceProvider, mUserAgent.getFactory()
                .getFOURIResolver(), ResourceType.IMAGE);
        mUserAgent.setURIResolver(uriResolver);

        mUserAgent.setBaseURL(base);
    }

    public void clearEmbededImages() {
        mImageManager.clearSessionImagesCache();
    }

    public String getBaseURL() {
        if (mUserAgent != null) {
            return mUserAgent.getBaseURL();
        }
        return null;
    }

    public void setBaseURL(String baseUrl) {
        if (mUserAgent != null) {
            mUserAgent.setBaseURL(baseUrl);
        }
    }

    /**
     * Temporarily turns off logging of URI resolution errors so that probing for a missing
     * resource stays quiet. The previous flag is restored in finally; with no user agent, the
     * method returns false and restores nothing.
     */
    public boolean resourceExists(String uri) {
        boolean isLogResolveUriError = true;
        try {
            if (mUserAgent == null) {
                return false;
            }

            isLogResolveUriError = mUserAgent.isLogResolveUriError();
            mUserAgent.setLogResolveUriError(false);

            // Uses URIEscaper.escape, unlike the other methods here, which use toValidURIString.
            uri = URIEscaper.escape(uri);
            return (mUserAgent.resolveURI(uri) != null);
        } finally {
            if (mUserAgent != null) {
                mUserAgent.setLogResolveUriError(isLogResolveUriError);
            }
        }
    }

    /**
     * Splits off the query from the first '?', or the fragment from the first '#' only when there
     * is no '?'. For example, "a.png?p=2#x" keeps "?p=2#x" as one suffix. The suffix is reattached
     * to the resolved URI; if no name can be built or resolved, the input comes back unchanged.
     */
    public String getAbsoluteResolvedImageUri(FolderName base, String imageUri) {
        String queryParts = "";
        String fragment = "";
        if (imageUri.contains("?")) {
            queryParts = imageUri.substring(imageUri.indexOf("?"));
        }
        else if (imageUri.contains("#")) {
            fragment = imageUri.substring(imageUri.indexOf("#"));
        }

        DocumentName documentName = DocumentNameUriUtil.fromUri(imageUri, base.getName());

        if (documentName != null) {
            try {
                String resolvedUri = resolveName(base, documentName);
                if (resolvedUri != null) {
                    imageUri = resolvedUri + queryParts + fragment;
                }
            } catch (ProviderException e) {
                // no absolute uri available
            }
        }

        return imageUri;
    }
}
