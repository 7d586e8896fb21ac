/*
 * Extends FOP's AFP Graphics2D so that Java2D drawing ends up in an AFP document owned by an
 * AFPDocumentHandler. That handler supplies the resource manager, the resolution, the font info
 * and a shared map from AWT fonts to embedded AFP fonts. Three G2D extensions, registered under
 * rendering-hint keys, send glyph filling and font embedding from other painters back into this
 * object; embedding fills the shared map, and drawString later reads it to give the AFP text
 * handler an override font. Images are flattened with their transform and clip, checked for shear
 * and transparency, and queued as a native TIFF or raster data object. The inner acceptor answers
 * in advance which strokes, paints and images this path can render.
 */
package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.mtext.fop.render.ColorSpaceWorkaroundUtil;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageG2DExtension;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageRenderingHints;
import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;
import de.dorrevia.mtext.unpaintable.UnpaintableProcessorHints;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxRenderingHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.fop.afp.AFPConstants;
import org.apache.fop.afp.AFPDataObjectInfo;
import org.apache.fop.afp.AFPImageObjectInfo;
import org.apache.fop.afp.AFPPaintingState;
import org.apache.fop.afp.AFPResourceInfo;
import org.apache.fop.afp.fonts.AFPFont;
import org.apache.fop.afp.fonts.tools.AFPDynamicFont;
import org.apache.fop.afp.svg.AFPTextHandler;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.awt.FontWithTriplet;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.afp.AFPImageHandlerRenderedImage;
import org.apache.fop.render.afp.AFPNativeTIFFHandlerRawStream;
import org.apache.fop.render.afp.AFPRenderingContext;
import org.apache.fop.render.afp.MultipageTIFFUtil;
import org.apache.fop.render.pdf.common.ImageConverterTool;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.ImageRawStream;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.util.BackgroundHintUtil;
import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.UnsupportedOperationExceptionUtil;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;
import org.apache.xmlgraphics.util.workaround.G2DImageAction;
import org.apache.xmlgraphics.util.workaround.G2DWorkaroundUtil;

/**
 * AFP Graphics2D with G2D extensions for embedded fonts and unpaintable handling.
 */
public class AFPGraphics2D extends org.apache.fop.afp.AFPGraphics2D
{
    /**
     * Shared identity transform, used by the acceptor when a caller passes a null transform; it is
     * only read, never modified.
     */
    private static final AffineTransform TRANSFORM_IDENTITY = new AffineTransform();

    /** The AFPDocumentHandler. */
    private AFPDocumentHandler mAFPDocumentHandler;

    /** The constructor. */
    public AFPGraphics2D(AFPDocumentHandler afpDocumentHandler,
      boolean drawTextAsShapes, AFPPaintingState paintingState,
      AFPResourceInfo resourceInfo, FontInfo fontInfo, Map contextHints)
    {
        // The resource manager comes from the document handler, so every graphics object built for
        // that handler writes into the same AFP resources.
        super(drawTextAsShapes, paintingState, afpDocumentHandler.getResourceManager(),
          resourceInfo, fontInfo, contextHints);
        // Kept so font lookups, embedding and the resolution all refer to the handler's shared
        // state rather than per-graphics copies.
        mAFPDocumentHandler = afpDocumentHandler;
        // Takes the CMAP holder from the handler, so all graphics objects of one document share
        // it.
        mAwtCMAPHolder = afpDocumentHandler.getAwtCMAPHolder();
    }

    /** The copy constructor. */
    public AFPGraphics2D(AFPGraphics2D g2d)
    {
        // The superclass copy keeps painting state and hints; the two fields of this subclass are
        // copied afterwards.
        super(g2d);
        mAFPDocumentHandler = g2d.mAFPDocumentHandler;
        // The holder is fetched again from the shared handler rather than from the source object,
        // so copies and originals use the same one.
        mAwtCMAPHolder = g2d.mAFPDocumentHandler.getAwtCMAPHolder();
    }

    /** {@inheritDoc}. */
    public Graphics create()
    {
        // Graphics.create must return this subclass so that derived contexts keep the extensions,
        // the font embedding and the image path.
        return new AFPGraphics2D(this);
    }

    /** {@inheritDoc}. */
    protected Map<RenderingHints.Key, Object> makeG2DExtensions()
    {
        // A LinkedHashMap keeps the three extensions in insertion order; each entry is an
        // inner-class instance that calls back into this graphics object.
        Map<RenderingHints.Key, Object> g2dExtensions = new LinkedHashMap<RenderingHints.Key, Object>();
        g2dExtensions.put(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION, new AFPImageG2DExtensionAFP());
        g2dExtensions.put(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION, new PDFBoxG2DExtensionAFP());
        g2dExtensions.put(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION, new PCLImageG2DExtensionAFP());
        return g2dExtensions;
    }

    /** {@inheritDoc}. */
    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        // Without an AFPTextHandler there is nothing to override, so the plain superclass text
        // path is used.
        if (!(customTextHandler instanceof AFPTextHandler))
        {
            super.drawString(iterator, x, y);
            return;
        }
        AFPTextHandler afpTextHandler = (AFPTextHandler) customTextHandler;
        Font fopFont = deriveFOPFont();
        // A null font means the AWT font has no triplet and was never embedded through an
        // extension; the text is then drawn without an override.
        if (fopFont == null)
        {
            super.drawString(iterator, x, y);
            return;
        }
        try
        {
            // The override font is set only for the duration of this one call and cleared in
            // finally, so a later drawString, or one after an exception, never sees a stale font.
            afpTextHandler.setOverrideFont(fopFont);
            super.drawString(iterator, x, y);
        }
        finally
        {
            afpTextHandler.setOverrideFont(null);
        }
    }

    /** Derives the FOP font which correspondents to the current AWT font. */
    private Font deriveFOPFont()
    {
        // Converts the current AWT font into a FOP font of the matching size in millipoints,
        // taking the effective scale from the current transform.
        AffineTransform transform = getTransform();
        java.awt.Font awtFont = getFont();
        // The square root of the absolute determinant is the average linear scale: a uniform scale
        // of 2 has determinant 4 and gives 2, and a mirrored transform gives the same value.
        double transformScale = Math.sqrt(Math.abs(transform.getDeterminant()));
        float awtFontSize = awtFont.getSize2D();
        // 72000 divided by the resolution converts device units to millipoints; for example, at
        // 300 dpi a 12-unit font with scale 2 gives 240 * 12 * 2 = 5760.
        int size = (int) Math.round((72000 /
              (double) mAFPDocumentHandler.getResolution()) * awtFontSize * transformScale);
        // Fonts that carry a triplet already map to a registered FOP font, so the font info
        // resolves them directly with the computed size.
        if (awtFont instanceof FontWithTriplet)
        {
            FontTriplet fontTriplet = ((FontWithTriplet) awtFont).getFontTriplet();
            return mAFPDocumentHandler.getFontInfo().getFontInstance(fontTriplet, size);
        }
        // The font is probably already embedded
        AFPFont afpFont = mAFPDocumentHandler.getAWTSoftFonts().get(awtFont);
        // The internal name is unique per AWT font object, so two different font objects with the
        // same font name do not get the same FOP font name.
        Font fopFont = afpFont != null ? new Font(getInternalNameForAWTFont(awtFont), null, afpFont, size) : null;
        return fopFont;
    }

    /** Derives the internal name of an AWT font. */
    private static String getInternalNameForAWTFont(java.awt.Font awtFont)
    {
        // Appends the identity hash code to the font name, for example "Serif@1234"; equal but
        // distinct font objects therefore get different names.
        return awtFont.getFontName() + "@" + Integer.toString(System.identityHashCode(awtFont));
    }

    /**
     * Embeds a font for the AWT graphics context. Fonts carrying a FOP font triplet are skipped.
     */
    private void doEmbedFont(java.awt.Font awtFont)
    {
        // Fonts with a triplet are resolved through FontInfo in deriveFOPFont, so they need no
        // dynamic AFP font.
        if (awtFont instanceof FontWithTriplet)
        {
            return;
        }

        Map<java.awt.Font, AFPFont> awtSoftFonts = mAFPDocumentHandler.getAWTSoftFonts();
        AFPFont afpFont = awtSoftFonts.get(awtFont);
        // A font is wrapped only once per handler; repeated embed calls for the same key leave the
        // first AFPDynamicFont in place.
        if (afpFont == null)
        {
            // The dynamic font is built from the handler's font info and AWT font technology and
            // stored in the shared map that deriveFOPFont reads.
            awtSoftFonts.put(awtFont, new AFPDynamicFont(awtFont.getFontName(), awtFont,
              mAFPDocumentHandler.getFontInfo(), mAFPDocumentHandler.getAWTFontTechnology(), null));
        }
    }

    /** {@inheritDoc}. */
    protected boolean isAllowedGlyphTransform(AffineTransform at)
    {
        // Glyph transforms are accepted only when TransformUtil classes them as an indirect
        // similarity; other transforms go to the superclass's fallback handling.
        return TransformUtil.isIndirectSimilarity(at);
    }

    /** {@inheritDoc}. */
    public boolean drawImage(Image image, AffineTransform xform, ImageObserver obs)
    {
        // The preferred mode is read from the rendering hints and may be null when the hint was
        // never set; conversion happens before the superclass sees the image.
        ImageConverterTool.ImageMode imageMode = (ImageConverterTool.ImageMode)
          getRenderingHint(ImageConverterTool.KEY_IMAGE_PREFERRED_MODE);
        Image converted = ImageConverterTool.convertImage(image, imageMode);
        return super.drawImage(converted, xform, obs);
    }

    /** {@inheritDoc}. */
    public void drawRenderedImage(RenderedImage img, AffineTransform xform)
    {
        // Translucent composites cannot be expressed in the output, so the image is refused; when
        // the exception is suppressed the image is silently dropped.
        if (!G2DWorkaroundUtil.isCompositeNotTranslucent(gc.getComposite()))
        {
            UnsupportedOperationExceptionUtil.throwUnlessSuppressed("Composite not supported.");
            return;
        }
        // Combines the image transform with the current one, then reads the clip under an identity
        // transform so that it comes back in device coordinates, and finally restores the original
        // transform.
        AffineTransform atBackup = getTransform();
        transform(xform);
        AffineTransform tmpAt = getTransform();
        setTransform(new AffineTransform());
        Shape clip = getClip();
        setTransform(atBackup);
        G2DImageAction action = G2DImageAction.create(img, tmpAt);
        // Outside workaround-image placement, an image for which guessImageTransparency returns 3
        // is refused with the partial-transparency message.
        if (getRenderingHint(UnpaintableProcessorHints.KEY_STATE) !=
          UnpaintableProcessorHints.VALUE_STATE_PUT_WORKAROUND_IMAGE)
        {
            // Semi-transparency is accepted only for workaround-images.
            if (G2DWorkaroundUtil.guessImageTransparency(action.image) == 3)
            {
                UnsupportedOperationExceptionUtil.throwUnlessSuppressed(
                  "Partially transparent images are not supported.");
                return;
            }
        }
        // Clipping is applied to the image itself before it is transformed, because the AFP data
        // object gets only a target rectangle and no clip path.
        G2DWorkaroundUtil.doClipping(action, clip, 1.0, -1.0);
        ImageHandler handler = newImageHandlerBasedOnNativeSupport();
        // The flag passed to the transform step is 1 for the raster handler and 0 for the native
        // TIFF handler; the acceptor computes it the same way from the native-images setting.
        int flags = (handler instanceof AFPImageHandlerRenderedImage) ? 1 : 0;
        G2DWorkaroundUtil.doRenderTransformToImage(action, 1.0, -1.0, flags);
        // After doRenderTransformToImage, any shear above the 0.0001 tolerance that remains cannot
        // be placed as a translated and scaled rectangle, so the image is refused.
        if (Math.abs(action.at.getShearX()) > 0.0001 ||
          Math.abs(action.at.getShearY()) > 0.0001)
        {
            UnsupportedOperationExceptionUtil.throwUnlessSuppressed(
              "Unsupported affine transform drawing an image.");
            return;
        }
        internalDrawImageTranslateAndScaleOnly(action, handler);
    }

    /** Here, instead of drawing the image, it is stored for later rendering. */
    private void internalDrawImageTranslateAndScaleOnly(G2DImageAction action, ImageHandler handler)
    {
        // A null image after clipping and transforming leaves nothing to draw, so the call ends
        // quietly.
        if (action.image == null)
        {
            // Very unlikely.
            return;
        }
        int imgWidth = action.image.getWidth();
        int imgHeight = action.image.getHeight();
        // The height of the current graphics object is used to flip the y axis, because the
        // translation is measured from the other edge.
        Dimension size = getObjectBuilder().getCurrentGraphicsObject().getSizeWithoutClippingBorder();
        double toMillipointFactor = (72000.0 / (double) getPaintingState().getResolution());
        double x = toMillipointFactor * action.at.getTranslateX();
        // Example at 240 dpi: the factor is 300; with height 1000 and translateY 900, y = 300 *
        // 100 = 30000 millipoints.
        double y = toMillipointFactor * (size.height - action.at.getTranslateY());
        double w = toMillipointFactor * imgWidth * action.at.getScaleX();
        // The height is the negated product, so a negative vertical scale gives a positive target
        // height.
        double h = -(toMillipointFactor * imgHeight * action.at.getScaleY());
        // The ID factory is asked for an ID for this image object; it names the image info
        // "g2dImage#" plus that ID.
        int id = getResourceManager().getFactory().mUniqueObjectIDFactory.needID(action.image);
        ImageInfo imageInfo = new ImageInfo("g2dImage#" + id, null);
        // Takes resolution from painting state. OK.
        imageInfo.setSize(new ImageSize(imgWidth, imgHeight, getPaintingState().getResolution()));
        // Pixel dimensions plus the painting-state resolution let the image size derive its
        // physical size before the handlers use it.
        imageInfo.getSize().calcSizeFromPixels();
        ImageRendered red = new ImageRendered(imageInfo, action.image, true);
        Rectangle targetPos = new Rectangle((int) Math.round(x), (int) Math.round(y),
          (int) Math.round(w), (int) Math.round(h));
        // TODO context / foreign Attributes
        AFPRenderingContext context = new AFPRenderingContext(null,
          getResourceManager(), getPaintingState(), getFontInfo(), null);
        // The context hints from the constructor carry settings such as the background hint that
        // handleImage reads.
        context.putHints(mContextHints);
        // The image is not painted here; handleImage builds a data object and queues it on the
        // object builder.
        handleImage(red, targetPos, context, handler);
    }

    /** Handle the image for AFP. */
    private void handleImage(ImageRendered red, Rectangle targetPos,
      AFPRenderingContext context, ImageHandler handler)
    {
        // IOExceptions from conversion or object creation are passed to handleIOException instead
        // of being thrown to Java2D callers, whose draw methods declare no checked exceptions.
        try
        {
            if (handler instanceof AFPNativeTIFFHandlerRawStream)
            {
                // *****************************************************
                // NATIVE IMAGE SUPPORT - Data is a TIFF image
                // *****************************************************
                int imageTransparency = red.getRenderedImage().getColorModel().getTransparency();
                // The background hint color is derived from the context hints and the image's
                // transparency and is passed to the opaque TIFF conversion.
                Color backgroundHintColor = BackgroundHintUtil.deriveBackgroundHintColor(mContextHints,
                  1, imageTransparency);
                // Converts the rendered image into a single opaque TIFF stream using the painting
                // state's compression method.
                ImageRawStream convertedImage = MultipageTIFFUtil.convertToTIFFOpaque(red.getInfo(),
                  red.getRenderedImage(), getPaintingState().getCompressionMethod(), backgroundHintColor);
                AFPDataObjectInfo dataObjectInfo = ((AFPNativeTIFFHandlerRawStream) handler).
                  makeAFPDataObjectInfoSinglePage(context, convertedImage, targetPos);
                getObjectBuilder().addDataObjectInfo(dataObjectInfo);
            }
            else if (handler instanceof AFPImageHandlerRenderedImage)
            {
                // *****************************************************
                // RASTER IMAGE - Data is a raw/raster image
                // *****************************************************
                AFPImageObjectInfo imageObjectInfo = ((AFPImageHandlerRenderedImage) handler).
                  makeAFPImageObjectInfo(context, red, targetPos);
                getObjectBuilder().addDataObjectInfo(imageObjectInfo);
            }
            else
            {
                // The handler always comes from newImageHandlerBasedOnNativeSupport, which returns
                // one of the two handled types, so this branch is reached only if that method
                // changes.
                throw new IllegalStateException("Corrupted code: Unexpected ImageHandler selected in " +
                  "AFPGraphics2D.handleImage().");
            }
        }
        catch (IOException ioe)
        {
            handleIOException(ioe);
        }
    }

    /**
     * Chooses the handler from the native-images setting: only FORCED gives the native TIFF
     * handler; any other value gives the raster handler.
     */
    private ImageHandler newImageHandlerBasedOnNativeSupport()
    {
        if (AFPConstants.NativeImagesSupport.FORCED.equals(getPaintingState().getNativeImagesSupport()))
        {
            return new AFPNativeTIFFHandlerRawStream();
        }
        else
        {
            return new AFPImageHandlerRenderedImage();
        }
    }

    /** {@inheritDoc}. */
    protected boolean applyPaint(Paint paint, boolean fill)
    {
        // DeviceN paints are first converted to their alternate color space before the superclass
        // applies them.
        paint = ColorSpaceWorkaroundUtil.tryConvertDeviceNToAlternate(paint);
        return super.applyPaint(paint, fill);
    }

    /** {@inheritDoc}. */
    public UnpaintableAcceptor newUnpaintableAcceptor(AFPPaintingState paintState)
    {
        // Each call returns a new acceptor bound to the given painting state, not to this object's
        // own state.
        return new AFPUnpaintableAcceptor(paintState);
    }

    /** A G2D extension for an immediate rendering of fonts into an image. */
    private final class AFPImageG2DExtensionAFP implements AFPImageG2DExtension
    {
        /** {@inheritDoc}. */
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            // Delegates to the enclosing graphics so that glyphs from an AFP image painter use
            // this context's transform, paint and font handling.
            AFPGraphics2D.this.fillGlyphVector(glyphVector);
        }

        /** {@inheritDoc}. */
        public boolean supportsEmbeddedAFPFonts()
        {
            // Returning true tells the image painter it may call embedAFPFont before filling
            // glyphs.
            return true;
        }

        /** {@inheritDoc}. */
        public void embedAFPFont(AFPImageFontDataProvider fontDataProvider)
          throws IOException
        {
            // Only the AWT font is used; it is registered in the shared soft-font map so a later
            // drawString can find it.
            AFPGraphics2D.this.doEmbedFont(fontDataProvider.getAWTFont());
        }

        /** {@inheritDoc}. */
        public ImageFlavor[] getSupportedFOPImageFlavors()
        {
            // Just return null. The painter must not support the feature.
            return null;
        }

        /** {@inheritDoc}. */
        public void drawFOPImage(org.apache.xmlgraphics.image.loader.Image image,
          Rectangle2D rectangle, Map<Object, Object> hints) throws IOException
        {
            // This method should never be called. See comment in getSupportedFOPImageFlavors()
            throw new IllegalStateException("This method should never be called.");
        }
    }

    /** A G2D extension for the PDFBox painter. */
    private final class PDFBoxG2DExtensionAFP implements PDFBoxG2DExtension
    {
        /** {@inheritDoc}. */
        public void strokeGlyphVector(GlyphVector glyphVector)
        {
            // The three glyph methods delegate directly to the enclosing graphics object; the
            // PDFBox painter chooses between stroking and filling.
            AFPGraphics2D.this.strokeGlyphVector(glyphVector);
        }

        /** {@inheritDoc}. */
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            AFPGraphics2D.this.fillGlyphVector(glyphVector);
        }

        /** {@inheritDoc}. */
        public void fillGlyphVectorForStroke(GlyphVector glyphVector)
        {
            AFPGraphics2D.this.fillGlyphVectorForStroke(glyphVector);
        }

        /** {@inheritDoc}. */
        public void embedFont(java.awt.Font awtFont)
        {
            // Registers the AWT font in the shared map, the same path used for fonts from the AFP
            // and PCL image painters.
            AFPGraphics2D.this.doEmbedFont(awtFont);
        }

        /** {@inheritDoc}. */
        public boolean isFinalColorSupported()
        {
            // Always reports final-color support to the PDFBox painter.
            return true;
        }
    }

    /** A G2D extension for the PCLImage painter. */
    private final class PCLImageG2DExtensionAFP implements PCLImageG2DExtension
    {
        /** {@inheritDoc}. */
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            AFPGraphics2D.this.fillGlyphVector(glyphVector);
        }

        /** {@inheritDoc}. */
        public boolean supportsEmbeddedPCLFonts()
        {
            return true;
        }

        /** {@inheritDoc}. */
        public void embedPCLFont(PCLFontAWT awtFont)
        {
            // A PCLFontAWT is an AWT font here, so it enters the same soft-font map through
            // doEmbedFont.
            AFPGraphics2D.this.doEmbedFont(awtFont);
        }
    }

    /**
     * Answers, before drawing, which strokes, paints, shapes and images this output can render;
     * each answer depends on the bound painting state and the hints given through
     * setRenderingHints.
     */
    private class AFPUnpaintableAcceptor implements UnpaintableAcceptor
    {
        private AFPPaintingState mPaintState = null;
        /**
         * Stays null until setRenderingHints is called; while null, no preferred image mode is
         * known.
         */
        private RenderingHints mHints = null;

        protected AFPUnpaintableAcceptor(AFPPaintingState paintState)
        {
            super();
            mPaintState = paintState;
        }

        /** {@inheritDoc}. */
        public boolean isRenderingHintForEvaluationState(RenderingHints.Key hintKey)
        {
            // G2D extensions should not influence the evaluation state.
            return !AFPGraphics2D.this.isG2DExtension(hintKey);
        }

        /** {@inheritDoc}. */
        public void setRenderingHints(RenderingHints renderingHints)
        {
            // Stores a reference to the hint set; the preferred image mode is read from it at
            // query time.
            mHints = renderingHints;
        }

        /** {@inheritDoc}. */
        public boolean isStrokeSupported(Stroke stroke, Paint paint, Composite composite)
        {
            // Only BasicStroke is accepted, and its paint and composite must also pass
            // isPaintSupported.
            return ((stroke instanceof BasicStroke) &&
              isPaintSupported(paint, composite));
        }

        /** {@inheritDoc}. */
        public boolean isShapeSupported(Shape shape, Stroke stroke)
        {
            return true;
        }

        /** {@inheritDoc}. */
        public boolean isRenderedImageSupported(RenderedImage image, AffineTransform transform,
          Composite composite)
        {
            // The composite is checked first, so a translucent composite rejects the image
            // whatever its transform or pixels are.
            if (!isCompositeSupported(composite))
            {
                return false;
            }
            if (transform == null)
            {
                transform = TRANSFORM_IDENTITY;
            }
            // A sheared transform is accepted only if it can be folded into the image, using the
            // same 0/1 flag that drawRenderedImage derives from its handler choice.
            if ((transform != null) &&
              (Math.abs(transform.getShearX()) > 0.0001 ||
                Math.abs(transform.getShearY()) > 0.0001))
            {
                int flags = 0;
                if (!AFPConstants.NativeImagesSupport.FORCED.
                  equals(mPaintState.getNativeImagesSupport()))
                {
                    flags = 1;
                }
                if (!G2DWorkaroundUtil.canRenderTransformToImage(transform, 1.0, -1.0, flags))
                {
                    return false;
                }
            }

            // Here, we handle all images, so it does not matter whether we really support clipping
            // for the specific image. If we do, clipping is preferred - saves space in AFP document.

            int transparency = G2DWorkaroundUtil.guessImageTransparency(image);
            // Transparency value 1 is accepted only with an axis-aligned transform; values up to 2
            // are accepted with any transform when a transparency mask is possible; for example,
            // value 2 without a mono mode hint or CMYK support is rejected.
            return ((transparency == 1) &&
              TransformUtil.isAxisAligned(transform))
              || ((transparency <= 2) &&
              isTransparencyMaskSupported());
        }

        /** {@inheritDoc}. */
        public boolean isRenderedImageClippingSupported(RenderedImage image)
        {
            // With forced native images the TIFF path takes no clipping mask, so clipping is never
            // reported as supported.
            if (mPaintState.getNativeImagesSupport() == AFPConstants.NativeImagesSupport.FORCED)
            {
                return false;
            }
            Object pdfImageType = (mHints == null ? null :
              mHints.get(ImageConverterTool.KEY_IMAGE_PREFERRED_MODE));
            // An image counts as monochrome when the preferred mode hint is BICOLOR or
            // BLACK_WHITE, or when BitmapImageUtil finds the pixels monochrome.
            boolean monochrome = (pdfImageType == ImageConverterTool.ImageMode.BICOLOR) ||
              (pdfImageType == ImageConverterTool.ImageMode.BLACK_WHITE) ||
              BitmapImageUtil.isMonochromeImage(image);

            // Plain transparency mask
            // The clipping polygon has to be transformed for a colored (grayscale) image, the
            // transparency image has not. So colored image does not support clipping (at the moment ;-)
            if (monochrome && image.getColorModel().hasAlpha())
            {
                return true;
            }

            // Non-plain image, but its predecessor is monochrome -> CMAP-mask supported.
            // See ImageConverterTool for the resulting image modes.
            if (image.getColorModel().getPixelSize() == 1 &&
              image.getColorModel().hasAlpha())
            {
                return true;
            }

            // Color images support clipping only with CMYK support.
            if (mPaintState.isColorImages())
            {
                return mPaintState.isCMYKImagesSupported();
            }

            // For 1-bit output without color images, only images with an alpha channel support
            // clipping.
            if (mPaintState.getBitsPerPixel() == 1)
            {
                return image.getColorModel().hasAlpha();
            }

            return false;
        }

        /** {@inheritDoc}. */
        public boolean isRenderableImageSupported(RenderableImage image, AffineTransform transform,
          Composite composite)
        {
            // Renderable images are never accepted, so callers must use another path, such as
            // first rendering them to a RenderedImage.
            return false;
        }

        /** {@inheritDoc}. */
        public boolean isRenderableImageClippingSupported(RenderableImage image)
        {
            return false;
        }

        /** {@inheritDoc}. */
        public boolean isPaintSupported(Paint paint, Composite composite)
        {
            // Only plain Color paints are accepted; gradients and textures are rejected.
            if (!(paint instanceof Color))
            {
                return false;
            }
            Color color = (Color) paint;

            int alpha = color.getAlpha();
            // This is correct only under condition that colors are given as ARGB values and not as floats!
            boolean isColorSupported = ((alpha <= 1) || (alpha >= 254));
            return isColorSupported && isCompositeSupported(composite);
        }

        /** {@inheritDoc}. */
        public boolean isImageSupported(Image image, AffineTransform transform, Composite composite)
        {
            // Plain AWT images are accepted only when they are also RenderedImages, which are then
            // checked by the rendered-image rules.
            return (image instanceof RenderedImage) &&
              (isRenderedImageSupported((RenderedImage) image, transform, composite));
        }

        /** {@inheritDoc}. */
        public boolean isImageClippingSupported(Image image)
        {
            return (image instanceof RenderedImage) &&
              (isRenderedImageClippingSupported((RenderedImage) image));
        }

        /** See if we can create a transparency mask via cmap-data. */
        private boolean isTransparencyMaskSupported()
        {
            // Mirrors the first check of isRenderedImageClippingSupported: forced native images
            // never get a CMAP mask.
            if (mPaintState.getNativeImagesSupport() == AFPConstants.NativeImagesSupport.FORCED)
            {
                // No cmap-images with native images rendering
                return false;
            }

            // A color image with CMYK support is OK. ImageConverterTool will output a
            // CMYK image with same resolution.
            if (mPaintState.isColorImages())
            {
                if (mPaintState.isCMYKImagesSupported())
                {
                    return true;
                }
            }
            // Without CMYK color support, a mask is possible only when the preferred mode hint is
            // BICOLOR or BLACK_WHITE; a null hint gives false.
            ImageConverterTool.ImageMode mode = getPreferredImageMode();
            return (mode == ImageConverterTool.ImageMode.BICOLOR) ||
              (mode == ImageConverterTool.ImageMode.BLACK_WHITE);
        }

        private boolean isCompositeSupported(Composite composite)
        {
            // Uses the same composite test that drawRenderedImage applies when drawing.
            return G2DWorkaroundUtil.isCompositeNotTranslucent(composite);
        }

        private ImageConverterTool.ImageMode getPreferredImageMode()
        {
            // Returns null when setRenderingHints was never called or the key is absent; the cast
            // assumes the hint holds an ImageMode.
            return (mHints == null) ? null :
              (ImageConverterTool.ImageMode) mHints.get(ImageConverterTool.KEY_IMAGE_PREFERRED_MODE);
        }
    }
}
