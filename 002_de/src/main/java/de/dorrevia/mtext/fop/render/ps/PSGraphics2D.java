/*
 * Extends the FOP PostScript Graphics2D so that Java2D drawing is written as PostScript with this
 * renderer's fonts, image hooks and device resolution. Text from drawString is resolved to a FOP
 * typeface, converted to PostScript show strings by writeText, and each font change goes through
 * selectFont so the page resource tracker sees it. The glyph-vector path goes the other way: glyph
 * codes are mapped back to characters with the handler's CMAP holder so the superclass can emit
 * them as text. The three inner classes are plugged in as rendering-hint extensions by
 * makeG2DExtensions and forward glyph and image calls back into the enclosing graphics object.
 */
package de.dorrevia.mtext.fop.render.ps;

import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageG2DExtension;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageRenderingHints;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxRenderingHints;

import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.fop.fonts.FontDecoration;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.MultiByteFont;
import org.apache.fop.fonts.SingleByteFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.FakeAWTFont;
import org.apache.fop.fonts.awt.FontWithTriplet;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.ps.PSFontUtils;
import org.apache.fop.render.ps.PSRenderingUtil;
import org.apache.fop.util.HexEncoder;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.AdditionalRenderingHints;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.ps.PSGenerator;
import org.apache.xmlgraphics.ps.PSResource;

public class PSGraphics2D extends org.apache.fop.render.ps.PSGraphics2D
{

    /**
     * Since the implemented extensions beeing handled by {@link #drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)}
     * we only have to support {@link org.apache.xmlgraphics.image.loader.impl.ImageRendered} flavor.
     */
    private static final ImageFlavor[] AFPBOX_SUPPORTED_IMAGE_FLAVORS = new ImageFlavor[] {ImageFlavor.RENDERED_IMAGE };

    public PSGraphics2D(boolean textAsShapes, PSGenerator gen, PSGenerator resourceGen, String resourcePrefix, PSDocumentHandler handler)
    {
        super(textAsShapes, gen, resourceGen, resourcePrefix, handler);
        // The CMAP holder comes from the document handler and is what convertGlyphVectorToChars
        // uses to turn AWT glyph codes back into characters.
        mAwtCMAPHolder = handler.getAwtCMAPHolder();
    }

    /**
     * Maps each extension rendering-hint key to an inner-class adapter bound to this graphics
     * object; the LinkedHashMap keeps the keys in the order they are inserted here.
     */
    protected Map<RenderingHints.Key, Object> makeG2DExtensions()
    {
        Map<RenderingHints.Key, Object> g2dExtensions = new LinkedHashMap<RenderingHints.Key, Object>();
        g2dExtensions.put(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION, new PDFBoxG2DExtensionPS());
        g2dExtensions.put(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION, new AFPImageG2DExtensionPS());
        g2dExtensions.put(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION, new PCLImageG2DExtensionPS());
        return g2dExtensions;
    }

    @Override
    public void setGraphicContext(GraphicContext c)
    {
        super.setGraphicContext(c);
        // Set after the superclass call so the hint lands in the new context; 72 divided by the
        // target resolution gives points per device pixel, e.g. 300 dpi yields 0.24.
        setRenderingHint(AdditionalRenderingHints.KEY_PIXEL_SIZE_IN_DEVICE, 72.0 / documentHandler.getUserAgent().getTargetResolution());
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        StringBuffer text = new StringBuffer();
        for (char ch = iterator.first(); ch != '\uFFFF'; ch = iterator.next())
        {
            text.append(iterator.current());
        }

        Font awtFont = gc.getFont();
        float fontSize = awtFont.getSize2D();
        // FOP font instances are keyed by size in millipoints, so 12.5 pt becomes 12500.
        int fontSizeMpt = (int)(fontSize * 1000);
        FontTriplet triplet = null;
        if (awtFont instanceof FontWithTriplet)
        {
            triplet = ((FontWithTriplet)awtFont).getFontTriplet();
        }
        else
        {
            // Plain AWT fonts are described by family, italic or normal style, and weight 700 when
            // bold, otherwise 400.
            String style = awtFont.isItalic() ? "italic" : "normal";
            int weight = awtFont.isBold() ? 700 : 400;
            triplet = new FontTriplet(awtFont.getFamily(), style, weight);
        }
        // Falls back to the default font key when no registered font matches the triplet.
        String fontKey = documentHandler.getFontInfo().getInternalFontKeyOrDefault(triplet);
        Typeface tf = (Typeface)documentHandler.getFontInfo().getFonts().get(fontKey);
        tf = FontUtil.getTypeface(tf);
        SingleByteFont singleByteFont = null;
        if (tf instanceof SingleByteFont)
        {
            singleByteFont = (SingleByteFont)tf;
        }
        org.apache.fop.fonts.Font font = documentHandler.getFontInfo().getFontInstance(triplet, fontSizeMpt);
        AffineTransform trans = getTransform();
        // A matrix is only concatenated when it differs from the generator's current state and is
        // not the identity.
        boolean newTransform = gen.getCurrentState().checkTransform(trans) && !trans.isIdentity();
        String fontName = PSFontUtils.getEmbedFontName(fontKey, tf);
        try
        {
            gen.saveGraphicsState();
            if (newTransform)
            {
                gen.concatMatrix(trans);
            }
            gen.useColor(gc.getColor());
            gen.writeln("BT");
            selectFont(fontName, fontSize);
            // The text matrix flips the y axis so that glyphs drawn in Java2D's downward y space
            // come out upright at (x, y).
            gen.writeln("1 0 0 -1 " + gen.formatDouble(x) + " " + gen.formatDouble(y) + " Tm");
            int textLen = text.length();
            if (singleByteFont != null && singleByteFont.isMulticoded())
            {
                // split the text into runs sharing the same 256-glyph encoding and switch the font per run
                int start = 0;
                int currentEncoding = -1;
                for (int i = 0; i < textLen; i++)
                {
                    char c = text.charAt(i);
                    char mapped = tf.mapChar(c, 0);
                    // Each encoding holds 256 glyph slots, so a mapped code of 321 falls in
                    // encoding 1 and selects the font named with the suffix "_1", while codes
                    // below 256 use the base font name.
                    int encoding = mapped / 256;
                    if (currentEncoding != encoding)
                    {
                        // Nothing has been collected before the first character, so only later
                        // encoding changes flush the previous run.
                        if (i > 0)
                        {
                            writeText(text.toString(), start, i - start, font, tf instanceof MultiByteFont);
                        }
                        if (encoding == 0)
                        {
                            selectFont(fontName, fontSize);
                        }
                        else
                        {
                            selectFont(fontName + "_" + Integer.toString(encoding), fontSize);
                        }
                        currentEncoding = encoding;
                        start = i;
                    }
                }
                // The last run is flushed after the loop because no later encoding change would
                // write it.
                writeText(text.toString(), start, textLen - start, font, tf instanceof MultiByteFont);
            }
            else
            {
                selectFont(fontName, fontSize);
                writeText(text.toString(), 0, textLen, font, tf instanceof MultiByteFont);
            }
            gen.writeln("ET");
            // The iterator is rewound so that underlining is decided from the attributes of the
            // first character only.
            iterator.first();
            Object charUnderlined = iterator.getAttribute(java.awt.font.TextAttribute.UNDERLINE);
            if (java.awt.font.TextAttribute.UNDERLINE_ON.equals(charUnderlined))
            {
                Rectangle2D rect = FontDecoration.getUnderliningDimension(x, y, font, text
                    .toString());
                // Underline dimensions are in millipoints and are divided by 1000 to give points.
                gen.useLineWidth(rect.getHeight() / 1000.0);
                gen.writeln("newpath");
                gen.writeln(x + " " + rect.getY() / 1000.0 + " moveto");
                gen.writeln(rect.getWidth() / 1000.0 + " 0 rlineto");

                gen.writeln("stroke");
            }
            gen.restoreGraphicsState();
        }
        catch (IOException ioe)
        {
            // drawString cannot throw IOException, so generator errors are rethrown unchecked.
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Writes the characters from start to start plus len of the full text as one PostScript string
     * followed by show. A character the font lacks is swapped for FontUtil's replacement, with the
     * PS utility's replacement character as its fallback; a missing character with no replacement,
     * or a replacement the font also lacks, throws FontRuntimeException. Multi-byte fonts get the
     * whole mapped code hex-encoded, whereas single-byte fonts get only the code modulo 256,
     * matching the per-encoding font chosen in drawString: a mapped 321 is written as 65.
     */
    private void writeText(String text, int start, int len, org.apache.fop.fonts.Font font, boolean multiByte) throws IOException
    {
        int end = start + len;
        int initialSize = text.length() * 2;
        StringBuffer accText = new StringBuffer(initialSize);
        StringBuffer sb = new StringBuffer(initialSize);
        for (int i = start; i < end; i++)
        {
            char orgChar = text.charAt(i);
            boolean hasChar = font.hasChar(orgChar);
            if (!hasChar)
            {
                Character replacement = FontUtil.getReplacementCharacter(orgChar, documentHandler
                    .getPSUtil().getReplacementCharacter(),
                    new FontUtil.CharProvider[] {new FontUtil.FOPCharProvider(font)});
                if (replacement == null)
                {
                    throw FontRuntimeException.missingCharacter(font.getFontTriplet().toString(),
                        orgChar, text.toString());
                }
                hasChar = font.hasChar(replacement);
                if (!hasChar)
                {
                    throw FontRuntimeException.missingReplacementCharacter(font.getFontTriplet()
                        .toString(), orgChar, replacement, text.toString());
                }
                orgChar = replacement;
            }
            char ch = font.mapChar(orgChar);
            char codepoint = (char)(ch % 256);
            if (multiByte)
            {
                accText.append(HexEncoder.encode(ch));
            }
            else
            {
                PSGenerator.escapeChar(codepoint, accText);
            }
        }
        // The accumulated characters are wrapped into sb as a PostScript string literal, with the
        // multi-byte flag passed on.
        PSRenderingUtil.writePostScriptString(sb, accText, multiByte);
        sb.append(" show");
        gen.writeln(sb.toString());
    }

    /**
     * Sets the current PostScript font and records the font's resource as used on this page; every
     * font switch in drawString goes through here.
     */
    private void selectFont(String fontName, float size) throws IOException
    {
        gen.useFont("/" + fontName, size);
        PSResource res = documentHandler.getPSResourceForFont(fontName);
        gen.getResourceTracker().notifyResourceUsageOnPage(res);
    }

    /**
     * Starts from the internal conversion and returns it unchanged when it holds no characters.
     * When no typeface can be found, every character is reported unsupported. Otherwise each glyph
     * code is mapped back to a character, and that character is checked against the typeface.
     * Glyph index 0 means the typeface cannot show it, so the slot becomes U+FFFD and keeps its
     * earlier advance. Found glyphs get an advance of the width at size 1000 divided by one
     * million, e.g. 600000 becomes 0.6.
     */
    protected AbstractGraphics2D.CharactersWithMetrics convertGlyphVectorToChars(GlyphVector glyphVector)
    {
        AbstractGraphics2D.CharactersWithMetrics result = internalConvertGlyphVectorToChars(glyphVector, false);

        int resultLength = result.chars.length;
        if (resultLength == 0)
        {
            return result;
        }

        Font awtFont = glyphVector.getFont();
        Typeface typeface = getTypefaceForAWTFont(awtFont);
        if (typeface == null)
        {
            return makeUnsupportedCharsWithAdvances(resultLength);
        }

        for (int i = 0; i < resultLength; i++)
        {
            char c = mAwtCMAPHolder.convertGlyphToChar(awtFont, glyphVector.getGlyphCode(i));
            int glyphIndex = typeface.mapChar(c,0);
            if (glyphIndex == 0)
            {
                result.chars[i] = '\uFFFD';
            }
            else
            {
                result.chars[i] = c;
                float width = typeface.getWidth(glyphIndex, 1000) / 1000000f;
                result.advances[i] = new Point2D.Float(width, 0);
            }
        }

        return result;
    }

    /**
     * Fonts created with a triplet are looked up by that triplet at size 1000, while other AWT
     * fonts go through the font info's AWT lookup; either way the metrics are cast to Typeface.
     */
    private Typeface getTypefaceForAWTFont(Font awtFont)
    {
        if (awtFont instanceof FakeAWTFont)
        {
            FontTriplet triplet = ((FakeAWTFont)awtFont).getFontTriplet();
            org.apache.fop.fonts.Font font = documentHandler.getFontInfo().getFontInstance(triplet, 1000);
            return (Typeface)font.getFontMetrics();
        }
        else
        {
            return (Typeface)documentHandler.getFontInfo().getFontInstanceForAWTFont(awtFont)
                .getFontMetrics();
        }
    }

    /**
     * Forwards glyph-vector filling and stroking to the enclosing graphics object; font embedding
     * is not available and final colour is reported as unsupported.
     */
    private final class PDFBoxG2DExtensionPS implements PDFBoxG2DExtension
    {
        public void strokeGlyphVector(GlyphVector glyphVector)
        {
            PSGraphics2D.this.strokeGlyphVector(glyphVector);
        }

        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PSGraphics2D.this.fillGlyphVector(glyphVector);
        }

        public void fillGlyphVectorForStroke(GlyphVector glyphVector)
        {
            PSGraphics2D.this.fillGlyphVectorForStroke(glyphVector);
        }

        @Override
        public void embedFont(Font awtFont)
        {
            throw new UnsupportedOperationException("Not implemented yet.");
        }

        @Override
        public boolean isFinalColorSupported()
        {
            return false;
        }
    }

    /**
     * Lets AFP image drawing reuse this graphics object: glyph vectors are filled directly,
     * embedded AFP fonts are refused, and only rendered-image flavors are offered.
     */
    private final class AFPImageG2DExtensionPS implements AFPImageG2DExtension
    {
        @Override
        public void fillGlyphVector(GlyphVector gv)
        {
            PSGraphics2D.this.fillGlyphVector(gv);
        }

        @Override
        public boolean supportsEmbeddedAFPFonts()
        {
            return false;
        }

        @Override
        public void embedAFPFont(AFPImageG2DExtension.AFPImageFontDataProvider fontDataProvider)
            throws IOException
        {
            throw new IllegalStateException("Font embedding not supported.");
        }

        @Override
        public ImageFlavor[] getSupportedFOPImageFlavors()
        {
            return AFPBOX_SUPPORTED_IMAGE_FLAVORS;
        }

        @Override
        public void drawFOPImage(Image image, Rectangle2D rectangle, Map<Object, Object> hints)
            throws IOException
        {
            // The cast relies on the image being of the rendered-image flavor advertised by
            // getSupportedFOPImageFlavors.
            RenderedImage renderedImage = ((ImageRendered)image).getRenderedImage();

            // Scales image pixels onto the target rectangle and moves them to its corner: a 200 by
            // 100 pixel image placed in a 50 by 25 rectangle at (10, 20) gets scale 0.25 on both
            // axes and offset (10, 20).
            AffineTransform transform = new AffineTransform(rectangle.getWidth() / (double)renderedImage.getWidth(), 0, 0, rectangle.getHeight() / (double)renderedImage.getHeight(),
                rectangle.getMinX(), rectangle.getMinY());
            drawRenderedImage(renderedImage, transform);
        }
    }

    /**
     * Fills PCL glyph vectors through the enclosing graphics object; embedded PCL fonts are
     * reported as unsupported and embedding throws.
     */
    private final class PCLImageG2DExtensionPS implements PCLImageG2DExtension
    {
        @Override
        public void fillGlyphVector(GlyphVector gv)
        {
            PSGraphics2D.this.fillGlyphVector(gv);
        }

        @Override
        public boolean supportsEmbeddedPCLFonts()
        {
            return false;
        }

        @Override
        public void embedPCLFont(PCLFontAWT awtFont)
        {
            throw new UnsupportedOperationException("Not implemented yet.");
        }
    }
}
