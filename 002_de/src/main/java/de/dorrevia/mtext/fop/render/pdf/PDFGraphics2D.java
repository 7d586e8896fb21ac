/*
 * Draws Java2D output into a FOP PDF page stream, writing text with the fonts that the
 * document-wide PDFFontMapper resolves, including AFP and PCL fonts that were embedded on the fly.
 * Three G2D extensions are installed as rendering hints. Through them AFP, PCL and PDFBox drawing
 * code can fill glyph vectors, embed fonts and draw FOP images back into this graphics object. The
 * mapper and its CMAP holder come from the document handler, so every instance on one document
 * shares the same embedded font names. An unpaintable acceptor rejects PCL merge-control paints
 * and composites, which this output cannot reproduce.
 */
package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageG2DExtension;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageRenderingHints;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLHatchPaint;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlCompositeCombining;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlCompositeForFillTexture;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlPaintCombining;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlPaintST;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPatternPaint;
import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxRenderingHints;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.fop.fonts.FontDecoration;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.SingleByteFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFPage;
import org.apache.fop.pdf.PDFResources;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.pdf.PDFContentGenerator;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.fop.render.pdf.apachepdfbox.ImagePDF;
import org.apache.fop.render.pdf.apachepdfbox.PDFBoxImageHandler;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.AdditionalRenderingHints;
import org.apache.xmlgraphics.java2d.GraphicContext;

public class PDFGraphics2D extends org.apache.fop.svg.PDFGraphics2D
{
    /**
     * The two ImagePDF flavors come from different packages; drawFOPImage picks the matching image
     * handler by checking which class the image is.
     */
    private static final ImageFlavor[] AFPBOX_SUPPORTED_IMAGE_FLAVORS = new ImageFlavor[]{ImagePDF.PDFBOX_IMAGE, org.apache.fop.render.pdf.pdfbox.ImagePDF.PDFBOX_IMAGE};

    private PDFDocumentHandler documentHandler;

    private PDFFontMapper mFontMapper;

    public PDFGraphics2D(PDFDocumentHandler handler, boolean textAsShapes, FontInfo fi,
                         PDFDocument doc, PDFResources res, PDFPage page)
    {
        super(handler, textAsShapes, fi, doc, res, page);
        this.documentHandler = handler;
        // The inherited CMAP holder is replaced with the mapper's, so glyph-to-character
        // conversion uses the same holder across all graphics objects of the document.
        this.mAwtCMAPHolder = handler.getPDFFontMapper().getAwtCMAPHolder();

        mFontMapper = documentHandler.getPDFFontMapper();
    }

    @Override
    protected Map<RenderingHints.Key, Object> makeG2DExtensions()
    {
        // Insertion order is kept, so the extensions are offered in the order PDFBox, AFP, PCL.
        Map<RenderingHints.Key, Object> g2dExtensions = new LinkedHashMap<RenderingHints.Key, Object>();
        g2dExtensions.put(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION, new PDFBoxG2DExtensionPDF());
        g2dExtensions.put(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION, new AFPImageG2DExtensionPDF());
        g2dExtensions.put(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION, new PCLImageG2DExtensionPDF());
        return g2dExtensions;
    }

    @Override
    public void setGraphicContext(GraphicContext c)
    {
        super.setGraphicContext(c);
        // Since we don't know the resolution of the current target here set it from the UserAgent
        setRenderingHint(AdditionalRenderingHints.KEY_PIXEL_SIZE_IN_DEVICE, 72.0 / documentHandler.getUserAgent().getTargetResolution());
    }

    /**
     * Draws the text with the font resolved by the font mapper (including embedded fonts)
     * and draws an underline if the text is underlined.
     *
     * @param iterator the text to draw
     * @param x the x position
     * @param y the y position
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // The font comes from the graphic context and not from the iterator's attributes, so one
        // font and size are used for the whole string.
        Font awtFont = gc.getFont();
        float fontSize = awtFont.getSize2D();
        PDFFontMapper.PDFFontLookupResult lookupResult = mFontMapper.getFontInstanceForAWTFont(awtFont, fontInfo);
        String internalFontName = lookupResult.mInternalFontName;
        Typeface typeface = lookupResult.mTypeface;

        StringBuffer text = new StringBuffer();
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next()) {
            // Control characters below 32 are dropped unless the font has a glyph for them; other
            // missing characters are kept here and handled by the replacement logic further down.
            if (ch < 32 && !typeface.hasChar(ch, 0)) {
                continue;
            }
            text.append(iterator.current());
        }

        // An empty result writes nothing at all, not even a save/restore of the graphics state.
        if (text.length() > 0) {
            SingleByteFont singleByteFont = null;
            // Embedded AFP fonts reach this point still wrapped in LazyFont, and the
            // SingleByteFont check below needs the real font.
            if (typeface instanceof LazyFont) {
                typeface = ((LazyFont) typeface).getRealFont();
            }
            if (typeface instanceof SingleByteFont) {
                singleByteFont = (SingleByteFont) typeface;
            }

            PDFTextUtil textutil = new PDFTextUtil(paintingState,
                    currentStream::write);

            // The fill color is written before q is issued, so it stays in effect after the
            // restore at the end.
            applyColor(gc.getColor(), true);
            AffineTransform trans = getTransform();
            textutil.saveGraphicsState();
            // The current transform is applied inside q, so x and y below are in user space.
            textutil.concatMatrix(trans);

            textutil.beginTextObject();
            textutil.updateTf(internalFontName, fontSize, typeface.isMultiByte());
            AffineTransform localTransform
                    = new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, x, y);
            textutil.writeTextMatrix(localTransform);

            int l = text.length();
            for (int i = 0; i < l; i++) {
                char orgChar = text.charAt(i);
                boolean hasChar = typeface.hasChar(orgChar, 0);
                if (!hasChar) {
                    // A missing glyph is first swapped for a FontUtil replacement based on the
                    // configured replacement character. A replacement that the font also lacks, or
                    // no replacement at all, aborts the whole string with a FontRuntimeException.
                    Character replacement = FontUtil.getReplacementCharacter(orgChar, documentHandler.getPdfUtil().getReplacementCharacter(), typeface);
                    if (replacement != null) {
                        orgChar = replacement;
                        hasChar = typeface.hasChar(orgChar, 0);
                        if (!hasChar) {
                            throw FontRuntimeException.missingReplacementCharacter(
                                    typeface.toString(), text.charAt(i), replacement, text.toString());
                        }
                    } else {
                        throw FontRuntimeException.missingCharacter(typeface.toString(), orgChar, text.toString());
                    }
                }
                char ch = typeface.mapChar(orgChar, 0);
                if ((singleByteFont != null) && singleByteFont.isMulticoded()) {
                    // A multicoded single-byte font spreads its codes over several 256-entry
                    // encodings, each with its own resource name. Example: a mapped code of 321
                    // gives encoding 1, so the font EF1_1 is selected and byte 65 is written.
                    // Codes below 256 switch back to the base name, and Tf is written again for
                    // every character.
                    int encoding = ch / 256;
                    if (encoding == 0) {
                        textutil.updateTf(internalFontName, fontSize, typeface.isMultiByte());
                    } else {
                        textutil.updateTf(internalFontName + "_"
                                + Integer.toString(encoding), fontSize, typeface.isMultiByte());
                        ch = (char)(ch % 256);
                    }
                }
                textutil.writeTJMappedChar(ch);
            }
            // The mapped characters are gathered by writeTJMappedChar and go out as one TJ here.
            textutil.writeTJ();
            textutil.endTextObject();

            // Process text decorations
            iterator.first(); // Reset the iterator
            // Only the first character's underline attribute is read, and it decides the underline
            // for the whole string.
            Object charUnderlined = iterator.getAttribute(TextAttribute.UNDERLINE);
            if (TextAttribute.UNDERLINE_ON.equals(charUnderlined)) {
                // FOP font sizes are in millipoints, so 12 pt becomes 12000.
                org.apache.fop.fonts.Font fopFont = new org.apache.fop.fonts.Font(null, null, typeface, (int) (fontSize * 1000));
                Rectangle2D rect = FontDecoration.getUnderliningDimension(x, y, fopFont, text.toString());

                AffineTransform transLine = new AffineTransform();
                transLine.translate(x, y);
                // Moving the origin to the text position lets the line coordinates below be
                // written relative to (x, y). The translation and the line width both stay inside
                // the q opened above.
                concatMatrix(transLine);
                textutil.write(rect.getHeight() / 1000.0 + " w\n");
                // The rectangle is given at the text position, so the line is drawn relative to
                // the origin translated there.
                textutil.write("0 " + (rect.getY() / 1000.0 - y) + " m\n");
                textutil.write(rect.getWidth() / 1000.0 + " " + (rect.getY()
                        / 1000.0 - y) + " l\n");
                textutil.write("S\n");
            }

            // This pairs with the save above and undoes the transform, the underline translation
            // and the line width together.
            textutil.restoreGraphicsState();
        }
    }

    @Override
    protected AbstractGraphics2D.CharactersWithMetrics convertGlyphVectorToChars(GlyphVector glyphVector)
    {
        // The superclass fills in default characters and advances; the loop below only overrides
        // glyphs that the mapped typeface can show.
        AbstractGraphics2D.CharactersWithMetrics result = internalConvertGlyphVectorToChars(glyphVector, false);
        int resultLength = result.chars.length;
        if (resultLength == 0)
        {
            return result; // No characters to draw
        }

        java.awt.Font awtFont = glyphVector.getFont();
        Typeface typeface = mFontMapper.getFontInstanceForAWTFont(awtFont, fontInfo).mTypeface;
        if (typeface == null)
        {
            // Without a typeface no glyph can be checked, so every character is reported as
            // unsupported.
            return makeUnsupportedCharsWithAdvances(resultLength);
        }

        for (int i = 0; i < resultLength; i++)
        {
            // The AWT glyph code is turned back into a Unicode character through the shared CMAP
            // holder, and then mapped to the PDF font's own glyph index.
            char c = mAwtCMAPHolder.convertGlyphToChar(awtFont, glyphVector.getGlyphCode(i));
            int glyphIndex = typeface.mapChar(c, 0);
            if (glyphIndex == 0)
            {
                // Index 0 means the PDF font has no glyph, so the character becomes U+FFFD and the
                // superclass's advance is kept.
                result.chars[i] = '\uFFFD'; // REPLACEMENT CHARACTER; No Unicode character for glyph
            }
            else
            {
                result.chars[i] = c;

                // The width at size 1000 is divided by a million to get an advance relative to the
                // font size: a width of 500000 gives 0.5.
                float width = typeface.getWidth(glyphIndex, 1000)/1e6f;
                result.advances[i] = new Point2D.Float(width, 0f);
            }
        }

        return result;
    }

    @Override
    protected AffineTransform getTexturePaintAdditionalTransform(TexturePaint texturePaint)
    {
        if (texturePaint instanceof HPGLHatchPaint.HPGLHatchAWTPaint)
        {
            HPGLHatchPaint hpglHatchPaint = ((HPGLHatchPaint.HPGLHatchAWTPaint)texturePaint).getHPGLHatchPaint();
            return hpglHatchPaint.getAdditionalTransform();
        }
        else if (texturePaint instanceof PCLPatternPaint.PCLPatternAWTPaint)
        {
            PCLPatternPaint pclPatternPaint = ((PCLPatternPaint.PCLPatternAWTPaint)texturePaint).getPCLPatternPaint();
            return pclPatternPaint.getAdditionalTransform();
        }
        else
        {
            // Other texture paints need no extra transform; a new instance is returned on each
            // call, so the caller may change it.
            return new AffineTransform();
        }
    }

    @Override
    public UnpaintableAcceptor newUnpaintableAcceptor()
    {
        return new PDFUnpaintableAcceptor();
    }

    /**
     * Stroke and fill calls are forwarded to the enclosing graphics, so PDFBox drawing code uses
     * its text and font handling.
     */
    private final class PDFBoxG2DExtensionPDF implements PDFBoxG2DExtension
    {
        public void strokeGlyphVector(GlyphVector glyphVector)
        {
            PDFGraphics2D.this.strokeGlyphVector(glyphVector);
        }

        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PDFGraphics2D.this.fillGlyphVector(glyphVector);
        }

        public void fillGlyphVectorForStroke(GlyphVector glyphVector)
        {
            PDFGraphics2D.this.fillGlyphVectorForStroke(glyphVector);
        }

        @Override
        public void embedFont(java.awt.Font font)
        {
            throw new UnsupportedOperationException("Not implemented yet."); // TODO: Implement this method
        }

        @Override
        public boolean isFinalColorSupported()
        {
            return false; // TODO: Don't know good value here
        }
    }

    private final class AFPImageG2DExtensionPDF implements AFPImageG2DExtension
    {
        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PDFGraphics2D.this.fillGlyphVector(glyphVector);
        }

        @Override
        public boolean supportsEmbeddedAFPFonts()
        {
            // AFP code may call embedAFPFont before drawing; later lookups for that AWT font then
            // resolve to the embedded name.
            return true;
        }

        @Override
        public void embedAFPFont(AFPImageFontDataProvider afpImageFontDataProvider) throws IOException
        {
            PDFGraphics2D.this.mFontMapper.embedAFPFont(afpImageFontDataProvider);
        }

        @Override
        public ImageFlavor[] getSupportedFOPImageFlavors()
        {
            return AFPBOX_SUPPORTED_IMAGE_FLAVORS;
        }

        @Override
        public void drawFOPImage(Image image, Rectangle2D rectangle, Map<Object, Object> hints) throws IOException
        {
            // The handler class has to match the package of the ImagePDF the image comes from.
            ImageHandler imageHandler = (image instanceof ImagePDF) ? new PDFBoxImageHandler() : new org.apache.fop.render.pdf.pdfbox.PDFBoxImageHandler();

            // The context is built from the document handler and this graphics' page, so the image
            // handler writes its resources into the same document.
            PDFRenderingContext context = new PDFRenderingContext(PDFGraphics2D.this.documentHandler, PDFGraphics2D.this.documentHandler.getUserAgent(),
                    PDFGraphics2D.this.documentHandler.getGenerator(), PDFGraphics2D.this.mPage, PDFGraphics2D.this.documentHandler.getFontInfo());
            context.putHints(hints);

            PDFContentGenerator generator = context.getGenerator();
            // The shared generator normally writes elsewhere. Its output is sent to this graphics'
            // content stream while the image is drawn, so the image lands in the current content
            // in the right order.
            Consumer<String> backupCommandConsumer = generator.getCommandConsumer();
            generator.setCommandConsumer(PDFGraphics2D.this.currentStream::write);
            generator.saveGraphicsState();
            // The generator works in points, like the current transform.
            generator.concatenate(PDFGraphics2D.this.getTransform());
            // The handler expects millipoints: a 10 x 20 pt rectangle at (5, 5) becomes bounds
            // (5000, 5000, 10000, 20000), and getBounds rounds fractions outward to whole numbers.
            Rectangle pos = AffineTransform.getScaleInstance(1000, 1000).createTransformedShape(rectangle).getBounds();
            imageHandler.handleImage(context, image, pos);
            generator.restoreGraphicsState();
            // Restores the generator's own output once the image is written.
            generator.setCommandConsumer(backupCommandConsumer);
        }
    }

    private final class PCLImageG2DExtensionPDF implements PCLImageG2DExtension
    {
        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PDFGraphics2D.this.fillGlyphVector(glyphVector);
        }

        @Override
        public boolean supportsEmbeddedPCLFonts()
        {
            return true;
        }

        @Override
        public void embedPCLFont(PCLFontAWT font)
        {
            // The font is registered with the shared mapper, so later text drawn with this AWT
            // font instance uses the embedded PCL font.
            PDFGraphics2D.this.mFontMapper.embedPCLFont(font);
        }
    }

    private final class PDFUnpaintableAcceptor implements UnpaintableAcceptor
    {
        @Override
        public boolean isRenderingHintForEvaluationState(RenderingHints.Key hintKey)
        {
            return !isG2DExtension(hintKey); // G2D extension hints are not part of the evaluation state
        }

        @Override
        public void setRenderingHints(RenderingHints renderingHints)
        {
            // Do nothing
        }

        @Override
        public boolean isStrokeSupported(Stroke stroke, Paint paint, Composite composite)
        {
            // A stroke is accepted only when both its composite and its paint can be written.
            return isCompositeSupported(composite) && isPaintSupported(paint);
        }

        @Override
        public boolean isShapeSupported(Shape shape, Stroke stroke)
        {
            // All shapes are accepted; only paints, composites and the image cases below decide
            // what is unpaintable.
            return true;
        }

        @Override
        public boolean isRenderedImageSupported(RenderedImage image, AffineTransform affineTransform, Composite composite)
        {
            return isCompositeSupported(composite);
        }

        @Override
        public boolean isRenderedImageClippingSupported(RenderedImage image)
        {
            return true;
        }

        @Override
        public boolean isRenderableImageSupported(RenderableImage image, AffineTransform affineTransform, Composite composite)
        {
            return isCompositeSupported(composite);
        }

        @Override
        public boolean isRenderableImageClippingSupported(RenderableImage image)
        {
            return true;
        }

        @Override
        public boolean isPaintSupported(Paint paint, Composite composite)
        {
            return isCompositeSupported(composite) && isPaintSupported(paint);
        }

        @Override
        public boolean isImageSupported(java.awt.Image image, AffineTransform affineTransform, Composite composite)
        {
            return isCompositeSupported(composite);
        }

        @Override
        public boolean isImageClippingSupported(java.awt.Image img)
        {
            return true;
        }

        private boolean isCompositeSupported(Composite composite)
        {
            // Only the two PCL merge-control composites are rejected; any other composite, null
            // included, counts as supported.
            if (composite instanceof PCLMergeControlCompositeForFillTexture || composite instanceof PCLMergeControlCompositeCombining)
            {
                return false;
            }

            return true;
        }

        private boolean isPaintSupported(Paint paint)
        {
            // Only the two PCL merge-control paints are rejected; any other paint, null included,
            // counts as supported.
            if (paint instanceof PCLMergeControlPaintST || paint instanceof PCLMergeControlPaintCombining)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }
}
