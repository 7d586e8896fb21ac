/*
 * Serves image previews through one XML Graphics ImageManager whose image context is mutable and
 * shared, at 96 dpi by default. Each lookup builds a URI from the image reference plus optional
 * formData, page and hash parameters. References that have a scheme other than mtx: pass through
 * as written. References with the mtx: scheme or with no scheme are resolved to a normalized
 * document URI, through the resource provider when one is given. Each lookup then creates a new
 * session context for the manager. Resolver failures inside that context are stored instead of
 * thrown and are checked after the manager calls. Results come back as ImageInfo, a raw PNG
 * stream, or a BufferedImage sized through hints.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResolvingResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.fop.EditorImage;
import de.dorrevia.mtext.editor.ui.SwingBarcodeResolver;
import de.dorrevia.mtext.format.BarcodeContext;
import de.dorrevia.mtext.format.DefaultImageUriCategorizer;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.image.PDFReaderEngine;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageConverterG2D2Bitmap;
import org.apache.xmlgraphics.image.loader.impl.ImageConverterRendered2PNG;
import org.apache.xmlgraphics.image.loader.impl.ImageRawPNG;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.util.ImageURIUtil;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.util.UnitConv;

/**
 * Stellt einen Preview Cache für Bilder zur Verfügung. Neben Standardbildern werden auch Inline Bilder unterstützt.
 */
public class ImagePreviewCache
{
    /**
     * Key from the last bind call; it is null until the first bind. A different key clears the
     * session images cache.
     */
    private String mSessionKey;
    /**
     * Created once in the constructor on top of mImageContext, so every later change to that
     * context applies to the images this manager loads after the change.
     */
    private final ImageManager mImageManager;
    /**
     * Returned by getImageContext and changed by the setters below; it is the same object the
     * manager was built with.
     */
    private final PreviewImageContext mImageContext;

    /**
     * Defaults: destination "preview", a font container built from three nulls, the default PDF
     * engine and attachment font mapping, an empty PCL typeface map and combobox descriptions off.
     */
    public ImagePreviewCache()
    {
        this("preview", new FontInfoContainer(null, null, null), Destination.DEFAULT_PDF_ENGINE,
                Destination.DEFAULT_ATTACHMENT_FONT_MAPPING, Collections.<Integer, String>emptyMap(), false);
    }

    public ImagePreviewCache(String destinationName, FontInfoContainer fontInfos, PDFReaderEngine pdfEngine,
            AttachmentFontMapping attachFontMapping, Map<Integer, String> pclMapTypefaceNumberToFontName,
            boolean useComboboxDescription)
    {
        // Source and target resolution both start at 96 dpi. The AFP resource mappers and the AFP
        // font name map start empty, and only setImageContext replaces them.
        mImageContext =
            new PreviewImageContext(destinationName, fontInfos, pdfEngine, attachFontMapping, 96F, 96F,
                    Collections.<AFPResourceMapper>emptyList(), Collections.<String, String>emptyMap(),
                    pclMapTypefaceNumberToFontName, useComboboxDescription);

        mImageManager = new ImageManager(mImageContext);
        mImageManager.setImageUriCategorizer(new DefaultImageUriCategorizer());
    }

    /**
     * Clears the session cache only when the key changes. For example, bind("a") then bind("a")
     * keeps the cache, and bind("b") clears it. A null key after no key, or a null key after "a",
     * also clears it, because the condition is then true.
     */
    public void bind(String sessionKey)
    {
        if(mSessionKey == null || !mSessionKey.equals(sessionKey))
        {
            mSessionKey = sessionKey;
            clearSessionImagesCache();
        }
    }

    /**
     * Copies values into the shared context rather than replacing it, so the manager keeps its
     * context. The source resolution is always taken. The target resolution, fonts, PDF engine,
     * AFP, PCL, combobox and attachment settings are taken only from a FOPImageContext. The
     * destination name never changes.
     */
    public void setImageContext(ImageContext imageContext)
    {
        mImageContext.setSourceResolution(imageContext.getSourceResolution());
        if(imageContext instanceof FOPImageContext)
        {
            FOPImageContext fopImageContext = (FOPImageContext)imageContext;
            mImageContext.setFontInfo(fopImageContext.getFontInfo());
            mImageContext.setBitmapFontInfo(fopImageContext.getBitmapFontInfo());
            mImageContext.setCompleteBitmapFontInfo(fopImageContext.getCompleteBitmapFontInfo());
            mImageContext.setPDFEngine(fopImageContext.getPdfReaderEngine());
            mImageContext.setTargetResolution(fopImageContext.getTargetResolution());
            mImageContext.setAFPFontNameMap(fopImageContext.getAFPFontNameMap());
            mImageContext.setAFPResourceMappers(fopImageContext.getAFPResourceMappers());
            mImageContext.setPCLMapTypefaceNumberToFontName(fopImageContext.getPCLMapTypefaceNumberToFontName());
            mImageContext.setUseComboboxDescription(fopImageContext.isUseComboboxDescription());
            mImageContext.setAttachementFontMapping(fopImageContext.getAttachmentFontMapping());
        }
    }

    /**
     * Sets both resolutions on the shared context, so they apply to loads made after this call.
     */
    public void setResolution(float sourceResolution, float targetResolution)
    {
        mImageContext.setSourceResolution(sourceResolution);
        mImageContext.setTargetResolution(targetResolution);
    }

    /**
     * Returns the live context, not a copy, so changes made by a caller reach the manager too.
     */
    public FOPImageContext getImageContext()
    {
        return mImageContext;
    }

    /**
     * Implements a session context that supports resolving mtext relative URIs.
     */
    private static class ImageSessionContext extends AbstractImageSessionContext
    {
        /**
         * The manager's own context, given by the creating method and returned as the parent
         * context.
         */
        private final ImageContext mImageContext;
        private final String mBase;
        /**
         * Resolves mtext-style references with the provider, limited to the IMAGE resource type.
         */
        private final ResourceProviderURIResolver mUriResolver;
        private final IResourceProvider mResourceProvider;
        /**
         * Failure from the most recent resolveURI call. resolveURI returns null instead of
         * throwing, and it resets this field on entry, so only the latest failure survives until
         * checkLastException reads it.
         */
        private TransformerException mLastException;

        ImageSessionContext(IResourceProvider resourceProvider, ImageContext imageContext, String base)
        {
            mResourceProvider = resourceProvider;
            mUriResolver = new ResourceProviderURIResolver(mResourceProvider, null, ResourceType.IMAGE);
            mImageContext = imageContext;
            mBase = base;
            // Turns off image source caching in the abstract session context for this per-lookup
            // context.
            setCacheImageSources(false);
        }

        public ImageContext getParentContext()
        {
            return mImageContext;
        }

        /**
         * Fixed at 96 whatever the parent context's target resolution is. getImageHints divides by
         * this value to get the preferred size.
         */
        public float getTargetResolution()
        {
            return 96f;
        }

        /**
         * Uses the base given at construction, which getImageInfoData has already changed from
         * forward slashes to backslashes.
         */
        public Source resolveURI(String uri)
        {
            return resolveURI(uri, mBase);
        }

        /**
         * An mtext reference goes to the provider-backed resolver with the base unchanged. Any
         * other reference goes to a new FOP resolver. That resolver gets no base when the base is
         * itself an mtext reference or fails to parse as a URI, and also when the reference starts
         * with "bundleresource".
         */
        public Source resolveURI(String href, String base)
        {
            boolean mtextURI = isMTextURI(href);

            mLastException = null;
            if(mtextURI)
            {
                try
                {
                    return mUriResolver.resolve(href, base);
                }
                catch(TransformerException te)
                {
                    mLastException = te;
                    return null;
                }
            }

            FOURIResolver foUriResolver = new FOURIResolver(true);
            try
            {
                if(base != null)
                {
                    // An mtext base, for example "Project\\Images" with no colon, would mean
                    // nothing to the FOP resolver, so the reference is resolved on its own.
                    if(isMTextURI(base))
                    {
                        base = null;
                    }
                    else
                    {
                        try
                        {
                            // The result is discarded; the call only checks that the base parses,
                            // and a URISyntaxException drops the base.
                            URIEscaper.toUri(base);
                        }
                        catch(URISyntaxException e)
                        {
                            base = null;
                        }
                    }
                }

                return foUriResolver.resolve(href, href.startsWith("bundleresource") ? null : base);
            }
            catch(TransformerException e)
            {
                mLastException = e;
                return null;
            }
        }

        /**
         * Delegates to the provider-backed resolver.
         */
        public boolean isValidGlobalTimestamp(Date globalTimestamp)
        {
            return mUriResolver.isValidGlobalTimestamp(globalTimestamp);
        }

        /**
         * Checks the result after the manager calls return. It unwraps one level of cause, so a
         * TransformerException wrapping an IOException is reported with the IOException's message
         * and as its cause. It clears the field before throwing, so a second check does not report
         * the same failure again.
         */
        void checkLastException(String base, String imageUri, String page, String hash) throws ImageCacheException
        {
            if(mLastException != null)
            {
                Throwable cause = mLastException;
                if(cause.getCause() != null)
                {
                    cause = cause.getCause();
                }

                mLastException = null;
                throw new ImageCacheException(base, imageUri, page, hash, cause.getMessage(), cause);
            }
        }
    }

    /**
     * Examples: "mtx:img" and "images/logo.png" (no colon) count as mtext, while "file:/a.png" and
     * "C:\\a.png" do not, because each has a colon. A null value is never mtext.
     */
    private static boolean isMTextURI(String href)
    {
        return href != null && (href.startsWith("mtx:") || href.indexOf(':') < 0);
    }

    /**
     * Splits off either the query or the fragment, never both. When a '?' is present, any '#'
     * after it stays inside the query text. Then formData, page and hash are appended in that
     * order: to the query if there is one, else to the fragment, else as a new query. For example,
     * "logo.png" with formData "f" and page "1" gives "logo.png?formData=f&page=1", and
     * "logo.png#x" with page "2" gives "logo.png#x&page=2". The values are not escaped here.
     */
    private String getAbsoluteResolvedImageUri(IResourceProvider resourceProvider, String base, String imageUri,
            String formData, String page, String hash)
    {
        String queryParts = "";
        String fragment = "";
        if(imageUri.contains("?"))
        {
            int indexOf = imageUri.indexOf("?");
            queryParts = imageUri.substring(indexOf);
            imageUri = imageUri.substring(0, indexOf);
        }
        else if(imageUri.contains("#"))
        {
            int indexOf = imageUri.indexOf("#");
            fragment = imageUri.substring(indexOf);
            imageUri = imageUri.substring(0, indexOf);
        }

        if(formData != null)
        {
            if(queryParts.length() > 0)
            {
                queryParts += "&formData=" + formData;
            }
            else if(fragment.length() > 0)
            {
                fragment += "&formData=" + formData;
            }
            else
            {
                queryParts = "?formData=" + formData;
            }
        }
        if(page != null)
        {
            if(queryParts.length() > 0)
            {
                queryParts += "&page=" + page;
            }
            else if(fragment.length() > 0)
            {
                fragment += "&page=" + page;
            }
            else
            {
                queryParts = "?page=" + page;
            }
        }
        if(hash != null)
        {
            if(queryParts.length() > 0)
            {
                queryParts += "&hash=" + hash;
            }
            else if(fragment.length() > 0)
            {
                fragment += "&hash=" + hash;
            }
            else
            {
                queryParts = "?hash=" + hash;
            }
        }

        // Any reference that is not mtext is returned with its suffixes and no provider lookup.
        if(!isMTextURI(imageUri))
        {
            return imageUri + queryParts + fragment;
        }

        // If fromUri gives null, the method falls through to return null, which callers report as
        // "Image resource not found."
        DocumentName documentName = DocumentNameUriUtil.fromUri(imageUri, base);
        if(documentName != null)
        {
            FolderName baseFolder = null;
            // Documents in an embedded folder get no base folder. Otherwise the base folder is the
            // project folder of the document when base is null, else the folder given by base, and
            // the fragment name is then resolved on it.
            if(!documentName.getFolderName().isEmbeddedFolder())
            {
                baseFolder =
                    base == null ? documentName.getFolderName().getProjectFolder() : FolderName.fromPath(base);
                baseFolder = baseFolder.resolveFragmentName();
            }

            // Reference checking is switched on only for this one resolveResourceName call and is
            // switched off in finally, even when a ProviderException occurs. A null name or a
            // ProviderException makes the method return null.
            if(resourceProvider != null)
            {
                try
                {
                    setCheckReferencesAtResolve(resourceProvider, true);
                    DocumentName resolvedName =
                        resourceProvider.resolveResourceName(baseFolder, documentName, ResourceType.IMAGE);
                    if(resolvedName == null)
                    {
                        return null;
                    }
                    return DocumentNameUriUtil.toNormalizedURI(resolvedName) + queryParts + fragment;
                }
                catch(ProviderException e)
                {
                    return null;
                }
                finally
                {
                    setCheckReferencesAtResolve(resourceProvider, false);
                }
            }
            else
            {
                // With no provider, as in preloadImage, the parsed name is normalized without
                // checking that the resource exists.
                return DocumentNameUriUtil.toNormalizedURI(documentName) + queryParts + fragment;
            }
        }
        return null;
    }

    /**
     * Has no effect unless the decorator chain yields a resolving provider.
     */
    private static void setCheckReferencesAtResolve(IResourceProvider resourceProvider, boolean check)
    {
        IResolvingResourceProvider resolving = ResourceProviderDecorator.getResolvingProvider(resourceProvider);
        if(resolving != null)
        {
            resolving.setCheckReferencesAtResolve(check);
        }
    }

    /**
     * Resolves the image for the specified URI and returns the ImageInfo.
     *
     * @param resourceProvider a resource provider.
     * @param base the base URI.
     * @param imageUri the image URI to resolve (relative to the base).
     * @param formData the formData name
     * @param page the formData page
     * @param hash the formData filter hash
     * @return the ImageInfo.
     * @throws ImageCacheException if the image was not found
     */
    public ImageInfo getImageInfo(IResourceProvider resourceProvider, String base, String imageUri, String formData,
            String page, String hash) throws ImageCacheException
    {
        // Only the info is returned. The session context built for the lookup is dropped.
        ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData, page, hash);
        return imageData.getImageInfo();
    }

    /**
     * Resolves the image for the specified Source and returns the ImageInfo.
     *
     * @param source a XS source to resolve the image data from
     * @return the ImageInfo.
     * @throws ImageCacheException if the image was not found
     */
    public ImageInfo getImageInfo(Source source) throws ImageCacheException
    {
        try
        {
            // No URI is passed, so the image is read from the source itself. Runtime failures are
            // wrapped as well, so callers only need to handle ImageCacheException.
            return mImageManager.getImageInfo(null, source);
        }
        catch(ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source, "Error loading image preview from the source. " + e.getMessage(), e);
        }
    }

    /**
     * The steps must stay in this order: turn slashes in the base into backslashes, build the URI,
     * escape it, create a new session context, load the info, then check the stored resolver
     * failure. For example, "Proj/Images" becomes "Proj\\Images". Skipping the check would let a
     * resolver failure show up only as a missing image.
     */
    private ImageInfoData getImageInfoData(IResourceProvider resourceProvider, String base, String imageUri,
            String formData, String page, String hash) throws ImageCacheException
    {
        try
        {
            if(base != null)
            {
                base = base.replace('/', '\\');
            }
            // A null result means the provider or the URI parser found no such resource.
            String absoluteImageUri = getAbsoluteResolvedImageUri(resourceProvider, base, imageUri, formData, page, hash);
            if(absoluteImageUri == null)
            {
                throw new ImageCacheException(base, imageUri, page, hash, "Image resource not found.");
            }

            // Escape characters that are not valid in URIs
            absoluteImageUri = URIEscaper.toValidURIString(absoluteImageUri);

            // A new context for each lookup, so one lookup's stored failure never leaks into
            // another. It is returned with the info so that later getImage calls resolve against
            // the same base and provider.
            ImageSessionContext sessionContext =
                new ImageSessionContext(resourceProvider, mImageManager.getImageContext(), base);
            ImageInfo imageInfo = mImageManager.getImageInfo(absoluteImageUri, sessionContext);
            sessionContext.checkLastException(base, imageUri, page, hash);
            return new ImageInfoData(imageInfo, sessionContext);
        }
        catch(IOException | ImageException | IllegalStateException e)
        {
            throw new ImageCacheException(base, imageUri, page, hash, "Error loading image preview. " + e.getMessage(),
                    e);
        }
    }

    /**
     * A PNG source comes from the raw PNG loader as its compressed image data only (ImageRawPNG),
     * which is no PNG file: it is loaded as a rendered image and written as a whole PNG instead.
     */
    private Image toPNGFile(Image image, ImageSessionContext sessionContext) throws ImageException, IOException
    {
        // Any other image type is returned unchanged, and the caller's instanceof ImageRawStream
        // check decides whether the result is usable.
        if(image instanceof ImageRawPNG)
        {
            // Loads the same info again in the rendered flavor through the same session context,
            // then converts it with no hints.
            Image rendered = mImageManager.getImage(image.getInfo(), ImageFlavor.RENDERED_IMAGE, sessionContext);
            return new ImageConverterRendered2PNG().convert(rendered, null);
        }
        return image;
    }

    /**
     * Resolves the image for the specified URI and returns an ImageRawStream (PNG Image data) for it.
     *
     * @param resourceProvider a resource provider.
     * @param base the base URI.
     * @param imageUri the image URI to resolve (relative to the base).
     * @param formData the formData name
     * @param page the formData page
     * @param hash the formData filter hash
     * @return an ImageRawStream
     * @throws ImageCacheException if the image was not found
     */
    public ImageRawStream resolveImage(IResourceProvider resourceProvider, String base, String imageUri,
            String formData, String page, String hash) throws ImageCacheException
    {
        // Asks the manager for the RAW_PNG flavor and then applies toPNGFile. The stored failure
        // is checked once, after both loads, because either load may resolve nested URIs. Any
        // result that is not an ImageRawStream counts as a failed conversion.
        try
        {
            ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData, page, hash);
            ImageSessionContext sessionContext = imageData.getSessionContext();
            Image translatedImage = toPNGFile(
                mImageManager.getImage(imageData.getImageInfo(), ImageFlavor.RAW_PNG, sessionContext), sessionContext);
            sessionContext.checkLastException(base, imageUri, page, hash);

            if(translatedImage instanceof ImageRawStream)
            {
                return (ImageRawStream)translatedImage;
            }

            throw new ImageCacheException(base, imageUri, page, hash,
                    "Error loading image preview. Image conversion failed.");
        }
        catch(ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(base, imageUri, page, hash, "Error loading image preview. " + e.getMessage(),
                    e);
        }
    }

    /**
     * Resolves the image for the specified Source and returns an ImageRawStream (PNG Image data) for it.
     *
     * @param resourceProvider a resource provider that is used to resolve contained nested image resources etc.
     * @param source a XS source to resolve the image data from
     * @return an ImageRawStream
     * @throws ImageCacheException if the image was not found
     */
    public ImageRawStream resolveImage(IResourceProvider resourceProvider, Source source) throws ImageCacheException
    {
        try
        {
            // The provider is used only for references found while loading, and the base is null.
            // getImageInfo(source) does not use this context.
            ImageSessionContext sessionContext =
                new ImageSessionContext(resourceProvider, mImageManager.getImageContext(), null);
            ImageInfo imageInfo = getImageInfo(source);
            Image translatedImage =
                toPNGFile(mImageManager.getImage(imageInfo, ImageFlavor.RAW_PNG, sessionContext), sessionContext);
            // Reads the stored failure directly instead of calling checkLastException, so the
            // message and cause are the stored exception itself, without unwrapping its cause.
            if(sessionContext.mLastException != null)
            {
                throw new ImageCacheException(source, "Error loading image preview from the source. "
                        + sessionContext.mLastException.getMessage(), sessionContext.mLastException);
            }

            if(translatedImage instanceof ImageRawStream)
            {
                return (ImageRawStream)translatedImage;
            }

            throw new ImageCacheException(source,
                    "Error loading image preview from the source. Image conversion failed.");
        }
        catch(ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source,
                    "Error loading image preview from the source. " + e.getMessage(),
                    e);
        }
    }

    /**
     * Resolves the image for the specified URI and returns a BufferedImage for it that fits the height and width
     * requirements.
     *
     * @param resourceProvider a resource provider.
     * @param base the base URI.
     * @param imageUri the image URI to resolve (relative to the base).
     * @param formData the formData name
     * @param page the formData page
     * @param hash the formData filter hash
     * @param width requested width
     * @param height requested height
     * @return a BufferedImage
     * @throws ImageCacheException if the image was not found
     */
    public BufferedImage resolveBufferedImage(IResourceProvider resourceProvider, String base, String imageUri,
            String formData, String page, String hash, int width, int height) throws ImageCacheException
    {
        // Asks for the editor flavor with size hints. Only an ImageRendered that holds a
        // BufferedImage is accepted; anything else is reported as a failed conversion.
        try
        {
            ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData, page, hash);
            ImageSessionContext sessionContext = imageData.getSessionContext();
            ImageInfo imageInfo = imageData.getImageInfo();
            // With a positive width and height, this changes the info's original URI to include
            // the dimension before the image is loaded.
            Map hints = getImageHints(sessionContext, width, height, imageInfo);
            Image translatedImage =
                mImageManager.getImage(imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, hints, sessionContext);
            sessionContext.checkLastException(base, imageUri, page, hash);

            RenderedImage renderedImage;
            if(translatedImage instanceof ImageRendered)
            {
                renderedImage = ((ImageRendered)translatedImage).getRenderedImage();
                if(renderedImage instanceof BufferedImage)
                {
                    return (BufferedImage)renderedImage;
                }
            }
            throw new ImageCacheException(base, imageUri, page, hash,
                    "Error loading image preview. Image conversion failed.");
        }
        catch(ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(base, imageUri, page, hash, "Error loading image preview. " + e.getMessage(),
                    e);
        }
    }

    /**
     * Resolves the image for the specified Source and returns a BufferedImage for it.
     *
     * @param source a XS source to resolve the image data from
     * @param width requested width
     * @param height requested height
     * @return a BufferedImage
     * @throws ImageCacheException if the image was not found
     */
    public BufferedImage resolveBufferedImage(Source source, int width, int height) throws ImageCacheException
    {
        try
        {
            // No resource provider is given, so mtext references met while loading are resolved
            // without one. This overload never checks for a stored resolver failure.
            ImageSessionContext sessionContext =
                new ImageSessionContext(null, mImageManager.getImageContext(), null);
            // Built with no ImageInfo, so no URI is changed here.
            Map hints = getImageHints(sessionContext, width, height, null);
            ImageInfo imageInfo = getImageInfo(source);
            Image translatedImage =
                mImageManager.getImage(imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, hints, sessionContext);

            RenderedImage renderedImage;
            if(translatedImage instanceof ImageRendered)
            {
                renderedImage = ((ImageRendered)translatedImage).getRenderedImage();
                if(renderedImage instanceof BufferedImage)
                {
                    return (BufferedImage)renderedImage;
                }
            }
            throw new ImageCacheException(source, "Error loading image preview from the source. Image conversion failed.");
        }
        catch(ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source,
                    "Error loading image preview from the source. " + e.getMessage(),
                    e);
        }
    }

    /**
     * Size hints are added only when both width and height are positive; otherwise only the
     * defaults and the screen intent are set. The preferred size is in millipoints at the fixed 96
     * dpi. For example, width 96 and height 48 give 96/96 = 1 inch = 72000 mpt and 48/96 = 0.5
     * inch = 36000 mpt.
     */
    private Map getImageHints(ImageSessionContext sessionContext, int width, int height, ImageInfo imageInfo)
    {
        Map hints = ImageUtil.getDefaultHints(sessionContext);
        if(width > 0 && height > 0)
        {
            Dimension dimension = new Dimension(width, height);
            hints.put(EditorImage.TARGET_DIMENSION, dimension);

            if(imageInfo != null)
            {
                String uri = imageInfo.getOriginalURI();
                // Appends the dimension to the original URI of the caller's ImageInfo, changing
                // that object in place.
                uri = ImageURIUtil.addDimension(uri, dimension);
                imageInfo.setOriginalURI(uri);
            }

            Dimension prefSize = new Dimension(
                    (int)UnitConv.in2mpt((double)width / sessionContext.getTargetResolution()),
                    (int)UnitConv.in2mpt((double)height / sessionContext.getTargetResolution()));
            hints.put(ImageConverterG2D2Bitmap.PREFERRED_SIZE_HINT, prefSize);
            hints.put(ImageConverterG2D2Bitmap.SCALE, Boolean.TRUE);
        }

        // Always set, whatever the size.
        hints.put(ImageProcessingHints.BITMAP_TYPE_INTENT, "screen");
        return hints;
    }

    /**
     * Clears the session images cache with all it's references to images. This ensures that all loaded images can
     * be released after this operation.
     */
    public void clearSessionImagesCache()
    {
        // Also called from bind whenever the session key changes.
        mImageManager.clearSessionImagesCache();
    }

    /**
     * Clears the whole image manager cache.
     */
    public void clearImagesCache()
    {
        // Clears the manager's whole cache, which is more than clearSessionImagesCache clears.
        mImageManager.getCache().clearCache();
    }

    /**
     * Configures whether to cache data uri images or not. Deactivating the caching might be usefull for saving
     * memory that only temporarily is used for dataUri content.
     *
     * @param value true = Cache; false = Do not cache
     */
    public void setCacheDataUriImages(boolean value)
    {
        // Delegates to the manager.
        mImageManager.setCacheDataUriImages(value);
    }

    /**
     * Registers an image read from the caller's stream under a URI built with no provider and no
     * base. formData, page and hash are appended the same way as for lookups, but no escaping is
     * applied.
     */
    public ImageInfo preloadImage(String uri, String formData, String page, String hash, ImageInputStream stream)
            throws ImageException, IOException
    {
        ImageSource source = new ImageSource(stream, null, true, null);

        String absoluteUri = getAbsoluteResolvedImageUri(null, null, uri, formData, page, hash);
        return mImageManager.preloadImage(absoluteUri, source);
    }

    /**
     * Pairs the info with the session context that loaded it, so resolveImage and
     * resolveBufferedImage load pixels and check for failures with that same context.
     */
    private static class ImageInfoData
    {
        private final ImageInfo mImageInfo;
        private final ImageSessionContext mSessionContext;

        ImageInfoData(ImageInfo imageInfo, ImageSessionContext sessionContext)
        {
            mImageInfo = imageInfo;
            mSessionContext = sessionContext;
        }

        public ImageInfo getImageInfo()
        {
            return mImageInfo;
        }

        public ImageSessionContext getSessionContext()
        {
            return mSessionContext;
        }
    }

    /**
     * Gives direct access to the manager, so callers can change its caches or context without
     * going through this class.
     */
    public ImageManager getImageManager()
    {
        return mImageManager;
    }

    /**
     * A mutable context shared by the manager and this class. Font, engine, resolution, AFP, PCL,
     * attachment and combobox settings can all be replaced through setters, while the destination
     * name is fixed. Barcode support is hard-wired.
     */
    private static class PreviewImageContext implements ImageContext, BarcodeContext, FOPImageContext
    {
        /**
         * A plain HashMap without synchronization; values are read back through an unchecked cast.
         */
        private final HashMap<String, Object> mCustomObjects = new HashMap<>();
        private final String mDestination;
        private FontInfo mFontInfo;
        private FontInfo mBitmapFontInfo;
        private FontInfo mCompleteBitmapFontInfo;
        private PDFReaderEngine mPDFEngine;
        private AttachmentFontMapping mAttachementFontMapping;
        private float mSourceResolution;
        private float mTargetResolution;
        private List<AFPResourceMapper> mAfpResourceMappers;
        private Map<String, String> mAfpFontNameMap;
        private Map<Integer,String> mPCLMapTypefaceNumberToFontName;
        private boolean mUseComboboxDescription;

        /**
         * The three font infos are read from the container once, here. After that they change only
         * through the setters.
         */
        public PreviewImageContext(String destination, FontInfoContainer fontInfos, PDFReaderEngine pDFEngine,
                AttachmentFontMapping attachFontMapping, float sourceResolution, float targetResolution,
                List<AFPResourceMapper> afpResourceMappers, Map<String, String> afpFontNameMap,
                Map<Integer, String> pclMapTypefaceNumberToFontName, boolean useComboboxDescription)
        {
            mDestination = destination;
            mFontInfo = fontInfos.getFontInfo();
            mBitmapFontInfo = fontInfos.getBitmapFontInfo();
            mCompleteBitmapFontInfo = fontInfos.getCompleteBitmapFontInfo();
            mPDFEngine = pDFEngine;
            mAttachementFontMapping = attachFontMapping;
            mSourceResolution = sourceResolution;
            mTargetResolution = targetResolution;
            mAfpResourceMappers = afpResourceMappers;
            mAfpFontNameMap = afpFontNameMap;
            mPCLMapTypefaceNumberToFontName = pclMapTypefaceNumberToFontName;
            mUseComboboxDescription = useComboboxDescription;
        }

        @Override
        public FontInfo getCompleteBitmapFontInfo()
        {
            return mCompleteBitmapFontInfo;
        }

        @Override
        public FontInfo getBitmapFontInfo()
        {
            return mBitmapFontInfo;
        }

        /**
         * False both for a null bitmap font info and for an empty one.
         */
        public boolean isBitmapFontInfoConfigured()
        {
            return mBitmapFontInfo != null && !mBitmapFontInfo.isEmpty();
        }

        @Override
        public FontInfo getFontInfo()
        {
            return mFontInfo;
        }

        public String getDestination()
        {
            return mDestination;
        }

        /**
         * The cast is unchecked, so a value of the wrong type fails with a ClassCastException only
         * where the caller assigns the result.
         */
        public <C extends Object> C getCustomObject(String key)
        {
            return (C)mCustomObjects.get(key);
        }

        public void putCustomObject(String key, Object value)
        {
            mCustomObjects.put(key, value);
        }

        @Override
        public PDFReaderEngine getPdfReaderEngine()
        {
            return mPDFEngine;
        }

        /**
         * Always BARCODE4J, whatever the destination.
         */
        public BarcodeEngine getBarcodeEngine()
        {
            return BarcodeEngine.BARCODE4J;
        }

        /**
         * Creates a new resolver on each call.
         */
        public BarcodeImageResolver getBarcodeResolver()
        {
            return new SwingBarcodeResolver(BarcodeEngine.BARCODE4J);
        }

        @Override
        public float getSourceResolution()
        {
            return mSourceResolution;
        }

        public void setFontInfo(FontInfo fontInfo)
        {
            mFontInfo = fontInfo;
        }

        public void setBitmapFontInfo(FontInfo bitmapFontInfo)
        {
            mBitmapFontInfo = bitmapFontInfo;
        }

        public void setCompleteBitmapFontInfo(FontInfo bitmapFontInfo)
        {
            mCompleteBitmapFontInfo = bitmapFontInfo;
        }

        public void setPDFEngine(PDFReaderEngine pDFEngine)
        {
            mPDFEngine = pDFEngine;
        }

        /**
         * Changes the resolution the manager sees for every load made after this call.
         */
        public void setSourceResolution(float sourceResolution)
        {
            mSourceResolution = sourceResolution;
        }

        @Override
        public float getTargetResolution()
        {
            return mTargetResolution;
        }

        public void setTargetResolution(float targetResolution)
        {
            mTargetResolution = targetResolution;
        }

        @Override
        public Map<Integer, String> getPCLMapTypefaceNumberToFontName()
        {
            return mPCLMapTypefaceNumberToFontName;
        }

        public void setPCLMapTypefaceNumberToFontName(Map<Integer,String> pclMapTypefaceNumberToFontName)
        {
            mPCLMapTypefaceNumberToFontName =  pclMapTypefaceNumberToFontName;
        }

        @Override
        public List<AFPResourceMapper> getAFPResourceMappers()
        {
            return mAfpResourceMappers;
        }

        public void setAFPResourceMappers(List<AFPResourceMapper> afpResourceMappers)
        {
            mAfpResourceMappers = afpResourceMappers;
        }

        @Override
        public Map<String, String> getAFPFontNameMap()
        {
            return mAfpFontNameMap;
        }

        public void setAFPFontNameMap(Map<String, String> afpFontNameMap)
        {
            mAfpFontNameMap = afpFontNameMap;
        }

        @Override
        public AttachmentFontMapping getAttachmentFontMapping()
        {
            return mAttachementFontMapping;
        }

        public void setAttachementFontMapping(AttachmentFontMapping attachementFontMapping)
        {
            mAttachementFontMapping = attachementFontMapping;
        }

        @Override
        public boolean isUseComboboxDescription()
        {
            return mUseComboboxDescription;
        }

        public void setUseComboboxDescription(boolean useDescription)
        {
            mUseComboboxDescription = useDescription;
        }
    }
}
