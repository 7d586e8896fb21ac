/*
 * Creates and caches the AFPBox paint contexts used to draw AFP images. A shared resource context
 * is stored once per ImageContext under a custom-object key. A paint context is stored once per
 * image's print-file map, after the image's resource group has been run through it.
 * needPaintContextForImage calls newPaintContext, which calls needSharedResourceContext, and all
 * of them take their DPI from the ImageContext's source resolution.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.format.extensions.afp.afpbox.resources.MTextAFPImageSharedResourceContext;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;

import java.io.IOException;
import java.util.List;

import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.ImageContext;

public class AFPImageContextUtils
    {
    /**
     * The shared resource context is cached in the ImageContext under this key, and the paint
     * context is cached in the image's print-file map under the next one.
     */
    private static final String KEY_AFPIMAGE_SHARED_RESOURCE_CONTEXT = "AFPIMAGE_SHARED_RESOURCE_CONTEXT";
    private static final String KEY_AFPIMAGE_PAINT_CONTEXT = "AFPIMAGE_PAINT_CONTEXT";
    /**
     * Public so painting code can read the ImageContext back out of a paint context's
     * mCustomVariables.
     */
    public static final String PAINT_CONTEXT_KEY_IMAGE_CONTEXT = "AFPIMAGE_IMAGE_CONTEXT";

    private
    AFPImageContextUtils()
        {}

    public static
    AFPPaintContext needPaintContextForImage(ImageContext pImageContext, ImageAFP pImage)
            throws IOException
        {
        // Returns the cached context when present, so images built with the same print-file map
        // share one paint context and the resources loaded into it.
        AFPPaintContext paintContext = pImage.getPrintFileAuxiliaryObject(KEY_AFPIMAGE_PAINT_CONTEXT);
        if (paintContext == null)
            {
            paintContext = newPaintContext(pImageContext);
            AFPObjectNode resourceGroup = pImage.getResourceGroup();
            if (resourceGroup != null)
                {
                // Feeds each structured field of the resource group through a handler bound to the
                // new context; this runs only on the first call, before the context is cached.
                AFPBoxDOMLayer.newProcessor(resourceGroup).processAll(new PaintResourceGroupSFHandler(paintContext,null));
                }
            // Stored only after the resource group has been processed, so an exception during
            // processing leaves nothing cached and the next call starts over.
            pImage.putPrintFileAuxiliaryObject(KEY_AFPIMAGE_PAINT_CONTEXT, paintContext);
            }
        return paintContext;
        }

    public static
    AFPPaintContext newPaintContext(ImageContext pImageContext)
            throws IOException
        {
        AFPPaintResourceContext sharedResourceContext =
                needSharedResourceContext(pImageContext);
        AFPPaintContext context = new AFPPaintContext(sharedResourceContext, AFPImageConstants.COLOR_MANAGER,
                needDPI(pImageContext), AFPImageConstants.PAINT_CONTEXT_FLAGS);
        // Stores the ImageContext so code holding only the paint context can reach it again.
        context.mCustomVariables.put(PAINT_CONTEXT_KEY_IMAGE_CONTEXT,pImageContext);
        return context;
        }

    public static
    AFPPaintResourceContext needSharedResourceContext(ImageContext pImageContext)
        {
        AFPPaintResourceContext resourceContext = (AFPPaintResourceContext) pImageContext.getCustomObject(
                KEY_AFPIMAGE_SHARED_RESOURCE_CONTEXT);
        // When makeResourceContext yields null, null is stored, so later lookups also find nothing
        // and build again.
        if (resourceContext == null)
            {
            resourceContext = makeResourceContext(pImageContext);
            pImageContext.putCustomObject(KEY_AFPIMAGE_SHARED_RESOURCE_CONTEXT, resourceContext);
            }
        return resourceContext;
        }

    private static
    AFPPaintResourceContext makeResourceContext(ImageContext pImageContext)
        {
        // Only a FOPImageContext supplies resource mappers; any other ImageContext gets a null
        // resource context.
        if (pImageContext instanceof FOPImageContext)
            {
            FOPImageContext fopImageContext = (FOPImageContext) pImageContext;
            List<AFPResourceMapper> resourceMappers = fopImageContext.getAFPResourceMappers();
            return new MTextAFPImageSharedResourceContext(resourceMappers, AFPImageConstants.COLOR_MANAGER,
                    needDPI(pImageContext),
                    AFPImageConstants.PAINT_CONTEXT_FLAGS);
            }
        return null;
        }

    private static
    double needDPI(ImageContext pImageContext)
        {
        // The source resolution serves as the DPI of both the shared resource context and each
        // paint context.
        return pImageContext.getSourceResolution();
        }
    }
