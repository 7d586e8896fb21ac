package de.dorrevia.mtext.fop.render.html;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImage;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.writer.ImageWriter;
import org.apache.xmlgraphics.image.writer.ImageWriterRegistry;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 * Image handling for object of type org.apache.xmlgraphics.image.loader.impl.ImageRendered.
 * 
 * This class is able to rotate the images supported by HTMLRenderer when baking. This involves
 * writing the image as PNG data.
 */
public class HTMLImageHandlerRenderedImage extends HTMLImageHandler
{
    // PNG
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String FILE_EXTENSION_PNG = "png";
    
    // Image flavors we need
    private static final ImageFlavor[] FLAVORS =
        new ImageFlavor[] {ImageFlavor.RENDERED_IMAGE};
    
    public boolean isCompatible(RenderingContext targetContext, ImageInfo origInfo,
                                Rectangle pos, Image preloadedImage)
    {
        // The preloaded image may be absent or must be an ImageRendered, because bake casts to
        // that type. Only HTML contexts with a right-angle rotation qualify, which keeps
        // rotateImage from reaching its default branch.
        return (preloadedImage == null || preloadedImage instanceof ImageRendered) 
            && 
            (
                targetContext instanceof HTMLRenderingContext && 
                isRotationSupported(getRotationAngle(targetContext))
            );
    }
    
    public int getPriority()
    {
        return 300;
    }

    public ImageFlavor[] getSupportedImageFlavors()
    {
        return FLAVORS;
    }

    public String getIsolatedBakeEnvironmentKey(ImageInfo info)
    {
        // The isolated bake environment is chosen per original URI of the image.
        return info.getOriginalURI();
    }

    /**
     * This handler is only used for baking, so handleImage always throws instead of drawing.
     */
    @Override
    public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context,
                                         Image image,
                                         Rectangle pos) throws IOException
    {
        // never called for baker
        throw new IllegalStateException("Call to handleImage() in ImageBaker() is not allowed.");
    }

    public BakedImage bake(Image image,
	                       RenderingContext context,
	                       Rectangle pos,
	                       BakeKey key,
	                       BakeEnvironment bakeEnvironment) throws IOException
    {	
        // nothing to bake if no rotation is requested
        if (key.getRotation() == null)
        {
            // A missing rotation in the key means nothing is baked, and the caller gets null. The
            // angle itself is read from the context, not from the key.
            return null;
        }

        // get a resource provider for the given image
        int angle = getRotationAngle(context);
        HTMLResourceProviderRawData rawDataProvider = makeResourceProvider(image, angle);

        // return an adapter for the given resource        
        String info = image.getInfo().getOriginalURI();
        return new HTMLResourceProviderToBakedImageAdapter(rawDataProvider, info);
    }
    
    private static HTMLResourceProviderRawData makeResourceProvider(Image image,
                                                                    int rotationAngle) throws IOException
    {
        // raw data provider

        // calc a unique key for this rendered image and rotation (none without original URI)
        String originalURI = image.getInfo().getOriginalURI();
        // Without an original URI the key stays null, and HTMLPackingGenerator then writes the
        // resource again on every use. Example key: "Rendered:a.png;rotation=90".
        String uid =
            (originalURI == null || originalURI.length() == 0) 
            ? null
            : ("Rendered:" + originalURI + ";rotation=" + rotationAngle);
        
        // The whole PNG is built in memory before the provider is created.
        byte[] rawData = makeData((ImageRendered)image, rotationAngle);

        HTMLResourceProviderRawData rawDataProvider = new HTMLResourceProviderRawData(
            uid,
            MIME_TYPE_PNG,
            FILE_EXTENSION_PNG,
            rawData);
        
        return rawDataProvider;
    }

    /**
     * Converts image to PNG.
     * 
     * @param image image
     * @param rotationAngle rotation as angle
     * @return PNG image data
     */
    private static byte[] makeData(ImageRendered image, int rotationAngle) throws IOException
    {
        // convert the given image to sRGB
        RenderedImage convertedImage =
            BitmapImageUtil.convertTosRGB(image.getRenderedImage(), null);
        
        // rotate the image by 'angle'
        convertedImage = rotateImage(convertedImage, rotationAngle);
            
        // encode the image to PNG
        ImageWriter pngWriter = ImageWriterRegistry.getInstance().getWriterFor(MIME_TYPE_PNG);
        // The encoded PNG is collected completely in this buffer before it is returned.
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        pngWriter.writeImage(convertedImage, dataStream);

        return dataStream.toByteArray();               
    }
    
    /**
     * Rotates a given image by a known rotation angle -> does not support arbitrary rotation.
     * 
     * @param image image 
     * @param rotationAngle rotation angle
     * @return rotated image 
     */
    private static RenderedImage rotateImage(RenderedImage image, int rotationAngle)
    {
        // Only the four right angles are handled. Here 90 turns clockwise and 270 turns
        // counter-clockwise.
        switch (rotationAngle) 
        {
            case 0:
                return image;
            case 90:
                return BitmapImageUtil.rotateCW(image);
            case 180:
                return BitmapImageUtil.rotate180(image);
            case 270:
                return BitmapImageUtil.rotateCCW(image);
            default:
                throw new IllegalStateException("Corrupted code: Unexpected rotation.");
        }        
    }

    /**
     * Checks if the renderer can support the given rotation angle.
     * @param angle rotation angle
     * @return true: OK, false: not supported. 
     */
    private static boolean isRotationSupported(int angle)
    {
        // the renderer can rotate images by 0, 90, 180, 270
        return (angle == 0) || (angle == 90) || (angle == 180) || (angle == 270);
    }
}
