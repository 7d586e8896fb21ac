package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLCharacterDefinitionBitmapped;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLAbsoluteDirection;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCharacterFillMode;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLPenUp;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLPlotAbsolute;
import de.dorrevia.mtext.fop.render.pcl.fonts.HPGLFontMapper;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontAwtRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;
import de.dorrevia.mtext.fop.render.pcl.fonts.SoftFontCollectionAwtRaster;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageG2DExtension;
import de.dorrevia.mtext.format.extensions.afp.afpbox.g2d.AFPImageRenderingHints;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts.PCLFontAWT;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageG2DExtension;
import de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d.PCLImageRenderingHints;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLHatchPaint;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLRasterFillPaint;
import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPattern;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPatternPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLShadingPaint;
import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxRenderingHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.fop.fonts.FontDecoration;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.awt.GlyphVectorOutlineOnly;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.render.pcl.PCLRenderingUtil;
import org.apache.fop.render.pdf.common.ImageConverterTool;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.java2d.AbstractGraphics2D;
import org.apache.xmlgraphics.java2d.AdditionalRenderingHints;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.util.TransformUtil;
import org.apache.xmlgraphics.util.UnitConv;
import org.apache.xmlgraphics.util.workaround.G2DWorkaroundUtil;

/**
 * Graphics2D implementation that produces PCL/HP-GL sequences.
 */
public class PCLGraphics2DHpgl extends org.apache.fop.render.pcl.PCLGraphics2DHpgl
{
    private HPGLFontMapper mFontMapper;
    private PCLDocumentHandler mDocumentHandler;
    private PCLPainter mPainter;

    public PCLGraphics2DHpgl(PCLDocumentHandler handler, PCLPainter painter)
    {
        // Every graphics built through this public constructor starts with its own empty
        // HPGLState; only create() shares one.
        this(handler, painter, new HPGLState());
    }

    private PCLGraphics2DHpgl(PCLDocumentHandler handler, PCLPainter painter, HPGLState state)
    {
        super(handler, painter, state);

        mDocumentHandler = handler;
        mPainter = painter;
        mAwtCMAPHolder = mDocumentHandler.getAwtCMAPHolder();
        mFontMapper = mDocumentHandler.getHpglFontMapper();
    }

    /**
     * Copy constructor.
     */
    private PCLGraphics2DHpgl(PCLGraphics2DHpgl src)
    {
        // The HPGLState instance is shared with the source rather than copied, so graphics made by
        // create() and their parent all see one cache of last direction, font and triplet. The
        // graphic context, by contrast, is cloned, so transform and clip changes on the copy do
        // not reach the parent.
        this(src.mDocumentHandler, src.mPainter, src.getHPGLState());
        setGraphicContext((GraphicContext)src.getGraphicContext().clone());
    }

    /** {@inheritDoc} */
    @Override
    public Graphics create()
    {
        return new PCLGraphics2DHpgl(this);
    }

    @Override
    protected HPGLState getHPGLState()
    {
        return (HPGLState)super.getHPGLState();
    }

    protected Map<RenderingHints.Key, Object> makeG2DExtensions()
    {
        Map<RenderingHints.Key, Object> g2dExtensions = new LinkedHashMap<>();
        g2dExtensions.put(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION, new PDFBoxG2DExtensionPCL());
        g2dExtensions.put(AFPImageRenderingHints.KEY_AFP_IMAGE_G2D_EXTENSION, new AFPImageG2DExtensionPCL());
        g2dExtensions.put(PCLImageRenderingHints.KEY_PCL_IMAGE_G2D_EXTENSION, new PCLImageG2DExtensionPCL());
        return g2dExtensions;
    }

    /** {@inheritDoc} */
    @Override
    public void setGraphicContext(GraphicContext c)
    {
        super.setGraphicContext(c);
        // Set after the new context is installed so the hint lands in it. At 300 dpi one device
        // pixel is 72 / 300 = 0.24 pt.
        this.setRenderingHint(AdditionalRenderingHints.KEY_PIXEL_SIZE_IN_DEVICE,
                72.0 / this.mDocumentHandler.getPCLGenerator().getRasterGraphicResolution());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        try
        {
            PCLGenerator gen = mDocumentHandler.getPCLGenerator();
            StringBuilder text = new StringBuilder(PCLRenderUtil.iteratorToString(iterator));

            // Get font. Because it is much more complicated to render with Graphics2D
            // when a text has several color changes in it (would require to layout
            // each substring on its own), we don't handle the color setting of
            // each AttributedCharacterIterator run here, but obtain the current
            // color when drawing the text.

            AffineTransform at = getTransform();
            Font awtFont = getFont();
            FontTriplet triplet = getFontTriplet(awtFont);
            Typeface typeface = mFontMapper.getFont(awtFont, triplet, at);
            if (typeface == null)
            {
                // If we don't have a FOP font, we just use Graphics2D.

                FontRenderContext frc = getFontRenderContext();
                GlyphVector glyphVector = awtFont.createGlyphVector(frc, text.toString());
                if (glyphVector instanceof GlyphVectorOutlineOnly)
                {
                    fill(glyphVector.getOutline(x, y));
                    return;
                }

                drawGlyphVector(glyphVector, x, y);
                return;
            }

            // Detect the codepage(s)

            PCLRenderUtil renderUtil = mDocumentHandler.getRenderUtil();
            // One-element array used as an out-parameter; detectCodepages sets it when it wrote
            // new characters.
            boolean[] newCharsWritten = new boolean[1];
            // For a uniform scale s the determinant is s squared, so this recovers s. Rotation
            // does not change it.
            double scale = Math.sqrt(Math.abs(at.getDeterminant()));
            // Font size in millipoints after scaling: 12 pt at scale 1.5 gives 18000.
            int fontSize = (int)Math.round(awtFont.getSize2D() * scale * 1000);

            Character replacement = mDocumentHandler.getPCLUtil().getReplacementCharacter();
            ArrayList<PCLCodepage> charactersCodepages = renderUtil.detectCodepages(mDocumentHandler, typeface,
                    triplet.toString(), fontSize, text, newCharsWritten, replacement);

            // If new characters have been written, reset the HP-GL/2 environment

            if (newCharsWritten[0])
            {
                // The reset is written before any HP-GL/2 text commands for this run.
                gen.resetHpglEnvironment(false);
            }

            // Analyze font

            Typeface mainFont = CombinedFont.extractMainFont(typeface);
            // Thrown as a runtime exception, so it is not caught by the handlers below and reaches
            // the caller.
            if (!(mainFont instanceof PCLTypeface))
            {
                throw new FontRuntimeException("Font '" + triplet.getName()
                        +"' is not properly configured! Assigned font '" + mainFont.getFontName() + "' ("
                        + mainFont.getClass().getName() + ") cannot be use as a pcl font.");
            }
            PCLTypeface mainPCLFont = (PCLTypeface)mainFont;
            // The alternate font may be null; if present it must be a PCLSoftFontAwtRaster or the
            // cast fails.
            PCLSoftFontAwtRaster alternateFont = (PCLSoftFontAwtRaster)CombinedFont.extractAlternateFont(typeface);

            // Select color for hpgl text

            boolean colorChanged = this.selectHpglColor(this.getColor());
            if (colorChanged && ! gen.getPclUtil().isPCL5CEnabled())
            {
                // Use inverted color mode, so we actually draw in the selected color
                // Do not use this in PCL5c mode, because in this case it has the inverse effect on solid colors

                gen.writeHPGLCommand(new HPGLCharacterFillMode(2));
            }

            // Transform text origin to page position

            Point2D textOrigin = new Point2D.Double(x, y);
            // Transforms the origin in place into device space before the logical page conversion.
            at.transform(textOrigin, textOrigin);
            PCLRenderingUtil.convertToLogicalPagePt(textOrigin, mPainter.getCurrentPageDefinition(), 0);

            // Calculate logical left glyph offset, if necessary

            double leftOffsetPoint = 0;
            int leftOffsetCharPix;
            if (mDocumentHandler.isHpglLeftOffsetCorrection())
            {
                PCLTypeface currentFont = null;

                // With no codepages detected no offset correction is made and leftOffsetPoint
                // stays 0.
                if (charactersCodepages.size() > 0)
                {
                    // A null first entry means the first character is not in the main font.
                    if (charactersCodepages.get(0) == null && alternateFont != null)
                    {
                        // The character is missing in the main font, so we use the alternative font,
                        // because layouting was done for this font

                        currentFont = alternateFont;
                    }
                    else
                    {
                        currentFont = mainPCLFont;
                        // Sets the first character's codepage on the main font for this size
                        // before its soft font is queried below.
                        mainPCLFont.setCodepage(fontSize, charactersCodepages.get(0));
                    }

                    if (currentFont instanceof PCLSoftFontAwtRaster)
                    {
                        SoftFontCollectionAwtRaster sftcol = ((PCLSoftFontAwtRaster)currentFont).getSoftFont(fontSize);
                        char firstChar = text.charAt(0);

                        if (!sftcol.hasChar(firstChar))
                        {
                            throw new FontRuntimeException("Character '" + firstChar +"' ("
                                    + Integer.toHexString(firstChar) + ") is missing in the font '"
                                    + currentFont.getFontName() + "'.");
                        }

                        PCLSoftFont.PCLCharacter pclChar = sftcol.getSoftFontCommand().getCharacter(firstChar);
                        PCLCharacterDefinitionBitmapped charData
                                = (PCLCharacterDefinitionBitmapped)pclChar.getCharData();
                        leftOffsetCharPix = charData.getLeftOffset();


                        // Characters might have a left offset because of the way how they are represented by the
                        // soft font data. It seems that a soft font conversion tries to optimize a big box around
                        // a character by moving the character data to some place around the left offset. The
                        // AWT renderer support does not correctly use the left offset however when computing and
                        // rendering the string, because for this kind of font, the character resembled by the
                        // given box is used without shifting. Therefore, we calculate the left offsets here and
                        // will correct the cursor position.

                        leftOffsetPoint = (float)leftOffsetCharPix / sftcol.getSoftFontCommand().getResolutionX() * 72f;
                    }
                }
            }

            // Set text position

            setTextCursorPosition(gen, at, textOrigin, leftOffsetPoint);

            // Do actual rendering

            renderUtil.renderText(charactersCodepages, gen, text.toString(), mainPCLFont, alternateFont, fontSize,
                    triplet, 0, 0, null, true);

            // Render underline

            iterator.first();
            // Underline is taken from the first character's attribute only and applies to the
            // whole string.
            Object charUnderlined = iterator.getAttribute(TextAttribute.UNDERLINE);
            if (TextAttribute.UNDERLINE_ON.equals(charUnderlined))
            {
                // The underline is filled in user space, so its metrics use the unscaled font size.
                org.apache.fop.fonts.Font fopFont = mDocumentHandler.getFontInfo().getFontInstance(triplet,
                        Math.round(awtFont.getSize2D() * 1000));
                Rectangle2D rect = FontDecoration.getUnderliningDimension(x, y, fopFont, text.toString());

                // Convert from font size units to user units by dividing by 1000

                rect.setRect(rect.getX() / 1000d, rect.getY() / 1000d, rect.getWidth() / 1000d, rect.getHeight() / 1000d);
                // The underline is always filled black, and the current color stays black
                // afterwards.
                this.setColor(Color.BLACK);
                this.fill(rect);
            }
        }
        catch (IOException e)
        {
            Debug.reportException("IOException in PCLGraphics2DHpgl.drawString", e);
        }
        catch (UnsupportedValueException e)
        {
            Debug.reportException("UnsupportedValueException in PCLGraphics2DHpgl.drawString", e);
        }
    }

    /**
     * Set a correct cursor position on the page to start text rendering.
     */
    private void setTextCursorPosition(PCLGenerator gen, AffineTransform at, Point2D textOrigin, double leftOffsetPoint)
            throws IOException, UnsupportedValueException
    {
        // run and rise give the baseline direction of the current transform; rise takes the
        // negated y shear.
        double run = at.getScaleX();
        double rise = -at.getShearY();

        // Correct text origin for glyph offset and write as logical page position

        double invLength = 1 / Math.sqrt(run * run + rise * rise);
        // Shifts the start along the baseline by the offset, using the unit direction vector.
        // Unrotated text at scale 2 has run 2, rise 0 and invLength 0.5, so x grows by exactly
        // leftOffsetPoint.
        double xPos = textOrigin.getX() + leftOffsetPoint * run * invLength;
        double yPos = textOrigin.getY() - leftOffsetPoint * rise * invLength;
        // Only the ratio of run and rise sets the direction, so the factor 1000 does not change
        // it.
        this.writeAbsoluteDirectionIfNeeded(new HPGLAbsoluteDirection(run * 1000, rise * 1000));
        // Pen up first, so moving to the text start draws no line.
        gen.writeHPGLCommand(new HPGLPenUp());
        gen.writeHPGLCommand(new HPGLPlotAbsolute(xPos, yPos));
    }

    private void writeAbsoluteDirectionIfNeeded(HPGLAbsoluteDirection direction) throws IOException,
            UnsupportedValueException
    {
        // Relies on HPGLAbsoluteDirection.equals to skip repeated DI commands. Because the state
        // is shared with created copies, a direction written by any of them counts as written for
        // all.
        if (!direction.equals(getHPGLState().mLastDirection))
        {
            mDocumentHandler.getPCLGenerator().writeHPGLCommand(direction);
            getHPGLState().mLastDirection = direction;
        }
    }

    /**
     * Not used when drawing or filling a string, because drawString is overwritten here.
     */
    protected AbstractGraphics2D.CharactersWithMetrics convertGlyphVectorToChars(GlyphVector glyphVector) {
        AbstractGraphics2D.CharactersWithMetrics result = this.internalConvertGlyphVectorToChars(glyphVector, false);

        int resultLength = result.chars.length;
        // An empty run needs no font lookup and is returned as is.
        if (resultLength == 0) {
            return result;
        }

        try {

            // Get the transformation of the glyphs in device space.


            AffineTransform glyphAt = this.getFullGlyphTransformInDevice(glyphVector, 0);
            Font awtFont = glyphVector.getFont();
            // invScale turns device-space widths back into glyph space. A uniform scale of 2 gives
            // a determinant of 4 and invScale 0.5.
            float invScale = 1.0F / (float) Math.sqrt(Math.abs(glyphAt.getDeterminant()));
            double scale = Math.sqrt(Math.abs(glyphAt.getDeterminant()));
            // Font size in millipoints of device space: 12 pt at scale 2 gives 24000.
            int fontSize = (int) Math.round(awtFont.getSize2D() * scale * 1000);

            // Characters already marked as missing are removed here in order to compute the correct
            // character positions. The variable convertTable contains the original index of each
            // remaining character in order to copy the metrics back to the result

            int[] convertTable = new int[result.chars.length];
            AbstractGraphics2D.CharactersWithMetrics validCharsWithMetrics = this.makeValidCharacters(result, convertTable);

            FontTriplet triplet = this.getFontTriplet(awtFont);
            Typeface typeface = mFontMapper.getFont(awtFont, triplet, glyphAt);
            if (typeface == null) {
                // Without a mapped font every character of the run is reported unsupported.
                return makeUnsupportedCharsWithAdvances(resultLength);
            }

            PCLRenderUtil renderUtil = mDocumentHandler.getRenderUtil();
            boolean[] newCharsWritten = new boolean[1];
            Character replacement = mDocumentHandler.getPCLUtil().getReplacementCharacter();
            ArrayList<PCLCodepage> charactersCodepages = renderUtil.detectCodepages(mDocumentHandler, typeface,
                    triplet.toString(), fontSize, new StringBuilder(new String(validCharsWithMetrics.chars)),
                    newCharsWritten, replacement);

            // If new characters have been written, reset the HP-GL/2 environment

            if (newCharsWritten[0])
            {
                mDocumentHandler.getPCLGenerator().resetHpglEnvironment(false);
            }

            // Calculate character advances. If we do have only one PCL code page for the whole run,
            // the whole string is encoded at once instead of character per character

            if (charactersCodepages.size() <= 1)
            {
                boolean codepageIsMissing = charactersCodepages.size() == 0 || charactersCodepages.get(0) == null;
                PCLCodepage codepage = codepageIsMissing ? PCLCodepage.ISO8859_1 : charactersCodepages.get(0);
                obtainCharactersWidth(typeface, fontSize, invScale, codepage, validCharsWithMetrics);
            }
            else
            {
                // This path reads one codepage entry per remaining character, so the list must be
                // as long as the filtered run.
                obtainCharactersWidth(typeface, fontSize, invScale, charactersCodepages, validCharsWithMetrics);
            }

            // Because certain characters were removed to obtain the correct metric results, we now copy
            // the characters and advances back to their original positions

            for (int i = 0; i < validCharsWithMetrics.chars.length; i++)
            {
                int index = convertTable[i];
                result.chars[index] = validCharsWithMetrics.chars[i];
                // A character marked as replacement has no width and keeps its glyph advance.
                if (validCharsWithMetrics.advances[i] != null)
                {
                    result.advances[index] = validCharsWithMetrics.advances[i];
                }
            }
            return result;
        }
        catch (IOException ioe) {
            Debug.reportException("IOException in PCLGraphics2DHpgl.convertGlyphVectorToString", ioe);
            // On failure the whole run is reported as unsupported instead of throwing, as with a
            // missing font above.
            return makeUnsupportedCharsWithAdvances(resultLength);
        }
        catch (UnsupportedValueException uve) {
            Debug.reportException("UnsupportedValueException in PCLGraphics2DHpgl.convertGlyphVectorToString", uve);
            return makeUnsupportedCharsWithAdvances(resultLength);
        }
    }

    /**
     * Encodes the whole character run at once, which is only possible when the same codepage is used.
     * This code should be only called when there is only one code page for the whole string.
     * @param typeface Main typeface used for the character run.
     * @param fontSize Font size.
     * @param invScale Scaling to apply in order to obtain the glyph advances.
     * @param codepage Codepage used for the whole character run.
     * @param result Characters whose advances are computed.
     * @throws UnsupportedEncodingException
     */
    private static final void obtainCharactersWidth(Typeface typeface, int fontSize, float invScale,
            PCLCodepage codepage, AbstractGraphics2D.CharactersWithMetrics result)
            throws UnsupportedEncodingException {

        String codePageName = codepage.getCodepage();
        // Indexing encoded by character position assumes the codepage encodes every character to
        // exactly one byte.
        byte[] encoded = codepage.encodeString(new String(result.chars));
        boolean isDynamicCharset = codePageName.startsWith("kwDynamicCharset");

        int resultLength = result.chars.length;
        for (int i = 0; i < resultLength; i++)
        {
            obtainSingleCharacterWidth(typeface, fontSize, invScale, isDynamicCharset, encoded[i], result, i);
        }
    }


    /**
     * Encodes character per character, which is able to handle a character run
     * with varying PCL codepages.
     * @param typeface Main typeface used for the character run.
     * @param fontSize Font size.
     * @param invScale Scaling to apply in order to obtain the glyph advances.
     * @param codepages Arraylist with a codepage instance for every character in the character run.
     * @param result Characters whose advances are computed.
     * @throws UnsupportedEncodingException Throws if a codepage encoding to obtain an array of bytes fails.
     */
    private static final void obtainCharactersWidth(Typeface typeface, int fontSize, float invScale,
            ArrayList<PCLCodepage> codepages, AbstractGraphics2D.CharactersWithMetrics result) throws UnsupportedEncodingException {

        int resultLength = result.chars.length;
        PCLCodepage codepage;
        for (int i = 0; i < resultLength; i++)
        {
            codepage = codepages.get(i) != null ? codepages.get(i) : PCLCodepage.ISO8859_1;
            String codePageName = codepage.getCodepage();
            byte[] encoded = codepage.encodeString(new String(result.chars, i, 1));
            boolean isDynamicCharset = codePageName.startsWith("kwDynamicCharset");
            obtainSingleCharacterWidth(typeface, fontSize, invScale, isDynamicCharset, encoded[0], result, i);
        }
    }

    private static void obtainSingleCharacterWidth(Typeface typeface, int fontSize, float invScale,
            boolean isDynamicCharset, byte encoded, AbstractGraphics2D.CharactersWithMetrics result, int offset) {
        // This bit of code exchanges unknown characters with the
        // U+FFFD Replacement Character.

        boolean isUknownChar = isDynamicCharset ? encoded == 0
                : encoded == 63 && result.chars[offset] != '?';

        if (isUknownChar) {
            result.chars[offset] = '\uFFFD';
        } else {
            // Dividing by 1000000 and then applying invScale gives a user-space advance. A metric
            // of 7200000 becomes 7.2, and with a device scale of 2 (invScale 0.5) an advance of
            // 3.6.
            float width = typeface.getTargetSpecificMetrics().getWidth(result.chars[offset], fontSize) / 1000000f;
            width *= invScale;
            result.advances[offset] = new Point2D.Float(width, 0);
        }
    }
    /**
     * Removes the characters marked with the U+FFFD Replacement Character from the CharactersWithMetrics instance.
     * The remaining characters are copied to a separate char array and their original positions in the
     * charsWithMetric array are stored in the convert table. This can later be used to copy the final advances
     * back to the original positions.
     * @param charsWithMetric Original characters.
     * @param convertTable (output) int buffer with the same length as the incoming charsWithMetric array containing
     * the original position of a character. Only entries between [0] and [returned characters count] are valid,
     * while the buffer may be longer.
     * @return Characters with missing characters removed and empty advances.
     */
    private AbstractGraphics2D.CharactersWithMetrics makeValidCharacters(
            AbstractGraphics2D.CharactersWithMetrics charsWithMetric, int[] convertTable)
    {
        char[] tempChars = new char[charsWithMetric.chars.length];
        int validCharacterCount = 0;

        for (int i = 0; i < charsWithMetric.chars.length; i++)
        {
            if (charsWithMetric.chars[i] != '\uFFFD')
            {
                tempChars[validCharacterCount] = charsWithMetric.chars[i];
                convertTable[validCharacterCount] = i;
                validCharacterCount++;
            }
        }

        char[] resultChars = new char[validCharacterCount];
        Point2D[] resultAdvances = new Point2D[validCharacterCount];

        System.arraycopy(tempChars, 0, resultChars, 0, validCharacterCount);
        return new AbstractGraphics2D.CharactersWithMetrics(resultChars, resultAdvances);
    }

    /**
     * Determines the FontTriplet instance for a given font. If the font is the same as the last one being requested,
     * the same FontTriplet instance will be returned as instanciated with the request before and no conversion to a
     * FontTriplet will be done again.
     * @param awtFont The AWT font request.
     */
    private FontTriplet getFontTriplet(Font awtFont)
    {
        // Identity comparison, not equals: an equal but distinct Font instance recomputes the
        // triplet and replaces the cached pair.
        if (getHPGLState().mLastFont == awtFont)
        {
            return getHPGLState().mLastTriplet;
        }

        FontTriplet triplet = FontUtil.getFontTriplet(awtFont);

        getHPGLState().mLastFont = awtFont;
        getHPGLState().mLastTriplet = triplet;
        return triplet;
    }

    @Override
    public boolean drawImage(Image image, AffineTransform xform, ImageObserver obs)
    {
        // Convert the image according to the preferred image mode before drawing it

        ImageConverterTool.ImageMode imageMode
                = (ImageConverterTool.ImageMode)getRenderingHint( ImageConverterTool.KEY_IMAGE_PREFERRED_MODE );
        // The mode comes from a rendering hint and may be null when none is set.
        Image converted = ImageConverterTool.convertImage( image, imageMode );

        return super.drawImage(converted, xform, obs);
    }

    /**
     * On HPGL2 based printers it is possible to use the extended line types,
     * so we have to apply them here.
     */
    @Override
    protected boolean applyStroke(Stroke stroke) throws IOException
    {
        if (stroke instanceof HPGLStroke.HPGLAWTStroke)
        {
            HPGLStroke.HPGLAWTStroke hpglStroke = (HPGLStroke.HPGLAWTStroke)stroke;
            this.applyHpglStroke(hpglStroke.getHPGLStroke());
            return true;
        }

        return super.applyStroke(stroke);
    }

    private void applyHpglStroke(HPGLStroke hpglStroke) throws IOException
    {
        PCLGenerator gen = mDocumentHandler.getPCLGenerator();

        // A null line type means a solid line; any dash pattern is then ignored.
        if (hpglStroke.mLineType != null)
        {
            // Set dash pattern if an array is present. Note that we do not check
            // if the dash pattern is a valid HPGL dash pattern because the values
            // are transfered to the printer as is.

            if (hpglStroke.mDashPatternDefinition != null)
            {
                // Apply dash pattern

                gen.writeText("UL1");

                for (float v : hpglStroke.mDashPatternDefinition)
                {
                    gen.writeText("," + gen.formatDouble4(v));
                }
                gen.writeText(";");
            }

            // Apply line type

            int lineType = hpglStroke.mLineType < 0 ? -1 : 1;
            // Pattern length and pen width are taken through the current transform to points, then
            // to millimetres; the trailing ",1" of LT selects millimetres. 10 pt at scale 1 gives
            // about 3.5278 mm.
            double patternLength = UnitConv.pt2mm(convertToDestinationUnits(hpglStroke.mPatternLength));
            gen.writeText("LT" + lineType + "," + gen.formatDouble4(patternLength) + ",1;");
        }
        else
        {
            // Set standard line type (filled line)

            gen.writeText("LT;");
        }

        // LA kinds 1, 2 and 3 set line end, line join and miter limit, in that order.
        gen.writeText("LA"); // Start command

        gen.writeText("1," + hpglStroke.mLineEnd.toHPGLValue() + ",");
        gen.writeText("2," + hpglStroke.mLineJoin.toHPGLValue() + ",");
        gen.writeText("3," + gen.formatDouble4(hpglStroke.mMiterLimit) + ";");

        double width = UnitConv.pt2mm(convertToDestinationUnits(hpglStroke.mWidth));
        gen.writeText("PW" + gen.formatDouble4(width) + ";");
    }

    /**
     * Applies the given paint, handling the PCL and HP-GL/2 specific paints here.
     * @param paint the paint to apply
     * @return true if the paint has been applied
     * @throws IOException In case of an I/O problem.
     */
    @Override
    protected boolean applyPaint(Paint paint) throws IOException
    {
        // Shading and raster fill paints always succeed. Pattern and hatch paints can fail for
        // unsupported types, and then fall through to super.applyPaint. mLastPaint is only
        // recorded on success.
        if (paint instanceof PCLShadingPaint.PCLShadingAWTPaint)
        {
            PCLShadingPaint pclPaint = ((PCLShadingPaint.PCLShadingAWTPaint)paint).getPCLShadingPaint();
            this.applyPclShadingPaint(pclPaint, mDocumentHandler.getPCLGenerator());
            getHPGLState().mLastPaint = paint;
            return true;
        }
        else if (paint instanceof PCLPatternPaint.PCLPatternAWTPaint)
        {
            PCLPatternPaint pclPaint = ((PCLPatternPaint.PCLPatternAWTPaint)paint).getPCLPatternPaint();
            if (this.applyPclPatternPaint(pclPaint, mDocumentHandler.getPCLGenerator()))
            {
                getHPGLState().mLastPaint = paint;
                return true;
            }
        }
        else if (paint instanceof HPGLHatchPaint.HPGLHatchAWTPaint)
        {
            HPGLHatchPaint hpglHatchPaint = ((HPGLHatchPaint.HPGLHatchAWTPaint)paint).getHPGLHatchPaint();
            if (this.applyHpglHatchPaint(hpglHatchPaint, mDocumentHandler.getPCLGenerator()))
            {
                getHPGLState().mLastPaint = paint;
                return true;
            }
        }
        else if (paint instanceof HPGLRasterFillPaint.HPGLRasterFillAWTPaint)
        {
            HPGLRasterFillPaint fillPaint = ((HPGLRasterFillPaint.HPGLRasterFillAWTPaint)paint)
                    .getHPGLRasterFillPaint();
            this.applyHpglRasterFillPaint(fillPaint, mDocumentHandler.getPCLGenerator());
            getHPGLState().mLastPaint = paint;
            return true;
        }

        return super.applyPaint(paint);
    }

    private void applyPclShadingPaint(PCLShadingPaint pclPaint, PCLGenerator gen) throws IOException
    {
        // The PC1 pen color is only written in PCL5c mode.
        if (gen.getPclUtil().isPCL5CEnabled())
        {
            gen.writeText(String.format("PC1,%d,%d,%d;", pclPaint.mColor.getRed(), pclPaint.mColor.getGreen(),
                    pclPaint.mColor.getBlue()));
        }
        gen.writeText(String.format("TR%d;", pclPaint.mIsTransparent ? 1 : 0));
        // Fill type 10 with the pattern ID as its parameter.
        gen.writeText(String.format("FT10,%d;", pclPaint.mPatternID));
    }

    private boolean applyPclPatternPaint(PCLPatternPaint pclPaint, PCLGenerator gen) throws IOException
    {
        int type, patternId;

        switch (pclPaint.mPattern.mType)
        {
            case CROSS_HATCH:
                type = 21;
                patternId = pclPaint.mPattern.mPatternID;
                break;

            case USER:
                type = 22;
                // The user pattern always goes to ID 1, so each USER pattern paint overwrites the
                // one defined before it.
                patternId =  1; // User pattern ID is always 1

                // Define pattern in PCL sequence. This process does not validate if the
                // pattern ID already exists or not

                PCLPattern pattern = pclPaint.mPattern;
                // Resolution bytes are only sent when the pattern is not 300 x 300. The header is
                // 8 bytes without them and 12 with them, so 32 bytes of packed data at 600 x 600
                // give 44.
                boolean resolutionSpecified = (pattern.mResolutionX != 300 || pattern.mResolutionY != 300);
                int patternBytes = pattern.mPackedData.length + (resolutionSpecified ? 12 :  8);

                // Pattern definition is a PCL sequence, so HP-GL/2 mode is left here and
                // re-entered after the data; the FT and AC commands below need HP-GL/2 again.
                gen.enterPCLMode(false);
                gen.writeCommand("*c" + patternId + "G");
                gen.writeCommand("*c" + patternBytes + "W");
                gen.writeControlCode((byte)(resolutionSpecified ? 20 : 0)); // Format
                gen.writeControlCode((byte)0); // Continuation
                gen.writeControlCode((byte)1); // Pixel encoding
                gen.writeControlCode((byte)0); // Reserved

                // Height, width and resolutions go out as big-endian 16-bit values; only the low
                // 16 bits of each are kept.
                gen.writeControlCode((byte)((pattern.mHeight >> 8) & 0xFF));
                gen.writeControlCode((byte)(pattern.mHeight & 0xFF));
                gen.writeControlCode((byte)((pattern.mWidth >> 8) & 0xFF));
                gen.writeControlCode((byte)(pattern.mWidth & 0xFF));

                if (resolutionSpecified)
                {
                    gen.writeControlCode((byte)((pattern.mResolutionX >> 8) & 0xFF));
                    gen.writeControlCode((byte)(pattern.mResolutionX & 0xFF));
                    gen.writeControlCode((byte)((pattern.mResolutionY >> 8) & 0xFF));
                    gen.writeControlCode((byte)(pattern.mResolutionY & 0xFF));
                }

                for (byte b : pattern.mPackedData)
                {
                    gen.writeControlCode(b);
                }

                gen.enterHPGL2Mode(false);
                break;

            default:
                Debug.message("Unsupported pattern type: " + pclPaint.mPattern.mType, 2);
                return false;
        }

        if (gen.getPclUtil().isPCL5CEnabled())
        {
            gen.writeText(String.format("PC1,%d,%d,%d;", pclPaint.mColor.getRed(), pclPaint.mColor.getGreen(),
                    pclPaint.mColor.getBlue()));
        }
        gen.writeText(String.format("TR%d;", pclPaint.mIsTransparent ? 1 : 0));
        gen.writeText(String.format("FT%d,%d;", type, patternId));

        // Specify rendering anchor point of the pattern. By using the basic transformation
        // matrix, the pattern is positioned in the same coordinate system as the shape
        // we are about to render

        Point2D anchorPoint = getTransform().transform(new Point2D.Double(0, 0), null);
        PCLRenderingUtil.convertToLogicalPagePt(anchorPoint, mPainter.getCurrentPageDefinition(), 0);

        gen.writeText(String.format("AC%s,%s;", gen.formatDouble4(anchorPoint.getX()),
                gen.formatDouble4(anchorPoint.getY())));
        return true;
    }

    private boolean applyHpglHatchPaint(HPGLHatchPaint hpglHatchPaint, PCLGenerator gen) throws IOException
    {
        int type;
        switch (hpglHatchPaint.mHatchType)
        {
            case HATCH:
                type = 3;
                break;

            case CROSS_HATCH:
                type = 4;
                break;

            default:
                Debug.message("Unsupported pattern type: " + hpglHatchPaint.mHatchType, 2);
                return false;
        }

        if (gen.getPclUtil().isPCL5CEnabled())
        {
            gen.writeText(String.format("PC1,%d,%d,%d;", hpglHatchPaint.mColor.getRed(),
                    hpglHatchPaint.mColor.getGreen(), hpglHatchPaint.mColor.getBlue()));
        }
        gen.writeText(String.format("TR%d;", hpglHatchPaint.mIsTransparent ? 1 : 0));

        // Line spacing goes through the current transform only, not through the hatch's additional
        // transform.
        double spacing = convertToDestinationUnits(hpglHatchPaint.mLineSpacing);
        AffineTransform concatenatedTransform = this.getTransform();
        // getTransform returns a copy, so concatenating here leaves the graphics transform
        // unchanged.
        concatenatedTransform.concatenate(hpglHatchPaint.mAdditionalTransform);
        // Fill angle in degrees, using the same negated shear as the text direction; an unrotated
        // transform gives 0.
        double rotation = Math.toDegrees(Math.atan2(-concatenatedTransform.getShearY(), concatenatedTransform.getScaleX()));
        gen.writeText(String.format("FT0%d,%s,%s;", type, gen.formatDouble4(spacing), gen.formatDouble4(rotation)));

        Point2D anchorPoint = concatenatedTransform.transform(new Point2D.Double(0, 0), null);
        PCLRenderingUtil.convertToLogicalPagePt(anchorPoint, mPainter.getCurrentPageDefinition(), 0);

        gen.writeText(String.format("AC%s,%s;", gen.formatDouble4(anchorPoint.getX()),
                gen.formatDouble4(anchorPoint.getY())));
        // The hatch lines are drawn with the paint's own stroke, which replaces the current line
        // settings.
        this.applyHpglStroke(hpglHatchPaint.mStroke);
        return true;
    }

    private void applyHpglRasterFillPaint(HPGLRasterFillPaint fillPaint, PCLGenerator gen) throws IOException
    {
        // Raster fill type 11 always uses pattern index 1, so each raster fill paint redefines the
        // previous one.
        final int fillType = 11;
        final int patternIndex = 1;

        // Write the RF command

        int patternWidth = fillPaint.mRasterFill.mWidth;
        int patternHeight = fillPaint.mRasterFill.mHeight;

        // RF takes the index, the width and the height, followed by the pen numbers of the raster.
        gen.writeText(String.format("RF%d,%d,%d", patternIndex, patternWidth, patternHeight));
        for (int penNumber : fillPaint.mRasterFill.mPenNumbers)
        {
            gen.writeText("," + penNumber);
        }
        gen.writeText(";");

        // Bit 0 of the flags switches transparency on

        gen.writeText(String.format("TR%d;", (fillPaint.mFlags & 1) != 0 ? 1 : 0));

        // The flags go out unchanged as the third FT parameter; bit 0 was also used for TR above.
        gen.writeText(String.format("FT%d,%d,%d;", fillType, patternIndex, fillPaint.mFlags));

        // Transform the reference point to an absolute location on the page and
        // specify it as the anchor point of the pattern

        Point2D anchorPoint = getTransform().transform(new Point2D.Double(0, 0), null);
        PCLRenderingUtil.convertToLogicalPagePt(anchorPoint, mPainter.getCurrentPageDefinition(), 0);
        gen.writeText(String.format("AC%s,%s;", gen.formatDouble4(anchorPoint.getX()),
                gen.formatDouble4(anchorPoint.getY())));

        // Define the pen colors in PCL5c mode

        if (gen.getPclUtil().isPCL5CEnabled())
        {
            // Highest pen number in the raster, capped at the palette size.
            int maxIndex = 0;
            for (int n : fillPaint.mRasterFill.mPenNumbers)
            {
                maxIndex = Integer.max(n, maxIndex);
            }
            maxIndex = Math.min(fillPaint.mPalette.getPaletteSize(), maxIndex);

            // With fewer than two pens in use only pen 1 is defined. Bit 1 of the flags picks the
            // current pen's color, otherwise palette entry 1 is used.
            if (maxIndex < 2)
            {
                // Bit 1 of the flags selects the current pen color

                int penIndex = (fillPaint.mFlags & 2) != 0
                        ? fillPaint.mCurrentPenIndex : 1;
                Color color = fillPaint.mPalette.getColor(penIndex);
                gen.writeText(String.format("PC1,%d,%d,%d;", color.getRed(),
                        color.getGreen(), color.getBlue()));
            }
            else
            {
                // Sets the number of pens to the palette size before the colors are defined.
                gen.writeText(String.format("PN%d;", fillPaint.mPalette.getPaletteSize()));

                // Write the palette colors up to the highest pen number used

                for (int i = 0; i <= maxIndex; i++)
                {
                    Color color = fillPaint.mPalette.getColor(i);
                    gen.writeText(String.format("PC%d,%d,%d,%d;", i, color.getRed(), color.getGreen(), color.getBlue()));
                }
            }
        }
    }

    /**
     * Returns the distance a horizontal vector of the given length has after applying the current transformation
     * to it.
     * @param value Value of the horizontal vector.
     * @return Transformed distance in final target units.
     */
    private double convertToDestinationUnits(double value)
    {
        // deltaTransform ignores translation, and the length ignores rotation. At scale 2, a value
        // of 5 becomes 10.
        Point2D ptSrc = new Point2D.Double(value, 0);
        Point2D ptDest = this.getTransform().deltaTransform(ptSrc, null);
        return ptDest.distance(0, 0);
    }

    @Override
    public UnpaintableAcceptor newUnpaintableAcceptor()
    {
        return new PCLUnpaintableAcceptor();
    }


    //-----------------------------------------------------------------------------------------------------
    //----------------------- PCLGraphicsDHPGL private class--------------------------

    private final class PDFBoxG2DExtensionPCL implements PDFBoxG2DExtension
    {
         /** {@inheritDoc} */
        public void strokeGlyphVector(GlyphVector glyphVector)
        {
            PCLGraphics2DHpgl.this.strokeGlyphVector(glyphVector);
        }

        /** {@inheritDoc} */
        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PCLGraphics2DHpgl.this.fillGlyphVector(glyphVector);
        }

        /** {@inheritDoc} */
        public void fillGlyphVectorForStroke(GlyphVector glyphVector)
        {
            PCLGraphics2DHpgl.this.fillGlyphVectorForStroke(glyphVector);
        }

        /** {@inheritDoc} */
        @Override
        public void embedFont(Font awtFont)
        {
            mFontMapper.addUserFont(awtFont);
        }

        /** {@inheritDoc} */
        @Override
        public boolean isFinalColorSupported()
        {
            // Final color is reported as unsupported for this output.
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------

    private final class AFPImageG2DExtensionPCL implements AFPImageG2DExtension
    {
        /** {@inheritDoc} */
        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PCLGraphics2DHpgl.this.fillGlyphVector(glyphVector);
        }

        // -------------------------- Font Embedding --------------------------

        /** {@inheritDoc} */
        @Override
        public boolean supportsEmbeddedAFPFonts()
        {
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public void embedAFPFont(AFPImageFontDataProvider fontDataProvider) throws IOException
        {
            mFontMapper.addUserFont(fontDataProvider.getAWTFont());
        }

        // -------------------------- FOP Image Graphics --------------------------

        /** {@inheritDoc} */
        @Override
        public ImageFlavor[] getSupportedFOPImageFlavors()
        {
            // No FOP image flavors are offered, so drawFOPImage is not expected to be reached.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public void drawFOPImage(org.apache.xmlgraphics.image.loader.Image image, Rectangle2D rectangle,
                Map<Object, Object> hints) throws IOException
        {
            throw new IllegalStateException("This method should never be called.");
        }
    }

    //-----------------------------------------------------------------------------------------------

    private final class PCLImageG2DExtensionPCL implements PCLImageG2DExtension
    {
        /** {@inheritDoc} */
        @Override
        public void fillGlyphVector(GlyphVector glyphVector)
        {
            PCLGraphics2DHpgl.this.fillGlyphVector(glyphVector);
        }

        // -------------------------- Font Embedding --------------------------

        /** {@inheritDoc} */
        @Override
        public boolean supportsEmbeddedPCLFonts()
        {
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public void embedPCLFont(PCLFontAWT awtFont)
        {
            mFontMapper.addUserFont(awtFont);
        }
    }

    //-----------------------------------------------------------------------------------------------

    private final class PCLUnpaintableAcceptor implements UnpaintableAcceptor
    {
        private RenderingHints mHints = null;

        public void setRenderingHints(RenderingHints renderingHints)
        {
            this.mHints = renderingHints;
        }

        public boolean isRenderingHintForEvaluationState(RenderingHints.Key hintKey)
        {
            // Hints that are G2D extensions do not count toward the evaluation state.
            return ! PCLGraphics2DHpgl.this.isG2DExtension(hintKey);
        }


        public boolean isStrokeSupported(Stroke stroke, Paint paint, Composite composite)
        {
            // Only basic and HP-GL strokes are supported, and only with a supported paint.
            return (stroke instanceof BasicStroke || stroke instanceof HPGLStroke.HPGLAWTStroke)
                    && this.isPaintSupported(paint, composite);
        }

        public boolean isShapeSupported(Shape shape, Stroke stroke)
        {
            return true;
        }

        public boolean isRenderedImageSupported(RenderedImage image, AffineTransform transform, Composite composite)
        {
            // Translucent composites and translucent images are never supported.
            if (!isCompositeSupported(composite) || G2DWorkaroundUtil.isImageTranslucent(image))
            {
                return false;
            }

            // In PCL 5c mode, we don't need to use additional Java raster operations. Otherwise,
            // we have issues with only using bitmap data.

            if (!mDocumentHandler.isPCL5CEnabled() && image.getColorModel().hasAlpha())
            {
                // We have to convert the image. Only mode that is supported for this image
                // is converting to two colors or to monotone black/white

                ImageConverterTool.ImageMode preferredImageMode = this.getPreferredImageMode();
                return preferredImageMode == ImageConverterTool.ImageMode.BICOLOR
                        || preferredImageMode == ImageConverterTool.ImageMode.BLACK_WHITE;
            }

            return true;
        }

        public boolean isRenderedImageClippingSupported(RenderedImage image)
        {
            // Clipping of rendered images is only supported in PCL5c mode.
            return mDocumentHandler.isPCL5CEnabled();
        }

        public boolean isRenderableImageSupported(RenderableImage image, AffineTransform transform, Composite composite)
        {
            return false;
        }

        public boolean isRenderableImageClippingSupported(RenderableImage image)
        {
            return false;
        }

        public boolean isPaintSupported(Paint paint, Composite composite)
        {
            if (!isCompositeSupported(composite))
            {
                return false;
            }

            if (! (paint instanceof PCLShadingPaint.PCLShadingAWTPaint)
                    && !(paint instanceof PCLPatternPaint.PCLPatternAWTPaint)
                    && !(paint instanceof HPGLHatchPaint.HPGLHatchAWTPaint)
                    && !(paint instanceof HPGLRasterFillPaint.HPGLRasterFillAWTPaint))
            {
                if (paint instanceof Color)
                {
                    Color color = (Color)paint;
                    int alpha = color.getAlpha();

                    // Only support total translucent or solid colors

                    return alpha <= 1 || alpha >= 254;
                }
                else
                {
                    return false;
                }
            }

            return true;
        }

        public boolean isImageSupported(Image image, AffineTransform transform, Composite composite)
        {
            // Sheared transforms other than axis swaps must pass canRenderTransformToImage; shear
            // up to 0.0001 counts as none.
            if (       transform != null
                    && (Math.abs(transform.getShearX()) > 0.0001d || Math.abs(transform.getShearY()) > 0.0001d)
                    && !TransformUtil.isSwitchedAxesScale(transform))
            {
                if (!G2DWorkaroundUtil.canRenderTransformToImage(transform, 1, 1, 3))
                {
                    return false; // Not supported
                }
            }

            // Only rendered images are supported

            return (image instanceof RenderedImage)
                    && this.isRenderedImageSupported((RenderedImage)image, transform, composite);
        }

        public boolean isImageClippingSupported(Image image)
        {
            return true;
        }

        private boolean isCompositeSupported(Composite composite)
        {
            return G2DWorkaroundUtil.isCompositeNotTranslucent(composite);
        }

        private ImageConverterTool.ImageMode getPreferredImageMode()
        {
            // Without hints the mode is null, which the alpha check above treats as unsupported.
            return mHints == null ? null
                    : (ImageConverterTool.ImageMode)mHints.get(ImageConverterTool.KEY_IMAGE_PREFERRED_MODE);
        }
    }

    //-----------------------------------------------------------------------------------------------

    protected static class HPGLState extends org.apache.fop.render.pcl.PCLGraphics2DHpgl.AbstractHPGLState
    {
        /** Last absolute direction that was written. */
        public HPGLAbsoluteDirection mLastDirection = null;

        /** Last Font that was requested for rendering. */
        public Font mLastFont;

        /** Triplet information of the last font that was requested for rendering. */
        public FontTriplet mLastTriplet;
    }
}
