/*
 * Draws PDF page content onto a Graphics2D, extending the PDFBox page drawer. When the target
 * Graphics2D exposes a PDFBox G2D extension, glyphs are turned into Unicode characters and
 * collected in a GlyphsBuffer, which is flushed after each text-showing operator. A glyph falls
 * back to the base drawer's rendering when its soft mask, render mode, clipping or character
 * mapping is not supported. Transparency groups are reported as unpaintable areas, skipped or
 * drawn normally depending on a rendering hint. Image drawing adds a preferred image mode hint
 * derived from the image's colour space and bit depth, and it restores the hints afterwards, as
 * fillPath does. AWT fonts are cached in the SharedPDDocument.
 */
package org.apache.fop.render.pdf.apachepdfbox;

import de.dorrevia.mtext.unpaintable.UnpaintableEvaluatingGraphics2D;
import de.dorrevia.mtext.unpaintable.UnpaintableProcessorHints;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtensionUtil;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.pdf.apachepdfbox.font.GlyphsBuffer;
import org.apache.fop.render.pdf.apachepdfbox.font.awt.PDFontAWT;
import org.apache.fop.render.pdf.apachepdfbox.font.awt.PDTrueTypeFontWorkaround;
import org.apache.fop.render.pdf.common.ImageConverterTool;
import org.apache.fop.render.pdf.common.ImageConverterTool.ImageMode;
import org.apache.fop.render.pdf.common.ImageConverterTool.IndexedColorSpaceAdapter;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.apache.xmlgraphics.java2d.DelegatingGraphics2D;

public class G2DPageDrawer extends PageDrawer {
    /**
     * Outcome of comparing a glyph's outline with the current clipping path.
     */
    private enum ClippingType {ALL_INSIDE, CLIPPED, ALL_OUTSIDE}
    
    /**
     * Filled by showFontGlyphAsText and emptied by flushText at the end of every text string
     * operator.
     */
    protected GlyphsBuffer mTextBuffer = new GlyphsBuffer();
    /**
     * Holds the AWT font cache shared with other drawers of the same document.
     */
    protected SharedPDDocument mSharedDocument;

    G2DPageDrawer(PageDrawerParameters parameters, SharedPDDocument document) throws IOException {
        super(parameters);
        mSharedDocument = document;
    }

    @Override
    protected void operatorException(Operator operator, List<COSBase> operands, IOException except) throws IOException {
        // The ApachePDFBox library can swallow image errors in the PDFPageDrawer
        // draw image logic. We rethrow the exception for now.
        if (operator.getName().equals("Do")) {
            throw except;
        } else {
            super.operatorException(operator, operands, except);
        }
    }

    /**
     * Follows getDelegate through nested DelegatingGraphics2D wrappers; reaching a non-delegating
     * Graphics2D or a null delegate ends in IllegalStateException.
     */
    private UnpaintableEvaluatingGraphics2D findUnpaintableGraphics2D(Graphics2D graphics) {
        Graphics2D curGraphics = graphics;
        while (curGraphics != null) {
            if (curGraphics instanceof UnpaintableEvaluatingGraphics2D) {
                return (UnpaintableEvaluatingGraphics2D)curGraphics;
            } else if (curGraphics instanceof DelegatingGraphics2D) {
                curGraphics = ((DelegatingGraphics2D)curGraphics).getDelegate();
            } else {
                break;
            }
        }
        throw new IllegalStateException("UnpaintableEvaluatingGraphics2D not found in the chain of delegated Graphics2D");
    }

    /**
     * With the evaluate hint, the group's bounding box is reported as an unpaintable area instead
     * of being painted. With the render hint, the group is omitted. With no hint or any other
     * value, it is drawn normally.
     */
    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
        Graphics2D graphics = getGraphics();
        Object unpaintableProcessorHint = graphics.getRenderingHint(UnpaintableProcessorHints.KEY_STATE);
        if (unpaintableProcessorHint == UnpaintableProcessorHints.VALUE_STATE_EVALUATE) {
            Matrix currentMatrix = getGraphicsState().getCurrentTransformationMatrix();
            // The group's bounding box is mapped through both its form matrix and the current
            // transformation, so the reported area matches where the group would appear on the
            // page.
            Matrix combinedMatrix = Matrix.concatenate(currentMatrix, form.getMatrix());
            GeneralPath transformedBox = form.getBBox().transform(combinedMatrix);

            // The reported area is evaluated against the PDF's current clipping path; the previous
            // clip is restored in the finally block even if reporting fails.
            Shape originalClip = setClip(graphics);
            try {
                UnpaintableEvaluatingGraphics2D unpaintableEvaluatingGraphics2D = findUnpaintableGraphics2D(graphics);
                unpaintableEvaluatingGraphics2D.reportUnpaintableAreaInUser(transformedBox);
            } finally {
                graphics.setClip(originalClip);
            }
        } else if (unpaintableProcessorHint == UnpaintableProcessorHints.VALUE_STATE_RENDER) {
            // do nothing
        } else {
            super.showTransparencyGroup(form);
        }
    }

    @Override
    public void fillPath(int windingRule) throws IOException {
        Graphics2D graphics = getGraphics();
        // The base fill can change rendering hints on the shared Graphics2D; a cloned snapshot is
        // restored so later operations see the caller's hints.
        RenderingHints hints = (RenderingHints) graphics.getRenderingHints().clone();
        try {
            super.fillPath(windingRule);
        } finally {
            graphics.setRenderingHints(hints);
        }
    }

    @Override
    protected void showFontGlyph(Matrix textRenderingMatrix, PDFont originalFont, int code, Vector displacement) throws IOException {
        // The glyph is drawn as text only when the graphics exposes the extension. An
        // UnsupportedOperationException or FontRuntimeException from the text path makes the same
        // glyph fall back to the base drawer.
        PDFont font = PDTrueTypeFontWorkaround.createWorkaroundIfApplicable(originalFont);
        try {
            PDFBoxG2DExtension pdfBoxG2DExtension = getPDFBoxG2DExtension();
            if (pdfBoxG2DExtension != null) {
                showFontGlyphAsText(textRenderingMatrix, font, code);
            } else {
                showFontGlyphOriginal(textRenderingMatrix, font, code, displacement);
            }
        } catch(UnsupportedOperationException | FontRuntimeException e) {
            showFontGlyphOriginal(textRenderingMatrix, font, code, displacement);
        }
    }

    private PDFBoxG2DExtension getPDFBoxG2DExtension() {
        Graphics2D graphics2D = getGraphics();
        return PDFBoxG2DExtensionUtil.getPDFBoxG2DExtension(graphics2D);
    }

    protected void showFontGlyphOriginal(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
        super.showFontGlyph(textRenderingMatrix, font, code, displacement);
    }

    @Override
    public void showTextStrings(COSArray array) throws IOException {
        super.showTextStrings(array);
        // Flushing after each string operator draws buffered characters before any following
        // non-text drawing, which keeps painting order.
        flushText();
    }

    @Override
    public void showTextString(byte[] string) throws IOException {
        super.showTextString(string);
        flushText();
    }

    protected void showFontGlyphAsText(Matrix textRenderingMatrix, PDFont font, int code) throws IOException {
        PDFontAWT awtFont = deriveAWTFont(font);
        Character character = getCharacter(awtFont, font, code);

        AffineTransform textTransform = textRenderingMatrix.createAffineTransform();
        // Flips the y axis from PDF glyph space, where y points up, to AWT glyph outlines, where y
        // points down.
        textTransform.scale(1, -1);

        PDGraphicsState state = getGraphicsState();

        // check for unsupported functions
        if (null != state.getSoftMask()) {
            throw new UnsupportedOperationException("Soft masks are not supported.");
        }
        
        PDTextState textState = state.getTextState();
        RenderingMode renderMode = textState.getRenderingMode();
        // Invisible text produces no output at all.
        if (renderMode == RenderingMode.NEITHER) {
            // IGNORE
        } else if (renderMode == RenderingMode.FILL) {
            // Only a rectangle-or-area test of the whole glyph outline is made: a glyph fully
            // outside is dropped, one fully inside is buffered, and one that straddles the clip
            // falls back.
            ClippingType clippingResult = getClippingResult(textTransform.createTransformedShape(awtFont.getGlyphOutline(code)));
            if (clippingResult == ClippingType.ALL_OUTSIDE) {
                // IGNORE 
            } else if (clippingResult == ClippingType.CLIPPED) { 
                // clipping is not supported
                throw new UnsupportedOperationException("Glyph clipping is not supported.");
            } else {
                Composite comp = state.getNonStrokingJavaComposite();
                Paint paint = getPaint(state.getNonStrokingColor());
                // The character is buffered with the current graphics, non-stroking composite and
                // paint, so it is drawn with the fill colour in effect at this point.
                mTextBuffer.addCharacter(getGraphics(), character, awtFont, textTransform, comp, paint);
            }
        } else {
            // Stroke, clip and combined modes all fall back to the base drawer.
            throw new UnsupportedOperationException("Only 'fill' glyph rendering mode is supported.");
        }
    }

    public void flushText() throws IOException {
        mTextBuffer.flushBuffer(getGraphics());
    }

    /**
     * Looks up the AWT font in the shared cache and creates and stores it on a miss. embedFont is
     * called on every glyph, and the extension is present here because this is reached only from
     * the text path.
     */
    private PDFontAWT deriveAWTFont(PDFont font) {
        PDFontAWT awtFont = mSharedDocument.getAWTFont(font);
        if (awtFont == null) {
            awtFont = PDFontAWT.getInstance(font);
            mSharedDocument.addAWTFont(font, awtFont);
        }
        getPDFBoxG2DExtension().embedFont(awtFont);
        
        return awtFont;
    }

    /**
     * A null unicode or a code the font cannot display adds nothing. A value longer than one char,
     * for example a ligature mapped to "fi", throws FontRuntimeException, which the text path
     * turns into a fallback.
     */
    protected void addMapping(PDFontAWT awtFont, String unicode, int code) {
        if (unicode != null && awtFont.canDisplay(code)) {
            if (unicode.length() == 1) {
                char charValue = unicode.charAt(0);
                awtFont.addMapping(code, charValue);
            } else {
                throw new FontRuntimeException("Glyphs with multiple unicode values are not supported.");        
            }
        }
    }

    /**
     * U+FFFD serves as the "unknown" marker whether it comes from an undisplayable code or from
     * codeToChar itself; either way a FontRuntimeException sends the glyph to the fallback.
     */
    protected Character getCharacter(PDFontAWT awtFont, PDFont font, int code) {
        char character;
        if (awtFont.canDisplay(code)) {
            character = awtFont.codeToChar(code);
        } else {
            character = (char)0xFFFD;
        }

        if (character == 0xFFFD)
            throw new FontRuntimeException("Unable to determine an unicode character for glyph code " + String.valueOf(code) + " (font: " + font.toString() + ").");
        
        return character;
    }

    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        // A null image is ignored without touching the graphics.
        if (pdImage == null) {
            return;
        }

        Graphics2D graphics = getGraphics();

        ImageMode imageMode = getPreferredMode(pdImage);
        // The preferred mode and speed hints apply only to this one image; the cloned hints are
        // restored in finally.
        RenderingHints hints = (RenderingHints) graphics.getRenderingHints().clone();
        try {
            graphics.setRenderingHint(ImageConverterTool.KEY_IMAGE_PREFERRED_MODE, imageMode);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

            super.drawImage(pdImage);
        } finally {
            graphics.setRenderingHints(hints);
        }
    }

    /**
     * Stencil masks with a bit depth other than 1 always get ORIGINAL. DeviceGray gives
     * BLACK_WHITE at 1 bit and GRAYSCALE otherwise, so 8 bits gives GRAYSCALE. An indexed image at
     * 1 bit gives BLACK_WHITE if its palette is black and white and BICOLOR otherwise. At more
     * bits it gives GRAYSCALE if the palette is grey and ORIGINAL otherwise. Any other colour
     * space gives ORIGINAL.
     */
    private ImageMode getPreferredMode(PDImage pdImage) throws IOException {
        
        int bitsNum = pdImage.getBitsPerComponent();
        // image masks are handled as pure black&white images unless their bits per component value
        // differs from 1
        if (!pdImage.isStencil() || bitsNum == 1) {
            final PDColorSpace colorSpace = pdImage.getColorSpace();

            if (colorSpace instanceof PDDeviceGray) {
                return (bitsNum == 1) ? ImageMode.BLACK_WHITE : ImageMode.GRAYSCALE;            
            } else if (colorSpace instanceof PDIndexed) {

                IndexedColorSpaceAdapter adapter = new PDIndexAdapter((PDIndexed)colorSpace);
                if (bitsNum == 1) {
                    return ImageConverterTool.isBlackAndWhite(adapter) ? ImageMode.BLACK_WHITE : ImageMode.BICOLOR;
                } else {
                    return ImageConverterTool.isGrayscale(adapter, bitsNum) ? ImageMode.GRAYSCALE : ImageMode.ORIGINAL;
                }
            }
            
        }
        return ImageMode.ORIGINAL;
    }

    /**
     * Lets ImageConverterTool read an indexed palette through PDFBox's colour space.
     */
    private static class PDIndexAdapter implements IndexedColorSpaceAdapter {
        private final PDIndexed mIndexedColorSpace;

        private PDIndexAdapter(PDIndexed colorSpace) {
            mIndexedColorSpace = colorSpace;
        }

        @Override
        public float[] toRGB(int value) throws IOException {
            // The index is scaled by 1/255 before conversion; for example, 255 is passed as 1.0.
            float[] comps = new float[] { (float)value / 255.0f };
            return mIndexedColorSpace.toRGB(comps);
        }

        @Override
        public int maxIndex() throws IOException {
            // TODO: this assumes, that pixel coding is done in the 0..255 range, while the index belongs to the 0..color table length range
            // we need to fix this
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Replaces the graphics clip with the PDF's current clipping path and returns the previous
     * clip so the caller can restore it. An empty clipping path becomes an empty rectangle, so
     * nothing is painted.
     */
    private Shape setClip(Graphics2D graphics) {
        Shape originalClip = graphics.getClip();
        Area clippingPath = getGraphicsState().getCurrentClippingPath();
        if (clippingPath.getPathIterator(null).isDone()) {
            // all is clipped => use an empty rectangle
            graphics.setClip(new Rectangle());
        } else {
            graphics.setClip(clippingPath);
        }
        return originalClip;
    }

    /**
     * A rectangular clip is tested on bounding boxes only. Any other clip uses Area boolean
     * operations on clones of the glyph area, because the Area overloads of isAllInside and
     * isAllOutside modify their first argument.
     */
    protected ClippingType getClippingResult(Shape glyphShape) {
        Area clippingArea = getGraphicsState().getCurrentClippingPath();
        if (clippingArea.isRectangular()) {
            Rectangle2D clippingBounds = clippingArea.getBounds2D();
            Rectangle2D glyphBounds = glyphShape.getBounds2D();

            if (isAllInside(glyphBounds, clippingBounds)) {
                return ClippingType.ALL_INSIDE;
            } else if (isAllOutside(glyphBounds, clippingBounds)) {
                return ClippingType.ALL_OUTSIDE;
            } else {
                return ClippingType.CLIPPED;
            }
        } else {
            Area glyphArea = new Area(glyphShape);
            if (isAllInside((Area)glyphArea.clone(), clippingArea)) {
                return ClippingType.ALL_INSIDE;
            } else if (isAllOutside((Area)glyphArea.clone(), clippingArea)) {
                return ClippingType.ALL_OUTSIDE;
            } else {
                return ClippingType.CLIPPED;
            }
        }
    }

    private boolean isAllOutside(Area glyphArea, Area clippingArea) {
        // Modifies glyphArea in place; an empty intersection means no part of the glyph is
        // visible.
        glyphArea.intersect(clippingArea);
        return glyphArea.isEmpty();
    }

    private boolean isAllInside(Area glyphArea, Area clippingArea) {
        // Modifies glyphArea in place; nothing left after subtracting the clip means the glyph
        // lies wholly inside it.
        glyphArea.subtract(clippingArea);
        return glyphArea.isEmpty();
    }

    /**
     * Touching edges count as outside; for example, a clip starting at x 10 and a glyph ending at
     * x 10 share no area.
     */
    private boolean isAllOutside(Rectangle2D glyphBounds, Rectangle2D clippingBounds) {
        return (clippingBounds.getMinX() >= glyphBounds.getMaxX() ||
                clippingBounds.getMinY() >= glyphBounds.getMaxY() ||
                clippingBounds.getMaxX() <= glyphBounds.getMinX() ||
                clippingBounds.getMaxY() <= glyphBounds.getMinY());
    }

    /**
     * Edges may coincide. For example, with the clip (0,0)-(100,100), the glyph (10,10)-(20,30) is
     * inside, while (90,10)-(110,30) is neither inside nor outside and is reported as CLIPPED.
     */
    private boolean isAllInside(Rectangle2D glyphBounds, Rectangle2D clippingBounds) {
        return (clippingBounds.getMinX() <= glyphBounds.getMinX() &&
                clippingBounds.getMinY() <= glyphBounds.getMinY() &&
                clippingBounds.getMaxX() >= glyphBounds.getMaxX() &&
                clippingBounds.getMaxY() >= glyphBounds.getMaxY());
    }
}
