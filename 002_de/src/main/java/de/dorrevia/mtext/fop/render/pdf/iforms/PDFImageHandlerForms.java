/*
 * Places form field groups into PDF output, either as interactive form fields or as plain drawn
 * graphics. The handler only claims form images for PDF targets that keep interactive fields. It
 * then checks each group. Interactive groups have their components registered with one form
 * manager. That manager is created on first use and cached in the rendering context's global
 * renderer data, so later images in the same run share it. Other groups are converted to
 * Graphics2D images and drawn by FOP's standard PDF Graphics2D handler.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.extensions.iforms.ImageForm;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.pdf.PDFImageHandlerGraphics2D;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

public class PDFImageHandlerForms implements ImageHandler {
    /**
     * Key under which the shared form manager is stored in and read back from the global renderer
     * data.
     */
    public static final String PDF_FORM_MANAGER = "PDFFormManager";

    public int getPriority() {
        return 0;
    }

    public ImageFlavor[] getSupportedImageFlavors() {
        return new ImageFlavor[]{ImageForm.FORM_IMAGE_FLAVOR};
    }

    /**
     * True only for a PDF target whose form fields are not forced to plain graphics, and only when
     * the image is an ImageForm or null.
     */
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage) {
        boolean isCompatible = false;

        if (targetContext instanceof PDFRenderingContext) {
            boolean useInteractiveFormFields = !((PDFRenderingContext) targetContext).isFormFieldsAsPlainGraphics();
            isCompatible = (useInteractiveFormFields && (actualImage instanceof ImageForm || actualImage == null));
        }

        return isCompatible;
    }

    public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {
        PDFRenderingContext pdfContext = (PDFRenderingContext) context;
        FormFieldGroup group = ((ImageForm) image).getImageObj();

        if (group.isInteractiveInOutputFormat()) {
            // The manager is built lazily here on the first interactive group and reused for every
            // later one.
            PDFFormManager manager = (PDFFormManager) pdfContext.getGlobalRendererData(PDF_FORM_MANAGER);
            if (manager == null) {
                ImageContext imgContext = ((PDFRenderingContext) context).getUserAgent().getFactory().getImageContext();
                // Stays false unless the image context is a FOPImageContext that enables combobox
                // descriptions.
                boolean useComboboxDescription = false;
                if (imgContext instanceof FOPImageContext) {
                    useComboboxDescription = ((FOPImageContext) imgContext).isUseComboboxDescription();
                }
                manager = new PDFFormManager(useComboboxDescription);
                pdfContext.putGlobalRendererData(PDF_FORM_MANAGER, manager);
            }

            // The first component that fails stops the loop, and its id is added to the
            // IOException message.
            for (Iterator<FormComponent> it = group.getFormFieldComponents().iterator(); it.hasNext(); ) {
                FormComponent component = it.next();
                try {
                    manager.addInteractiveComponent(group, component, pdfContext);
                } catch (ProviderException e) {
                    throw new IOException("Error rendering form component " + component.getId() + ":" + e.getMessage(), e);
                }
            }

            // No fallback info is returned, because the components were handed to the manager
            // rather than drawn.
            return null;
        } else {
            FOUserAgent ua = context.getUserAgent();
            ImageManager imageManager = ua.getFactory().getImageManager();

            ImageGraphics2D imgG2D = null;
            Map hints = new HashMap();
            try {
                // Non-interactive groups are converted to the Graphics2D flavor with no conversion
                // hints, and any conversion failure surfaces as an IOException.
                imgG2D = (ImageGraphics2D) imageManager.convertImage(image, new ImageFlavor[]{ImageFlavor.GRAPHICS2D}, hints);
            } catch (ImageException e) {
                throw new IOException(e);
            }

            PDFImageHandlerGraphics2D g2dHandler = new PDFImageHandlerGraphics2D();
            // Drawing is left to FOP's Graphics2D handler, and its fallback info is returned as
            // this method's result.
            return g2dHandler.handleImage(context, imgG2D, pos);
        }
    }
}
