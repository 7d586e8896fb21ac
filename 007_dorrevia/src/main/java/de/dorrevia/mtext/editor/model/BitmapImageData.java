/*
 * Holds a reference to a bitmap image and resolves it lazily through the resolver that an attached
 * BitmapImageResolverProvider supplies. The name or URI given at construction is turned into a
 * resolved name, an image URI and a resolver-reported absolute URI only when asked for.
 * getResolvedName, getImageUri and getImageResourceProperties fill mResolvedName, mImageUri and
 * mResolvedImageUri and keep the results for later calls. Image and metadata loads set the shared
 * resolver's base URL to this image's folder for the duration of the call and restore it in a
 * finally block. Until setResolverProvider is called, most lookups yield null, INVALID_METADATA or
 * the plain name.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import org.apache.xmlgraphics.image.loader.ImageException;

public class BitmapImageData extends RasterImageData
{
    /**
     * Name as given by the caller, or the ASCII URI when built from a URI; getName returns it,
     * errors quote it, and it is the fallback whenever resolution fails.
     */
    private String          mRelativeName;
    /**
     * Cached result of getResolvedName; it stays null until a resolution succeeds, so later calls
     * try again.
     */
    private String          mResolvedName;
    private BitmapImageResolverProvider       mResolverProvider;

    /**
     * URI passed to the resolver; the URI constructor and createFromURIString set it directly,
     * otherwise getImageUri derives it once from the resolved name.
     */
    private String          mImageUri;
    /**
     * Absolute URI reported by the resolver; getImageResourceProperties sets it, also from a
     * failing ImageException, and it stays null while resolution has not succeeded.
     */
    private String          mResolvedImageUri;

    // Flag to indicate if all images of the document should be embedded in the final result document
    private boolean         mNeedEmbedImages;

    /**
     * Callback that createFromURIString uses for "barcode:" URLs, so those become barcode images
     * instead of bitmaps.
     */
    public interface InlineBarcodeResolver
    {
        BarcodeImageData getInlineBarcode(String barcodeData) throws MTextFormatException;
    }

    /*
     * Creates a new BitmapImageData with the given name
     */
    public BitmapImageData(String relativeName)
    {
        this(relativeName, null);
    }

    /**
     * A non-null resolvedName is returned as is by getResolvedName, which then does no lookup.
     */
    public BitmapImageData(String relativeName, String resolvedName)
    {
        mRelativeName = relativeName;
        mResolvedName = resolvedName;
    }

    /**
     * Name and image URI are both the ASCII form, so getImageUri never has to derive the URI from
     * a resolved name.
     */
    public BitmapImageData(URI uri)
    {
        mImageUri = uri.toASCIIString();
        mRelativeName = mImageUri;
    }

    /**
     * Returns a barcode for "barcode:" URLs when a barcode resolver is given; otherwise a bitmap
     * whose image URI is the normalized URL and whose name is the unescaped form.
     */
    public static ImageData createFromURIString(String imageUrl, InlineBarcodeResolver inlineBarcodes) throws MTextFormatException
    {
        if(inlineBarcodes != null && imageUrl.startsWith("barcode:"))
            return inlineBarcodes.getInlineBarcode(imageUrl);

        // May be a document name URI, normalize it
        DocumentName documentName = DocumentNameUriUtil.fromUri(imageUrl.replace("/", "\\"));

        String resourceName = imageUrl;
        if (documentName != null)
        {
            String queryParts = "";
            // The query, including its '?', is cut off and appended again to both forms, because
            // they are rebuilt from the document name alone; "a.png?page=2" keeps "?page=2".
            if(imageUrl.contains("?"))
                queryParts = imageUrl.substring(imageUrl.indexOf("?"));
            imageUrl = DocumentNameUriUtil.toNormalizedURI(documentName) + queryParts;
            resourceName = DocumentNameUriUtil.toUnescapedURI(documentName) + queryParts;
        }
        BitmapImageData result = new BitmapImageData(resourceName);
        result.mImageUri = imageUrl;
        return result;
    }


    public String getName()
    {
        return mRelativeName;
    }

    /**
     * With an image URI, the resolver's absolute URI is used, shortened to the document's full
     * name when it parses as one; without one, the relative name is resolved against the
     * provider's base through resolveName.
     */
    public String getResolvedName()
    {
        if (mResolvedName == null)
        {
            if (mImageUri != null)
            {
                try
                {
                    // The ImageException is dropped because getImageResourceProperties stores the
                    // URI carried by the exception before rethrowing, so a name can still be
                    // derived from it.
                    getImageResourceProperties();
                }
                catch (ImageException e)
                {
                }
                if (mResolvedImageUri != null)
                {
                    DocumentName docName = DocumentNameUriUtil.fromUri(mResolvedImageUri);
                    if (docName != null)
                        mResolvedName = docName.getFullName();
                    else
                        mResolvedName = mResolvedImageUri;
                }
            }
            else if (mRelativeName != null)
            {
                try
                {
                    DocumentName docName = DocumentName.fromPath(mRelativeName);
                    BitmapImageResolver resolver = getResolver();
                    String uri = resolver == null ? null : resolver.resolveName(getBase(), docName);
                    // With no resolver or no match, the plain name is returned without caching it,
                    // so a later call with a provider set resolves again.
                    if (uri == null)
                        return getName();

                    docName = DocumentNameUriUtil.fromUri(uri);
                    if (docName != null)
                        mResolvedName = docName.getFullName();
                }
                catch (InvalidFolderNameException e)
                {
                    return getName();
                }
                catch (ProviderException e)
                {
                    // ignore, return the relative name
                    return getName();
                }

            }
        }
        return mResolvedName;
    }

    @Override
    protected RenderedImage getImageInternal()
    {
        return getImageInternal(null, null);
    }

    /**
     * Makes the image URI absolute against the base, asks the resolver for its properties and
     * stores the resolved URI; it does nothing without a resolver, and a ProviderException leaves
     * the stored URI unchanged.
     */
    private void getImageResourceProperties() throws ImageException
    {
        BitmapImageResolver resolver = getResolver();
        if (resolver != null)
        {
            ResolvedImageProperties imageData = null;
            try
            {
                String imageUri = resolver.getAbsoluteResolvedImageUri(getBase(), getImageUri());
                imageData = resolver.getResolvedImageProperties(imageUri);
                mResolvedImageUri = imageData.getResolvedImageUri();
            }
            catch (ProviderException e)
            {
                // ignore
            }
            catch (ImageException e)
            {
                // Stored before rethrowing so callers that catch the exception still learn where
                // the image resolved to.
                mResolvedImageUri = e.getImageResolvedUri();
                throw e;
            }
        }
    }

    /**
     * Checks only while no resolved URI is stored: a missing resolution becomes RESOURCE_NOT_FOUND
     * and an ImageException becomes UNKNOWN_FILE_FORMAT, both with a localized message; once
     * resolved, later calls return at once.
     */
    public void checkExists()
    {
        if (mResolvedImageUri == null)
        {
            try
            {
                getImageResourceProperties();
                if(mResolvedImageUri == null)
                    throw new MTextFormatException(MTextFormattingErrorType.RESOURCE_NOT_FOUND, "Resource " + mRelativeName + " could not be found.",
                            MessageFormat.format(Localizator.getMessage("RESOURCE_NOT_FOUND"), mRelativeName));
            }
            catch (ImageException e)
            {
                throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN_FILE_FORMAT, "The image " + mRelativeName + " has unknown format or corrupted data.",
                        MessageFormat.format(Localizator.getMessage("UNKNOWN_FILE_FORMAT"), mRelativeName));
            }
        }
    }

    @Override
    protected RenderedImage getImageInternal(int pixelSizeX, int pixelSizeY)
    {
        // Boxes the sizes so the private overload can tell a sized request from an unsized one by
        // checking for null.
        return getImageInternal(Integer.valueOf(pixelSizeX), Integer.valueOf(pixelSizeY));
    }

    private FolderName getBase()
    {
        BitmapImageResolverProvider provider = getResolverProvider();
        if (provider == null)
            return null;

        return provider.getBase();
    }

    /**
     * A sized resolve happens only when both sizes are non-null; otherwise the image is resolved
     * at its own size, and the result is null when no resolver exists or nothing resolves.
     */
    private RenderedImage getImageInternal(Integer pixelSizeX, Integer pixelSizeY)
    {
        BitmapImageResolver resolver = getResolver();
        RenderedImage result = null;
        if (resolver != null)
        {
            // we have to set the basepath of the resolver to our current folderName, the resolver has to convert to an absolute base (mtx://...)
            String originalBase = resolver.getBaseURL();
            try
            {
                resolver.setBaseURL(composeBaseUrl());
                ResolvedImageData resolvedImageData = null;
                if (pixelSizeX != null && pixelSizeY != null)
                    resolvedImageData = resolver.resolveImage(resolver.getAbsoluteResolvedImageUri(getBase(), getImageUri()), pixelSizeX, pixelSizeY);
                else
                    resolvedImageData = resolver.resolveImage(resolver.getAbsoluteResolvedImageUri(getBase(), getImageUri()));
                if (resolvedImageData != null)
                    result = resolvedImageData.getRenderedImage();
            }
            finally
            {
                resolver.setBaseURL(originalBase);
            }
        }
        return result;
    }

    /**
     * Builds "mtx:" plus the base folder's MText form with backslashes turned into slashes;
     * callers reach it only after getResolver found a resolver, so a provider is present.
     */
    private String composeBaseUrl()
    {
        return "mtx:" + getBase().toMTextString(true).replace("\\", "/");
    }

    /**
     * Returns RasterImageData.INVALID_METADATA when there is no resolver; otherwise it reads the
     * metadata with the same base-URL swap and restore as image loading.
     */
    @Override
    protected BitmapImageMetadata getMetadataInternal() throws IOException, ProviderException
    {
        BitmapImageResolver resolver = getResolver();
        BitmapImageMetadata result = RasterImageData.INVALID_METADATA;
        if (resolver != null)
        {
            // we have to set the basepath of the resolver to our current folderName, the resolver has to convert to an absolute path
            String originalBase = resolver.getBaseURL();
            try
            {
                resolver.setBaseURL(composeBaseUrl());
                result = resolver.getImageMetadata(resolver.getAbsoluteResolvedImageUri(getBase(), getImageUri()));
            }
            finally
            {
                resolver.setBaseURL(originalBase);
            }
        }
        return result;
    }

    /**
     * The resolver is fetched from the provider on each call and not kept, so replacing the
     * provider takes effect at once.
     */
    private BitmapImageResolver getResolver()
    {
        if (getResolverProvider() == null)
            return null;

        BitmapImageResolver resolver = getResolverProvider().getBitmapResolver();
        return resolver;
    }

    @Override
    public String toString()
    {
        return "<bmp uri=" + getImageUri() + " />";
    }

    /**
     * Expects a resolver provider to be set, since the resolver is used without a null check.
     */
    public InputStream getImageData()
    {
        BitmapImageResolver resolver = getResolver();
        return resolver.getImageData( resolver.getAbsoluteResolvedImageUri(getBase(), getImageUri()) );
    }

    public BitmapImageResolverProvider getResolverProvider()
    {
        return mResolverProvider;
    }

    public void setResolverProvider(BitmapImageResolverProvider document)
    {
        // When assigning a new resolver, discard the image metadata that has been
        // calculated by using a different resolver
        setResolverProvider(document, true);
    }

    /**
     * Passing resetMetadata=true clears the image metadata; the cached names and URIs are not
     * cleared.
     */
    public void setResolverProvider(BitmapImageResolverProvider document, boolean resetMetadata)
    {
        mResolverProvider = document;
        if(resetMetadata)
            setImageMetadata(null);
    }

    /**
     * Derived once from the resolved name through URIEscaper.toUri; a name that is not a valid URI
     * is kept verbatim, and either result stays cached.
     */
    public String getImageUri()
    {
        if (mImageUri == null)
        {
            String resolvedName = getResolvedName();
            try
            {
                URI uri = URIEscaper.toUri( resolvedName );
                mImageUri = uri.toASCIIString();
            }
            catch(URISyntaxException e)
            {
                mImageUri = resolvedName;
            }
        }
        return mImageUri;
    }

    /**
     * Refreshes the resolved URI on each call; without one it returns the escaped image URI.
     * Document names in embedded folders, or every document name when embedding is on, are
     * rewritten as "mfdattachment:" URIs: with id "X", "...?a=1#p" becomes "mfdattachment:<full
     * name>?a=1&attachmentExtensionID=X#p".
     */
    public String getImageUriIncludingData(String attachmentsExtensionId)
    {
        try
        {
            getImageResourceProperties();
        }
        catch (ImageException e)
        {
        }
        if (mResolvedImageUri == null)
            return URIEscaper.toValidURIString(getImageUri());

        String result = mResolvedImageUri;
        // Images from embedded folders (or all images, if embedding is requested) are referenced
        // through the custom mfdattachment scheme of the attachment extension
        int fragmentIdx = mResolvedImageUri.indexOf("#");
        String fragment = "";
        if (fragmentIdx != -1)
            fragment = mResolvedImageUri.substring(fragmentIdx);
        else
            fragmentIdx = mResolvedImageUri.length();
        int queryIdx = mResolvedImageUri.indexOf("?");
        String query = "";
        // A '?' counts as a query only before the fragment; one inside the fragment stays part of
        // it.
        if (queryIdx != -1 && queryIdx < fragmentIdx)
            query = mResolvedImageUri.substring(queryIdx + 1, fragmentIdx);
        DocumentName resourceName = DocumentNameUriUtil.fromUri(result);
        if (resourceName != null && (resourceName.getFolderName().isEmbeddedFolder() || mNeedEmbedImages))
        {
            if (query.length() > 0)
                query += "&";
            query += "attachmentExtensionID=" + attachmentsExtensionId;
            result = URIEscaper.toValidURIString("mfdattachment:" + resourceName.getFullName()) + "?" + query + fragment;
        }
        return result;
    }

    /**
     * Read only by getImageUriIncludingData, where it turns on attachment URIs for images outside
     * embedded folders.
     */
    public void setNeedEmbedImages(boolean needEmbedImages)
    {
        mNeedEmbedImages = needEmbedImages;
    }
}
