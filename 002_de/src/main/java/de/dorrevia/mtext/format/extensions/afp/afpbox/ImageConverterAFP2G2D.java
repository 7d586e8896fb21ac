/*
 * Converts an AFP page image into a Graphics2D image for the xmlgraphics image pipeline. convert
 * only gathers what painting needs: the FOP font info and AFP font-name map when the context is a
 * FOPImageContext, plus an AWT font cache shared per ImageContext. It wraps these in
 * AFPG2DImagePainter. Drawing happens later, when the ImageGraphics2D is painted. At that point
 * the painter fetches or builds the cached paint context, maps the page's reference space onto the
 * target area, and runs the page's structured fields through a PaintPageSFHandler.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.paint.PaintPageSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.MTextG2DAFPBoxPainter;
import de.dorrevia.mtext.format.extensions.util.MTextG2DOptimizationDecisions;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.java2d.AdditionalRenderingHints;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

public class ImageConverterAFP2G2D extends AbstractImageConverter
    {
    private static final Log log = LogFactory.getLog(ImageConverterAFP2G2D.class);
    private static final String KEY_AFP2G2D_ON_THE_FLY_AWT_FONT_CACHE = "AFP2G2D_ON_THE_FLY_AWT_FONT_CACHE";

    @Override
    public Image convert(Image src, Map hints) throws ImageException, IOException
        {
        // The hints must carry the ImageManager; a missing entry fails here with a
        // NullPointerException.
        ImageContext imageContext = ((ImageManager) hints.get(ImageProcessingHints.IMAGE_MANAGER)).getImageContext();
        ImageInfo info = src.getInfo();

        FOPImageContext fopImageContext = imageContext instanceof FOPImageContext ? (FOPImageContext) imageContext : null;
        // Without a FOPImageContext, painting falls back to an empty FontInfo and an empty
        // font-name map.
        FontInfo fontInfo = fopImageContext != null ? fopImageContext.getFontInfo() : new FontInfo();
        Map<String,String> fontNameMap = fopImageContext != null ? fopImageContext.getAFPFontNameMap() : Collections.emptyMap();

        Map<AFPPaintFont,Font> onTheFlyAWTFontCache = needOnTheFlyAWTFontCache(imageContext);

        AFPG2DImagePainter painter = new AFPG2DImagePainter((ImageAFP) src,fontInfo, imageContext, hints,fontNameMap,
                onTheFlyAWTFontCache);

        // Nothing is drawn yet; the painter does its work when the returned image is painted.
        return new ImageGraphics2D(info, painter);
        }

    @Override
    public ImageFlavor getSourceFlavor()
        {
        return ImageAFP.IMAGE_FLAVOR_AFP;
        }

    @Override
    public ImageFlavor getTargetFlavor()
        {
        return ImageFlavor.GRAPHICS2D;
        }

    private static
    Map<AFPPaintFont,Font> needOnTheFlyAWTFontCache(ImageContext pImageContext)
            throws IOException
        {
        Map<AFPPaintFont,Font> onTheFlyAWTFontCache = (Map<AFPPaintFont,Font>)
                pImageContext.getCustomObject(KEY_AFP2G2D_ON_THE_FLY_AWT_FONT_CACHE);
        if (onTheFlyAWTFontCache == null)
            {
            // A WeakHashMap holds its AFPPaintFont keys weakly, so an entry can vanish once its
            // key is no longer referenced elsewhere; the same map is reused by every conversion
            // under this ImageContext.
            onTheFlyAWTFontCache = new WeakHashMap<>();
            pImageContext.putCustomObject(KEY_AFP2G2D_ON_THE_FLY_AWT_FONT_CACHE, onTheFlyAWTFontCache);
            }
        return onTheFlyAWTFontCache;
        }

    private static
    class AFPG2DImagePainter implements Graphics2DImagePainter
        {
        private final ImageAFP mImage;
        private final FontInfo mFontInfo;
        private final ImageContext mImageContext;
        private final Map mHints;
        private final Map<String,String> mFontNameMap;
        private final Map<AFPPaintFont,Font> mOnTheFlyAWTFontCache;

        public
        AFPG2DImagePainter(ImageAFP pImage, FontInfo pFontInfo, ImageContext pImageContext,
                           Map pHints, Map<String,String> pFontNameMap,
                           Map<AFPPaintFont,Font> pOnTheFlyAWTFontCache)
            {
            mImage = pImage;
            mFontInfo = pFontInfo;
            mImageContext = pImageContext;
            mHints = pHints;
            mFontNameMap = pFontNameMap;
            mOnTheFlyAWTFontCache = pOnTheFlyAWTFontCache;
            }

        @Override
        public Dimension getImageSize()
            {
            // Reports the image size in millipoints, taken from the image's ImageSize.
            return mImage.getSize().getDimensionMpt();
            }

        @Override
        public
        void paint(Graphics2D g2d, Rectangle2D pArea)
                throws IOException
            {
            AFPPaintContext parentContext = AFPImageContextUtils.needPaintContextForImage(mImageContext, mImage);
            // The cached parent is reused across paints; a new child context is derived from it
            // for each paint and receives the hints set below.
            AFPPaintContext childContext = new AFPPaintContext(parentContext);

            Dimension2D srcDimensionPt = mImage.getSize().getDimensionPt();
            // Converts points to reference units: at a reference DPI of 240 the factor is 240/72 ≈
            // 3.33, so a 612 × 792 pt page becomes a 2040 × 2640 reference rectangle.
            double scalePtToReference = childContext.mReferenceDPI / 72;
            Rectangle2D.Double srcRectReference = new Rectangle2D.Double(0, 0,
                    srcDimensionPt.getWidth() * scalePtToReference,
                    srcDimensionPt.getHeight() * scalePtToReference);

            // Scales the reference rectangle to pArea's size and moves it to pArea's corner; a
            // 2040-unit-wide rectangle drawn into a 1020-wide area gets an x scale of 0.5.
            AffineTransform referenceToDeviceTransform = new AffineTransform(
                    pArea.getWidth() / srcRectReference.getWidth(), 0,
                    0, pArea.getHeight() / srcRectReference.getHeight(),
                    pArea.getMinX(), pArea.getMinY());
            // preConcatenate applies the Graphics2D's current transform after the
            // reference-to-area mapping, so the result maps reference units straight to device
            // coordinates.
            referenceToDeviceTransform.preConcatenate(g2d.getTransform());

            double pixelSizeInDevice = AdditionalRenderingHints.getPixelSizeInDevice(g2d);
            // painter flag bits enabling glyph vector usage
            int flags = MTextG2DOptimizationDecisions.isUsingGlyphVectorsUseful(g2d) ? 3 : 0;
            // Each Throwable handed to this consumer is logged as a warning together with its
            // stack trace.
            Consumer<Throwable> errorConsumer = (e) -> log.warn("AFP rendering error: " + e.getMessage(), e);
            MTextG2DAFPBoxPainter painter = new MTextG2DAFPBoxPainter(g2d, srcRectReference, referenceToDeviceTransform, pixelSizeInDevice,
                    mFontInfo, mFontNameMap, mOnTheFlyAWTFontCache,flags,errorConsumer);
            // Makes the conversion hints readable by painting code under KEY_HINTS.
            childContext.mCustomVariables.put(AFPImageConstants.KEY_HINTS,mHints);
            // Only the image's current page is processed, together with its summary page.
            AFPBoxDOMLayer.newProcessor(mImage.getCurrentPage())
                    .processAll(new PaintPageSFHandler(painter, childContext, mImage.getSummaryPage()));
            }
        }
    }
