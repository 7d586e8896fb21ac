/*
 * Renders a view-model area and copies the finished pixels onto a caller-supplied SWT GC at the
 * clip rectangle's origin. Its visitor factory does one of two things, depending on the flag given
 * at construction. It either creates editable input fields through the field manager or paints
 * inline fields as static graphics.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.format.intermediate.InlineFieldFactory;
import de.dorrevia.mtext.tonic.resource.ImagePreviewCache;
import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.view.ViewVisitor;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;

import org.apache.fop.fonts.FontInfo;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Zeichnet einen bestimmten Bereich auf einen beliebigen GC.
 */
public class ViewModelPainterGC extends AbstractViewModelPainter {

    /**
     * Display used only to create the temporary SWT image in finishImage.
     */
    private final Display mDisplay;
    private final GC mGraphics;
    /**
     * Pixel rectangle whose x/y is the destination origin in finishImage.
     */
    private final Rectangle mClipRectPx;

    public ViewModelPainterGC(Display display, GC graphics, Rectangle clipRectPx, int contentWidthMpt,
            Color backgroundColor, IResourceProvider resourceProvider, ImagePreviewCache imageCache,
            PartInstanceProvider instanceProvider,
            InlineFieldManager fieldManager, FontInfo fontInfo, boolean editableInlineFields)
    {
        // The visitor factory comes from a static method because it is built inside the super(...)
        // argument list, before any field of this instance is set.
        super(clipRectPx, contentWidthMpt, backgroundColor, resourceProvider, imageCache, instanceProvider,
                createInlineFieldVisitorFactory(fieldManager, fontInfo, editableInlineFields));
        mDisplay = display;
        mGraphics = graphics;
        mClipRectPx = clipRectPx;
    }

    private static ViewVisitorFactory createInlineFieldVisitorFactory(final InlineFieldManager fieldManager,
            final FontInfo fontInfo, final boolean editableInlineFields)
    {
        return new ViewVisitorFactory() {
            /**
             * Als Feld, damit für alle erzeugten Visitoren immer dasselbe Objekt verwendet wird.
             */
            private final HashMap<String, InlineFieldFactory.RadioGroupOptions> mRadioGroups = new HashMap<String, InlineFieldFactory.RadioGroupOptions>();

            public ViewVisitor createViewVisitor(java.awt.geom.AffineTransform transform,
                    AffineTransform absTransform, java.awt.Rectangle clipRect, int contentWidthMpt,
                    GraphicProvider gcProvider, java.util.List<SingleSelection> selection)
            {
                // Eingabefelder werden mit der absoluten Transformation erzeugt
                if (editableInlineFields) {
                    // Editable fields are built with the absolute transform and without the
                    // selection. Painted fields use the relative transform plus the selection list
                    // and the shared radio-group map.
                    return new ProduceEditFieldsInlineVisitor(absTransform, clipRect, contentWidthMpt,
                            gcProvider, fieldManager);
                } else {
                    return new PaintInlineVisitor(transform, clipRect, contentWidthMpt, selection,
                            gcProvider, fontInfo, mRadioGroups);
                }
            }
        };
    }

    protected void finishImage(ImageData imageData) {
        // The ImageData is wrapped in an SWT Image, which holds native resources. The finally
        // block disposes it even if drawImage throws.
        final Image img = new Image(mDisplay, imageData);
        try {
            mGraphics.drawImage(img, mClipRectPx.x, mClipRectPx.y);
        } finally {
            img.dispose();
        }
    }
}
