/*
 * Loads images for an on-screen preview through an XML Graphics ImageManager, either from an href
 * (with optional base, form data, page and hash) or straight from a Source. The result can be
 * image info, a raw PNG stream or a BufferedImage scaled to a requested size. An href that starts
 * with "mtx:" or has no colon is turned into a document name and resolved through the resource
 * provider; any other href is used as it stands. One PreviewImageContext holds fonts, PDF engine,
 * resolutions and AFP/PCL settings and is shared by the manager and every request, so the setters
 * change all later loads. Each request gets a new ImageSessionContext, which records the last URI
 * resolution failure; it is checked after each manager call and rethrown as ImageCacheException.
 * bind clears the session image cache when the session key changes.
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
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSource;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageConverterG2D2Bitmap;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.util.ImageURIUtil;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.util.UnitConv;

public class ImagePreviewCache
{
    /**
     * Built around mImageContext and holding both the image cache and the session cache; bind,
     * clearSessionImagesCache and clearImagesCache empty them.
     */
    private final org.apache.xmlgraphics.image.loader.ImageManager mImageManager;
    /**
     * Key last given to bind; it stays null until the first bind, so that first call always clears
     * the session cache.
     */
    private String mSessionKey;
    /**
     * The single mutable context shared with mImageManager; setImageContext and setResolution
     * write into it instead of replacing it.
     */
    private final PreviewImageContext mImageContext;
    
    /**
     * Constructor which configures the image preview cache with default fonts and the destination "preview".
     */
    public ImagePreviewCache()
    {
        // Starts with an empty PCL typeface map and combobox descriptions turned off, and passes a
        // FontInfoContainer built from three nulls.
        this("preview", new FontInfoContainer(null, null, null),
             Destination.DEFAULT_PDF_ENGINE, Destination.DEFAULT_ATTACHMENT_FONT_MAPPING, 
             Collections.<Integer, String>emptyMap(), false);
    }
    
    /**
     * Constructor which configures the image preview cache with the fonts
     * and the destination which is given as parameters.
     * 
     * @param destinationName The destination name.
     * @param fontInfos An object which provides the FontInfo objects for preview and barcode conversion.
     * @param pdfEngine the PDF engine for converting PDF images
     * @param attachFontMapping a mapping between the fonts inside pdfs and real fonts
     */
    public ImagePreviewCache(String destinationName, FontInfoContainer fontInfos, PDFReaderEngine pdfEngine,
                             AttachmentFontMapping attachFontMapping,
                             Map<Integer,String> pclMapTypefaceNumberToFontName,
                             boolean useComboboxDescription)
    {
        // Source and target resolution both start at 96 dpi, and the AFP resource mappers and AFP
        // font name map start empty; only setImageContext with a FOPImageContext replaces them.
        mImageContext = new PreviewImageContext(destinationName, fontInfos, pdfEngine, 
        		                                attachFontMapping, 96F, 96F, 
                                                Collections.<AFPResourceMapper>emptyList(), Collections.<String,String>emptyMap(),
                                                pclMapTypefaceNumberToFontName, useComboboxDescription);
        // The manager must be created after the context because it takes the context as its
        // argument and hands it to each session context.
        mImageManager = new org.apache.xmlgraphics.image.loader.ImageManager(mImageContext);
        mImageManager.setImageUriCategorizer(new DefaultImageUriCategorizer());
    }
    
    /**
     * Binds the preview image cache to a new session.
     * If the session is different to the previous session,
     * the session cache will be cleared. If the session is 
     * both times the same, the cache will not be modified.
     * 
     * @param sessionKey the key of the session. The cache will be cleared
     *        if the given key differs from the previous key.
     */
    public void bind(String sessionKey)
    {
        // An equal key keeps the cache. A null key is stored as null, so binding null again and
        // again clears the cache on every call.
        if (mSessionKey == null || ! mSessionKey.equals(sessionKey))
        {
            mSessionKey = sessionKey;
            clearSessionImagesCache();
        }
    }
    
    /**
     * Sets the image context which is used for any image operations.
     * The source resolution is always taken over; from a FOPImageContext
     * also the fonts, PDF engine, target resolution, AFP and PCL settings
     * and the attachment font mapping are taken over.
     * 
     * @param imageContext the image context to use. 
     */
    public void setImageContext(ImageContext imageContext)
    {
        // The source resolution is taken from any ImageContext, but the target resolution and all
        // font and engine settings only come over when the argument is a FOPImageContext.
        mImageContext.setSourceResolution(imageContext.getSourceResolution());
        if (imageContext instanceof FOPImageContext)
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
     * Because mImageContext is shared, the new resolutions apply to every later load, including
     * requests through getImageContext's returned object.
     */
    public void setResolution(float sourceResolution, float targetResolution)
    {
        mImageContext.setSourceResolution(sourceResolution);
        mImageContext.setTargetResolution(targetResolution);
    }
    
    public FOPImageContext getImageContext()
    {
        // Returns the live shared context, so a caller's setter calls on it change this cache's
        // behaviour.
        return mImageContext;
    }
    
    /**
     * Per-request session used by the manager to open image sources. resolveURI must return a
     * Source or null rather than throw, so a resolution error is kept in mLastException until
     * checkLastException reports it.
     */
    private static class ImageSessionContext extends AbstractImageSessionContext
    {
        private final ImageContext mImageContext;
        private final String mBase;
        private final IResourceProvider mResourceProvider;
        private TransformerException mLastException;
        private final ResourceProviderURIResolver mUriResolver;
        
        ImageSessionContext(IResourceProvider resourceProvider, ImageContext imageContext, String base)
        {
            mResourceProvider = resourceProvider;
            mUriResolver = new ResourceProviderURIResolver(mResourceProvider, null, ResourceType.IMAGE);
            mImageContext = imageContext;
            mBase = base;
            // Turns off source caching in this session, so each lookup opens its source anew.
            setCacheImageSources(false);
        }

        public ImageContext getParentContext() 
        {
            return mImageContext;
        }

        public float getTargetResolution()
        {
            // Fixed at 96 regardless of the parent context's target resolution; getImageHints
            // divides requested pixel sizes by this value.
            return 96.0f;
        }
        
        public Source resolveURI(String uri)
        {
            return resolveURI(uri, mBase);
        }
        
        public Source resolveURI(String href, String base)
        {
            // mLastException is reset before each resolution so that checkLastException reports
            // only a failure of the latest call, not one from an earlier URI.
            boolean mtextURI = isMTextURI(href);
            mLastException = null;
            if (mtextURI)
            {
                try
                {
                    // Hrefs that isMTextURI accepts go through the resource provider's resolver
                    // together with the base; a failure leaves null plus the stored exception.
                    return mUriResolver.resolve(href, base);
                }
                catch (TransformerException te)
                {
                    mLastException = te;
                    return null;
                }
            }
            
            // Other URIs are resolved by FOP; "bundleresource" hrefs are resolved without base
            FOURIResolver foUriResolver = new FOURIResolver(true);
            try
            {
                // Drop a base that is an m/text URI or no valid URI
                if (base != null)
                {
                    // A base that is itself an m/text form (for example "mtx:..." or a plain
                    // backslash path without colon) cannot serve FOP as a base, so it is dropped
                    // and the href is resolved alone.
                    if (isMTextURI(base))
                    {
                        base = null;
                    }
                    else
                    {
                        try
                        {
                            // Used only as a validity test; the returned URI is discarded and a
                            // URISyntaxException just drops the base.
                            URIEscaper.toUri(base);
                        }
                        catch (URISyntaxException e)
                        {
                            base = null;
                        }
                    }
                }
                return foUriResolver.resolve(href, href.startsWith("bundleresource") ? null : base);
            }
            catch (TransformerException e)
            {
                mLastException = e;
                return null;
            }
        }
        
        /**
         * Timestamp validity is decided by the provider-backed resolver, even for images resolved
         * through FOP.
         */
        public boolean isValidGlobalTimestamp(Date globalTimestamp)
        {
            return mUriResolver.isValidGlobalTimestamp(globalTimestamp);
        }
        
        /**
         * Unwraps exactly one level of cause, so a TransformerException wrapping a provider error
         * reports the provider error's message. The field is cleared before throwing so the same
         * failure is not raised twice by a later check.
         */
        void checkLastException(String base, String imageUri, String page, String hash) throws ImageCacheException
        {
            if (mLastException != null)
            {
                Throwable cause = mLastException;                   
                if (cause.getCause() != null)
                {
                    cause = cause.getCause();
                }
                mLastException = null;
                throw new ImageCacheException(base, imageUri, page, hash, cause.getMessage(), cause);
            }
        }
    }

    /**
     * Treats as m/text any href starting with "mtx:" or containing no colon at all. For example
     * "images/logo.png" gives true, while "file:/x.png" and "C:\x.png" give false; null gives
     * false.
     */
    private static boolean isMTextURI(String href)
    {
        if (href != null && (href.startsWith("mtx:") || href.indexOf(':') < 0))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the final URI string: splits off a query or fragment, appends formData, page and hash
     * in that order, then for m/text hrefs resolves the document name against the base folder.
     * Returns null when the name cannot be parsed, the provider finds nothing, or the provider
     * throws.
     */
    private String getAbsoluteResolvedImageUri(IResourceProvider resourceProvider,
                                               String base, String imageUri, String formData,
                                               String page, String hash)
    {
        String queryParts = "";
        String fragment = "";
        // A '?' is checked first, so for "a.png?x#y" the whole "?x#y" becomes queryParts and
        // fragment stays empty; the '#' branch only runs without a '?'.
        if (imageUri.contains("?"))
        {
            int indexOf = imageUri.indexOf("?");
            queryParts = imageUri.substring(indexOf);
            imageUri = imageUri.substring(0, indexOf);
        }
        else if (imageUri.contains("#"))
        {
            int indexOf = imageUri.indexOf("#");
            fragment = imageUri.substring(indexOf);
            imageUri = imageUri.substring(0, indexOf);
        }
        // Example: "logo.png#x" with page "2" gives fragment "#x&page=2". "logo.png" with page "3"
        // and hash "h" gives "?page=3&hash=h".
        if (formData != null)
        {
            if (queryParts.length() > 0)
                queryParts += "&formData=" + formData;
            else if (fragment.length() > 0)
                fragment += "&formData=" + formData;
            else
                queryParts = "?formData=" + formData;
        }
        if (page != null)
        {
            if (queryParts.length() > 0)
                queryParts += "&page=" + page;
            else if (fragment.length() > 0)
                fragment += "&page=" + page;
            else
                queryParts = "?page=" + page;
        }
        if (hash != null)
        {
            if (queryParts.length() > 0)
                queryParts += "&hash=" + hash;
            else if (fragment.length() > 0)
                fragment += "&hash=" + hash;
            else
                queryParts = "?hash=" + hash;
        }
        
        // Non-m/text hrefs are returned with the added parts but without resolving against base or
        // consulting the provider.
        if (! isMTextURI(imageUri))
        {
            return imageUri + queryParts + fragment;
        }
        
        DocumentName documentName = DocumentNameUriUtil.fromUri(imageUri, base);
        if (documentName == null)
        {
            return null;
        }
        FolderName baseFolder = null;
        // Embedded folders keep baseFolder null; otherwise the base path, which getImageInfoData
        // has turned into backslashes, or the document's project folder serves as the base.
        if (! documentName.getFolderName().isEmbeddedFolder())
        {
            baseFolder = base == null ? documentName.getFolderName().getProjectFolder() :
                                        FolderName.fromPath(base);
            baseFolder = baseFolder.resolveFragmentName();
        }
        
        if (resourceProvider != null)
        {
            try
            {
                // Reference checking is switched on only around this resolve; the finally block
                // always switches it off again, whatever its value was before.
                setCheckReferencesAtResolve(resourceProvider, true);
                DocumentName resolvedName = resourceProvider.resolveResourceName(baseFolder, documentName, ResourceType.IMAGE);
                if (resolvedName == null)
                {
                    // No resolved name means the image does not exist for this provider;
                    // getImageInfoData turns the null into "Image resource not found."
                    return null;
                }
                return DocumentNameUriUtil.toNormalizedURI(resolvedName)  + queryParts + fragment;
            }
            catch(ProviderException e)
            {
                // A ProviderException is swallowed here and ends up as the same not-found error as
                // a missing resource, so its message is lost.
                return null;
            }
            finally
            {
                setCheckReferencesAtResolve(resourceProvider, false);
            }
        }
        else
        {
            // Without a provider (the preloadImage path) the parsed name is only normalized, not
            // looked up.
            return DocumentNameUriUtil.toNormalizedURI(documentName) + queryParts + fragment;
        }
    }
    
    /**
     * Enables or disables the reference check at resolve
     * on the resolving provider, if there is one.
     */
    private static void setCheckReferencesAtResolve(IResourceProvider resourceProvider, boolean check)
    {
        // The resolving provider is looked for behind any decorators; providers without one are
        // left unchanged.
        IResolvingResourceProvider resolving = ResourceProviderDecorator.getResolvingProvider(resourceProvider);
        if (resolving != null)
        {
            resolving.setCheckReferencesAtResolve(check);
        }
    }
    
    public ImageInfo getImageInfo(IResourceProvider resourceProvider,
                                  String base, String imageUri, String formData, 
                                  String page, String hash) throws ImageCacheException
    {
        // Only the info is returned; the session context created during the lookup is dropped.
        ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData,
                                                   page, hash);
        return imageData.getImageInfo();
    }
    
    public ImageInfo getImageInfo(Source source)
        throws ImageCacheException
    {
        // Passes no URI, only the source, and wraps ImageException, IOException and any runtime
        // exception with the source in an ImageCacheException.
        try
        {
            return mImageManager.getImageInfo(null, source);
        }
        catch (ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source, "Error loading image preview from the source. " + e.getMessage(), e);
        }
    }
    
    private ImageInfoData getImageInfoData(IResourceProvider resourceProvider, String base, String imageUri,
                                           String formData, String page, String hash)
            throws ImageCacheException
    {
        try
        {
            // Slashes in base become backslashes before the base is used both for URI building and
            // for the session context's later resolveURI calls.
            if (base != null)
            {
                base = base.replace('/', '\\'); // base is used with backslash separators
            }
            String absoluteImageUri = getAbsoluteResolvedImageUri(resourceProvider, base, imageUri,
                                                            formData, page, hash);
            if (absoluteImageUri == null)
            {
                throw new ImageCacheException(base, imageUri, page, hash, "Image resource not found.");
            }
            // The absolute URI is escaped before the manager sees it, while the unescaped imageUri
            // is kept for error messages.
            absoluteImageUri = URIEscaper.toValidURIString(absoluteImageUri);
            ImageSessionContext sessionContext = new ImageSessionContext(resourceProvider,
                                                                         mImageManager.getImageContext(),
                                                                         base);
            ImageInfo imageInfo = mImageManager.getImageInfo(absoluteImageUri, sessionContext);
            // Runs only if the manager did not throw; it surfaces a resolver failure that made
            // resolveURI return null, with the resolver's own cause instead of a generic message.
            sessionContext.checkLastException(base, imageUri, page, hash);
            return new ImageInfoData(imageInfo, sessionContext);
        }
        catch (IOException | ImageException | IllegalStateException e)
        {
            // Only IOException, ImageException and IllegalStateException are wrapped here; the
            // message from the manager is appended after the fixed prefix.
            throw new ImageCacheException(base, imageUri, page, hash, 
                    "Error loading image preview. " + e.getMessage(), e);
        }
    }
    
    public ImageRawStream resolveImage(IResourceProvider resourceProvider,
                                       String base, String imageUri, String formData, 
                                       String page, String hash) throws ImageCacheException
    {
        try
        {
            ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData,
                                                       page, hash);
            // Reuses the session context from the info lookup, so the same base and exception
            // state serve the image load.
            ImageSessionContext sessionContext = imageData.getSessionContext();
            Image image = mImageManager.getImage(imageData.getImageInfo(), 
                                                 ImageFlavor.RAW_PNG, sessionContext);
            // Checked again because getImage may resolve the URI once more and fail inside
            // resolveURI.
            sessionContext.checkLastException(base, imageUri, page, hash);
            // The RAW_PNG flavor is requested, but the manager may still return another Image
            // kind; only a raw stream is accepted.
            if (! (image instanceof ImageRawStream))
            {
                throw new ImageCacheException(base, imageUri, page, hash, 
                                              "Error loading image preview. Image conversion failed.");
            }
            return (ImageRawStream)image;
        }
        catch (ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(base, imageUri, page, hash, 
                    "Error loading image preview. " + e.getMessage(), e);
        }
    }
    
    public ImageRawStream resolveImage(IResourceProvider resourceProvider, Source source)
        throws ImageCacheException
    {
        try
        {
            // Uses the provider but no base, so relative hrefs met while loading are resolved
            // without one; the info comes from the Source overload, which throws its own
            // ImageCacheException.
            ImageSessionContext sessionContext = new ImageSessionContext(resourceProvider,
                                                                         mImageManager.getImageContext(),
                                                                         null);
            ImageInfo imageInfo = getImageInfo(source);
            Image image = mImageManager.getImage(imageInfo, 
                                                 ImageFlavor.RAW_PNG, sessionContext);
            // No checkLastException is done on this path, so a resolver failure shows only through
            // the manager's result or exception.
            if (! (image instanceof ImageRawStream))
            {
                throw new ImageCacheException(source, 
                                              "Error loading image preview from the source. " +
                                              "Image conversion failed.");
            }
            return (ImageRawStream)image;
        }
        catch (ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source, 
                    "Error loading image preview from the source. " + e.getMessage(), e);
        }
    }
    
    public BufferedImage resolveBufferedImage(IResourceProvider resourceProvider,
                                              String base, String imageUri, String formData,
                                              String page, String hash, int width, int height) 
                                              throws ImageCacheException
    {
        try
        {
            ImageInfoData imageData = getImageInfoData(resourceProvider, base, imageUri, formData, page, hash);
            ImageSessionContext sessionContext = imageData.getSessionContext();
            ImageInfo imageInfo = imageData.getImageInfo();
            // Hints are built after the info lookup, so with a positive width and height the
            // info's original URI is rewritten to carry the requested dimension.
            Map imageHints = getImageHints(sessionContext, width, height, imageInfo);
            
            // The editor flavor is requested; the result is accepted only when it is an
            // ImageRendered whose rendered image is a BufferedImage.
            Image image = mImageManager.getImage(imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, 
                                                 imageHints, sessionContext);
            sessionContext.checkLastException(base, imageUri, page, hash);
            if (image instanceof ImageRendered)
            {
                RenderedImage renderedImage = ((ImageRendered)image).getRenderedImage();
                if (renderedImage instanceof BufferedImage)
                {
                    return (BufferedImage)renderedImage;
                }
            }
            throw new ImageCacheException(base, imageUri, page, hash, 
                                          "Error loading image preview. Image conversion failed.");
        }
        catch (ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(base, imageUri, page, hash, 
                                          "Error loading image preview. " + e.getMessage(), e);
        }
    }
    
    public BufferedImage resolveBufferedImage(Source source, int width, int height)
        throws ImageCacheException
    {
        try
        {
            // No provider and no base: any URI this session resolves goes through FOP unless
            // isMTextURI matches it, and then the resolver gets a null provider.
            ImageSessionContext sessionContext = new ImageSessionContext(null, 
                                                                         mImageManager.getImageContext(),
                                                                         null);
            // Hints are built before the info exists, so imageInfo is null here and the original
            // URI is not tagged with the dimension.
            Map imageHints = getImageHints(sessionContext, width, height, null);
            ImageInfo imageInfo = getImageInfo(source);
            
            Image image = mImageManager.getImage(imageInfo, EditorImage.IMAGE_FLAVOR_EDITOR, 
                                                 imageHints, sessionContext);
           if (image instanceof ImageRendered)
            {
                RenderedImage renderedImage = ((ImageRendered)image).getRenderedImage();
                if (renderedImage instanceof BufferedImage)
                {
                    return (BufferedImage)renderedImage;
                }
            }
            throw new ImageCacheException(source, 
                                          "Error loading image preview from the source. " +
                                          "Image conversion failed.");
        }
        catch (ImageException | IOException | RuntimeException e)
        {
            throw new ImageCacheException(source, 
                                          "Error loading image preview from the source. " + e.getMessage(), e);
        }
    }
    
    @SuppressWarnings("deprecation")
    private Map getImageHints(ImageSessionContext sessionContext, int width, int height,
                              ImageInfo imageInfo)
    {
        // Starts from the library's default hints for this session and adds size hints only when
        // both width and height are positive; zero or negative sizes leave just the defaults plus
        // the bitmap intent.
        Map imageHints = ImageUtil.getDefaultHints(sessionContext);
        if (width > 0 && height > 0)
        {
            Dimension dimension = new Dimension(width, height);
            imageHints.put(EditorImage.TARGET_DIMENSION, dimension);

            if (imageInfo != null)
            {
                // Changes the passed ImageInfo in place, so the dimension stays in its original
                // URI for later use of the same object.
                String uri = imageInfo.getOriginalURI();
                uri = ImageURIUtil.addDimension(uri, dimension);
                imageInfo.setOriginalURI(uri);
            }
            
            // Converts pixels to millipoints at the session's fixed 96 dpi. Example: width 192
            // gives 2 inches, which is 144000 mpt.
            Dimension prefSize = new Dimension(
                    (int)UnitConv.in2mpt((double)width / sessionContext.getTargetResolution()),
                    (int)UnitConv.in2mpt((double)height / sessionContext.getTargetResolution()));             
            imageHints.put(ImageConverterG2D2Bitmap.PREFERRED_SIZE_HINT, prefSize);
            imageHints.put(ImageConverterG2D2Bitmap.SCALE, Boolean.TRUE);
        }
        // The "screen" bitmap intent is set on every call, with or without a requested size.
        imageHints.put(ImageProcessingHints.BITMAP_TYPE_INTENT, "screen");
        return imageHints;
    }
    
    public void clearSessionImagesCache()
    {
        // Called by bind whenever the session key changes; the general image cache is not touched.
        mImageManager.clearSessionImagesCache();
    }
    
    public void clearImagesCache()
    {
        // Empties the manager's whole image cache, unlike clearSessionImagesCache.
        mImageManager.getCache().clearCache();
    }
    
    public void setCacheDataUriImages(boolean value)
    {
        // Passed straight to the manager; this class keeps no copy of the flag.
        mImageManager.setCacheDataUriImages(value);
    }
    
    public ImageInfo preloadImage(String uri, String formData, String page, String hash,
                                  ImageInputStream stream) throws ImageException, IOException
    {
        // Wraps the given stream as the image source, so the manager reads from it instead of
        // resolving the URI.
        ImageSource source = new ImageSource(stream, null, true, null);
        // Built without provider and base, so m/text names are only normalized. The key must match
        // the one later loads compute from the same uri, formData, page and hash.
        String absoluteUri = getAbsoluteResolvedImageUri(null, null, uri, formData, page, hash);
        return mImageManager.preloadImage(absoluteUri, source);
    }
    
    /**
     * Keeps the info together with the session context that produced it, so resolveImage and
     * resolveBufferedImage can load the image through the same session.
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
     * @return internal image manager 
     */
    public org.apache.xmlgraphics.image.loader.ImageManager getImageManager()
    {
        return mImageManager;
    }
    
    /*
     * Image context which also supplies the fonts, the PDF engine and the barcode settings for the preview.
     */
    private static class PreviewImageContext implements ImageContext, BarcodeContext, FOPImageContext
    {
        /**
         * Free store for custom objects keyed by string. Nothing is put in by this class;
         * getCustomObject returns null for an unknown key.
         */
        private final HashMap<String,Object> mCustomObjects = new HashMap<String,Object>();
        /**
         * The only field fixed at construction; setImageContext leaves the destination name
         * unchanged.
         */
        private final String mDestination;
        private FontInfo mFontInfo;
        private FontInfo mBitmapFontInfo;
        private FontInfo mCompleteBitmapFontInfo;
        private PDFReaderEngine mPDFEngine;
        private AttachmentFontMapping mAttachementFontMapping;
        private float mSourceResolution;
        private float mTargetResolution;
        private List<AFPResourceMapper> mAfpResourceMappers;
        private Map<String,String> mAfpFontNameMap;
        private Map<Integer,String> mPCLMapTypefaceNumberToFontName;
        private boolean mUseComboboxDescription;
        
        /**
         * Copies the three FontInfo references out of the container once; later font changes
         * arrive only through the setters.
         */
        public PreviewImageContext(String destination, FontInfoContainer fontInfos, 
        						   PDFReaderEngine pDFEngine, AttachmentFontMapping attachFontMapping, 
                                   float sourceResolution, float targetResolution, 
                                   List<AFPResourceMapper> afpResourceMappers,
                                   Map<String,String> afpFontNameMap,
                                   Map<Integer,String> pclMapTypefaceNumberToFontName,
                                   boolean useComboboxDescription) 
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
        
        public boolean isBitmapFontInfoConfigured()
        {
            // True only when bitmap fonts are present and not empty; null and empty count the
            // same.
            if (mBitmapFontInfo != null && ! mBitmapFontInfo.isEmpty())
            {
                return true;
            }
            return false;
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

        @SuppressWarnings("unchecked")
        public <C> C getCustomObject(String key) 
        {
            // The cast is unchecked, so a value of the wrong type fails with ClassCastException at
            // the caller's assignment, not here.
            return (C) this.mCustomObjects.get(key);
        }

        public void putCustomObject(String key, Object value) 
        {
            this.mCustomObjects.put(key, value);
        }

        @Override
        public PDFReaderEngine getPdfReaderEngine()
        {
        	return mPDFEngine;
        }

        public BarcodeEngine getBarcodeEngine()
        {
            // The barcode engine is fixed, whatever the destination or context settings.
            return BarcodeEngine.BARCODE4J;
        }
        
        public BarcodeImageResolver getBarcodeResolver()
        {
            // A new resolver is created on each call, always for the same fixed engine.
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
        
        public void setSourceResolution(float sourceResolution)
        {
            // No range check; the value is used by the manager and its converters as given.
            mSourceResolution = sourceResolution;
        }

        @Override
        public float getTargetResolution()
        {
            return mTargetResolution;
        }

        public void setTargetResolution(float targetResolution)
        {
            // Overwritten by setResolution and by setImageContext when it gets a FOPImageContext.
            mTargetResolution = targetResolution;
        }

        @Override
        public Map<Integer,String> getPCLMapTypefaceNumberToFontName()
        {
            return mPCLMapTypefaceNumberToFontName;
        }

        public void setPCLMapTypefaceNumberToFontName(Map<Integer,String> pclMapTypefaceNumberToFontName)
        {
            // Replaces the map reference; the constructor's default is an empty map.
            mPCLMapTypefaceNumberToFontName = pclMapTypefaceNumberToFontName;
        }

        @Override
        public List<AFPResourceMapper> getAFPResourceMappers()
        {
            return mAfpResourceMappers;
        }

        public void setAFPResourceMappers(List<AFPResourceMapper> afpResourceMappers)
        {
            // Starts as an empty list and is replaced only through setImageContext.
            mAfpResourceMappers = afpResourceMappers;
        }

        @Override
        public Map<String,String> getAFPFontNameMap()
        {
            return mAfpFontNameMap;
        }

        public void setAFPFontNameMap(Map<String,String> afpFontNameMap)
        {
            // Starts as an empty map and is replaced only through setImageContext.
            mAfpFontNameMap = afpFontNameMap;
        }
        
        @Override
        public AttachmentFontMapping getAttachmentFontMapping()
        {
        	return mAttachementFontMapping;
        }

        public void setAttachementFontMapping(AttachmentFontMapping attachementFontMapping)
        {
            // Set at construction and replaced only when setImageContext gets a FOPImageContext.
            mAttachementFontMapping = attachementFontMapping;
        }

        @Override
        public boolean isUseComboboxDescription()
        {
            return mUseComboboxDescription;
        }
        
        public void setUseComboboxDescription(boolean useDescription)
        {
            // Copied by setImageContext from a FOPImageContext; otherwise it keeps the constructor
            // value.
            mUseComboboxDescription = useDescription;
        }
    }
}
