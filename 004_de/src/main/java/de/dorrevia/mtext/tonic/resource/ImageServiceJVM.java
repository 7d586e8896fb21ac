/*
 * Turns an image resource key into image metadata (original URI, size and pixelated-scaling flag)
 * by asking the image cache for an ImageInfo, then reports the result through fireResourceLoaded.
 * Inline keys tagged with the barcode type are built into a barcode object and wrapped in an
 * ObjectSource. Other typed inline keys have their data string encoded as UTF-8 bytes and read
 * through an ImageIO stream. Any other key with a URL is looked up through the resource provider
 * against a checked base folder. An ImageManagerHolder created in the constructor is kept until
 * dispose releases it.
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

public class ImageServiceJVM extends AbstractResourceLoadingServiceJVM<AbstractImage.ImageResourceKey, ImageMetadata, ResourceLoadingService.ImageResourceListener>
                             implements ResourceLoadingService.ImageService
{
    /**
     * Set once in the constructor and nulled by dispose; in this class it is touched again only by
     * dispose.
     */
    private ImageManagerHolder mImageManagerHolder;

    public ImageServiceJVM(IResourceProvider resourceProvider, ImagePreviewCache imageCache)
    {
        super(resourceProvider, imageCache);
        mImageManagerHolder = new ImageManagerHolder(resourceProvider, imageCache.getImageManager());
    }

    /**
     * Returns null, yet still fires resourceLoaded with null, when an inline key has no type or a
     * non-inline key has no URL, because imageInfo then stays null. Every failure from the cache
     * or the barcode parser is rethrown as ResourceLoaderException.
     */
    public ImageMetadata load(AbstractImage.ImageResourceKey key) throws ResourceLoaderException
    {
        ImageMetadata imageMetadata = null;
        ImageInfo imageInfo = null;
        if(key instanceof AbstractImage.InlineImageDataResourceKey)
        {
            AbstractImage.InlineImageDataResourceKey resKey = (AbstractImage.InlineImageDataResourceKey) key;
            String type = resKey.getType();
            if(type != null)
            {
                if (type.equals("de.dorrevia.mtext.tonic.barcode"))
                {
                    try
                    {
                        BarcodeImageObj barcodeObj = BarcodeImageObjFactory.getBarcodeFromXml(resKey.getData(), resKey.getParams());
                        imageInfo = mImageCache.getImageInfo(new ObjectSource(barcodeObj));
                    } catch (ImageCacheException | BarcodeException e)
                    {
                        // Searches the cause chain for the first BarcodeException and uses its
                        // localized message, so the error names the barcode problem rather than a
                        // wrapper's text. The search starts at e's cause, so when e itself is the
                        // BarcodeException and has no such cause, its own message is kept.
                        String message = e.getMessage();
                        Throwable cause = e.getCause();
                        while (cause != null)
                        {
                            if (cause instanceof BarcodeException)
                            {
                                message = cause.getLocalizedMessage();
                                break;
                            }
                            cause = cause.getCause();
                        }
                        throw new ResourceLoaderException("Error loading barcode. "+message, e);
                    }
                } else
                {
                    try
                    {
                        // The inline data is a String here, so it is encoded back to bytes as
                        // UTF-8 before ImageIO reads it; the ImageSource gets no system id.
                        ImageInputStream iin = ImageIO.createImageInputStream(new ByteArrayInputStream(resKey.getData().getBytes(StandardCharsets.UTF_8)));
                        imageInfo = mImageCache.getImageInfo(new ImageSource(iin, (String) null, true, null));
                    } catch (IOException | ImageCacheException e)
                    {
                        throw new ResourceLoaderException("Error loading "+type+". "+e.getMessage(), e);
                    }
                }
            }
        } else
        {
            if (key.getURL() != null)
            {
                // checkBase may return null, in which case the URL goes to the cache with a null
                // base string.
                FolderName base = BaseContext.checkBase(key.getBase());

                try
                {
                    if (base != null)
                    {
                        // If the URL resolves to an absolute document name, the base loses all
                        // fragments. If the name is relative or null, a base that has fragments is
                        // reduced through getProjectFragmentName instead.
                        DocumentName name = DocumentNameUriUtil.fromUri(key.getURL(), base.toMTextString(false));
                        if(name != null && name.isAbsolute())
                        {
                            base = base.hasFragments() ? base.getWithoutFragments() : base;
                        } else
                        {
                            base = base.hasFragments() ? base.getProjectFragmentName() : base;
                        }
                    }

                    imageInfo = mImageCache.getImageInfo(mResourceProvider,
                            base != null ? base.toMTextString(false) : null, key.getURL(),
                            null, null, null);
                } catch (ImageCacheException e)
                {
                    throw new ResourceLoaderException(e.getMessage(), e);
                }
            }
        }
        if(imageInfo != null)
        {
            // Only these three ImageInfo values carry over into the metadata.
            imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(), imageInfo.getSize(), imageInfo.isScalePixelated());
        }
        fireResourceLoaded(key, imageMetadata);
        return imageMetadata;
    }

    /**
     * Hands off to dispose at finalization; that is harmless after an explicit dispose because the
     * holder is already null.
     */
    protected void finalize() throws Throwable
    {
        dispose();
    }

    /**
     * Repeat calls do nothing: the holder is released once and then nulled.
     */
    public void dispose()
    {
        if(mImageManagerHolder != null)
        {
            mImageManagerHolder.dispose();
            mImageManagerHolder = null;
        }
    }
}
