/*
 * Turns an image resource key into ImageMetadata, using image info from the shared image cache.
 * Inline barcode keys are first built into a barcode object. Other inline keys are read as an
 * image stream over the UTF-8 bytes of their data string. URL keys are resolved against a checked
 * base folder, whose fragments are dropped or kept depending on the URL. Whatever results,
 * including null, goes to fireResourceLoaded before it is returned. dispose releases the image
 * manager holder, and finalize also calls it.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.format.ImageManagerHolder;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.format.intermediate.BarcodeImageObjFactory;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSource;

public class ImageServiceJVM
extends AbstractResourceLoadingServiceJVM<AbstractImage.ImageResourceKey, ImageMetadata, ResourceLoadingService.ImageResourceListener>
implements ResourceLoadingService.ImageService
{
    private ImageManagerHolder mImageManagerHolder;

    public ImageServiceJVM(IResourceProvider resourceProvider, ImagePreviewCache imageCache)
    {
        super(resourceProvider, imageCache);
        // The holder pairs the resource provider with the cache's image manager, and dispose
        // releases it.
        mImageManagerHolder = new ImageManagerHolder(resourceProvider, imageCache.getImageManager());
    }

    @Override
    public ImageMetadata load(AbstractImage.ImageResourceKey key) throws ResourceLoaderException
    {
        ImageMetadata imageMetadata = null;
        ImageInfo imageInfo = null;
        // An inline key with a null type skips both branches, so it yields null metadata that is
        // still fired and returned.
        if (key instanceof AbstractImage.InlineImageDataResourceKey resKey)
        {
            String type = resKey.getType();
            if (type != null)
            {
                if (type.equals("de.dorrevia.mtext.tonic.barcode"))
                {
                    try
                    {
                        BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(resKey.getData(), resKey.getParams());

                        // load the image dimensions using ImageCache (cache involved)
                        imageInfo = mImageCache.getImageInfo(new ObjectSource(barcodeObj));
                    } catch (ImageCacheException | BarcodeException e)
                    {
                        String message = e.getMessage();
                        // The loop walks the cause chain and takes the localized message of the
                        // first BarcodeException found. If there is none, the top-level message
                        // stays.
                        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                        {
                            if (cause instanceof BarcodeException)
                            {
                                message = cause.getLocalizedMessage();
                                break;
                            }
                        }
                        throw new ResourceLoaderException("Error loading barcode. " + message, e);
                    }

                }
                else
                {
                    try
                    {
                        // The data string is encoded as UTF-8 bytes and wrapped in an image input
                        // stream for the cache to probe.
                        ImageInputStream iin = ImageIO.createImageInputStream(new ByteArrayInputStream(resKey.getData().getBytes(StandardCharsets.UTF_8)));
                        imageInfo = mImageCache.getImageInfo(new ImageSource(iin, null, true, null));
                    } catch (IOException | ImageCacheException e)
                    {
                        throw new ResourceLoaderException("Error loading " + type + ". " + e.getMessage(), e);
                    }
                }
            }
        }
        else
        {
            // A key without a URL also ends with null metadata.
            if (key.getURL() != null)
            {
                FolderName base = BaseContext.checkBase(key.getBase());

                try
                {
                    if (base != null)
                    {
                        // With an absolute document name, all fragments are stripped from the
                        // base. With a relative or unparsed one, the base narrows to its project
                        // fragment name so embedded fragment images still resolve.
                        DocumentName documentName = DocumentNameUriUtil.fromUri(key.getURL(), base.toMTextString(false));
                        // ignore fragments but keep the base folder of the fragment for embedded fragment image resources
                        if (documentName != null && documentName.isAbsolute())
                        {
                            if (base.hasFragments())
                                base = base.getWithoutFragments();
                        }
                        else if (base.hasFragments())
                        {
                            // keep fragment
                            base = base.getProjectFragmentName();
                        }
                    }

                    // A null base is passed on as a null base string, so the URL is resolved
                    // without a base folder.
                    imageInfo = mImageCache.getImageInfo(mResourceProvider, base == null ? null : base.toMTextString(false), key.getURL(), null, null, null);
                } catch (ImageCacheException e)
                {
                    throw new ResourceLoaderException(e.getMessage(), e);
                }
            }
        }

        // Metadata is built only when the cache returned info; otherwise the null result is still
        // passed to listeners.
        if (imageInfo != null)
            imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(), imageInfo.getSize(), imageInfo.isScalePixelated());

        fireResourceLoaded(key, imageMetadata);
        return imageMetadata;
    }

    @Override
    protected void finalize() throws Throwable
    {
        dispose();
    }

    /**
     * Clearing the field after disposing makes repeated calls, such as an explicit one followed by
     * finalize, do nothing.
     */
    public void dispose()
    {
        // release all resources
        if (mImageManagerHolder != null)
        {
            mImageManagerHolder.dispose();
            mImageManagerHolder = null;
        }
    }
}
