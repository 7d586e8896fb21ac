package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedComponent;
import de.dorrevia.mtext.util.wordwrap.ITextWidth;
import de.dorrevia.mtext.util.wordwrap.WordWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontDescriptor;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.base14.ZapfDingbats;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFPaintingState;
import org.apache.fop.pdf.PDFResources;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.render.pdf.PDFRenderingContext;

/**
 * Field whose appearance streams draw text with the embedded font held in mFontInfo. All sizes
 * taken from mComponent are in millipoints, while the width and height passed to the drawing
 * methods are in points.
 */
public class PDFInteractiveTextComponent extends PDFInteractiveComponent
{

    protected EmbeddedFontInfo mFontInfo;

    /**
     * Create the PDF-representation of an interactive form textcomponent.
     *
     */
    public PDFInteractiveTextComponent(PDFRenderingContext pdfContext, FormComponent component,
                                       EmbeddedFontInfo fontInfo)
    {
        super(pdfContext, component);

        // keep font-information, used for generating the appearance-streams
        mFontInfo = fontInfo;
    }

    /**
     * Null or empty text registers nothing. Otherwise apDict is added to the document's form-font
     * list for mFontAP, and that list is created on first use. apDict must already hold a
     * PDFResources under "Resources", or the cast below fails.
     */
    protected void registerAppearanceFont(PDFDictionary apDict, String text)
    {
        if (text != null && text.length() > 0)
        {
            PDFDocument pdfDoc = mPdfContext.getGenerator().getDocument();
            if (mFontInfo.mFontAP != null) {
                List<PDFDictionary> apDictList = (List) pdfDoc.getFormFonts().get(mFontInfo.mFontAP);
                if (apDictList == null) {
                    apDictList = new ArrayList();
                    pdfDoc.getFormFonts().put(mFontInfo.mFontAP, apDictList);
                }

                apDictList.add(apDict);
            }

            PDFResources resDict = (PDFResources) apDict.get("Resources");
            resDict.addProcSet("/Text");
        }
    }

    /**
     * Get the font (creating it with the correct font-size) for rendering
     * the text. If the font-size is set to automatic, the correct font size
     * will be calculated so that the specified text is displayed in one line.
     *
     * @param text           the text which is rendered
     * @param maxTextWidth   the width of the rendering area
     * @param maxTextHeight  the height of the rendering area
     * @param fi             contains the font information of the text-component
     * @return  font with correct size for the text to be rendered
     */
    public Font getFont(String text, int maxTextWidth,
                                int maxTextHeight, FontInformation fi) {

        // A point size of 0 means automatic sizing. Font sizes here are in millipoints, so 12pt is
        // 12000.
        Font font = mFontInfo.mFontAP;

        // create font with font-size depending on bounding-box
        if (fi.getPointSize() == 0) {
            if (text != null && text.length() > 0) {
                double newFontSize;

                if (this instanceof PDFCheckbox) {
                    // A checkbox glyph fills 90% of the box height: a height of 20000 gives 18pt.
                    newFontSize = (maxTextHeight / 1000.0) * 0.9;
                } else {
                    newFontSize = RenderedComponent.getDefaultFontSize(maxTextHeight, fi);
                }

                font = new Font(font.getFontName(), font.getFontTriplet(), font.getFontMetrics(),
                        (int) (newFontSize * 1000));

                int currentTextWidth = font.getWordWidth(text);

                // automatic shrink of the text
                if (currentTextWidth > maxTextWidth) {
                    double diff = (double) maxTextWidth / currentTextWidth;
                    // Rescale by the width ratio until the text is within 10% of the target width.
                    // A ratio above 1.1 after an overshoot grows the font again. Example: a max of
                    // 50000 and a width of 80000 give 0.625, so 18000 becomes 11250.
                    while (diff > 1.1 || diff < 0.9) {
                        newFontSize = (int) (font.getFontSize() * diff);

                        // 4pt is the floor. The loop stops there even if the text is still too
                        // wide.
                        if (newFontSize <= 4000) {
                            return new Font(font.getFontName(), font.getFontTriplet(), font.getFontMetrics(), 4000);
                        }

                        font = new Font(font.getFontName(), font.getFontTriplet(), font.getFontMetrics(), (int) newFontSize);

                        currentTextWidth = font.getWordWidth(text);

                        diff = (double) maxTextWidth / currentTextWidth;
                    }
                }
            }
        } else {
            // getPointSize is in points and the font size in millipoints. A new Font is built only
            // when the two differ.
            if (font.getFontSize() != (fi.getPointSize() * 1000)) {
                font = new Font(font.getFontName(), font.getFontTriplet(), font.getFontMetrics(), (int) (fi.getPointSize() * 1000));
            }
        }

        return font;
    }

    /**
     * Replace missing chars with character for missing glyph.
     */
    public String replaceMissingCharacters(String text, boolean multiline)
    {
        // Null and empty text come back unchanged. The result always has the same length as the
        // input, one character per character.
        if (text == null || text.length() == 0)
        {
            return text;
        }

        final StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);

            // In multiline text the line breaks must survive, so the font is never asked for them.
            if (multiline && (c == '\n' || c == '\r'))
            {
                continue;
            }

            boolean hasChar = mFontInfo.mFontAP.hasChar(c);
            if (!hasChar)
            {
                // FontUtil picks the replacement, taking the document's custom replacement
                // character into account. A missing replacement, or one the font also lacks, stops
                // rendering with a FontRuntimeException.
                final Character customReplace = mPdfContext.getDocumentHandler().getPdfUtil().getReplacementCharacter();
                Character replacement = FontUtil.getReplacementCharacter(c, customReplace,
                        new FontUtil.CharProvider[] {new FontUtil.FOPCharProvider( mFontInfo.mFontAP)});
                if (replacement == null)
                {
                    throw FontRuntimeException.missingCharacter(mFontInfo.mFontAP.getFontTriplet().toString(),
                            c, text);
                }

                hasChar = mFontInfo.mFontAP.hasChar(replacement);
                if (!hasChar)
                {
                    throw FontRuntimeException.missingReplacementCharacter(mFontInfo.mFontAP.getFontTriplet().toString(),
                        c, replacement, text);
                }

                result.setCharAt(i, replacement);
            }
        }
        return result.toString();
    }

    /**
     * Calculate the y-position of the text, depending on the used font.
     *
     * @param componentHeight  height of the rendering area
     * @param font             the font which is used for rendering the text
     * @return  y-position of the text
     */
    protected double calculateTextPosY(double componentHeight, Font font) {
        double shiftY;
        FontMetrics metric = font.getFontMetrics();

        if (metric instanceof FontDescriptor) {
            // The bbox is in thousandths of an em, and bbox[1] is negative. Example: ascent 800,
            // descent 200 at 10000 mpt gives a 10pt glyph height. In a 20pt field this yields 5 +
            // 2 = 7.
            int[] bbox = ((FontDescriptor) metric).getFontBBox();
            final int ascent = bbox[3];
            final int descent = Math.abs(bbox[1]);
            double fontHeightPt = (float) (ascent + descent) / 1000 * font.getFontSize() / 1000;
            shiftY = ((componentHeight - fontHeightPt) / 2);
            return shiftY + ((float) descent / 1000) * (font.getFontSize() / 1000f);
        } else {
            if (metric instanceof ZapfDingbats) {
                // Dividing by 2000 halves the value and scales it from thousandths to points.
                return (componentHeight / 2) - ((font.getAscender() + font.getDescender()) / 2000f);
            } else {
                return (componentHeight / 2) - ((float) font.getCapHeight() / 2000);
            }
        }
    }

    /**
     * Write a multi-line text string to the appearance stream. The text will
     * fill the whole component and will be wrapped after each word, if the
     * length is longer than the width of the component. Line-spacing is
     * handled automatically.
     *
     * If automatic font size is used the text needs to fit in the height of
     * the bounding box of the field's widget.
     *
     * @param alignment             the alignment of the text
     * @param text                  the text which is rendered
     * @param width                 the width of the rendering area
     * @param height                the height of the rendering area
     * @param apStream              the stream to which the appearance will be written
     */
    public void drawTextMultiline(int alignment, final String text,
                      double width, double height, final PDFStream apStream) {

        if (text == null || text.length() <= 0) {
            return;
        }

        // determine font-data
        FontInformation fi = new FontInformation(((TextComponent) mComponent).getFont());
        // With automatic sizing, fi is set to the multiline maximum below. getFont then takes its
        // fixed-size branch, and shrinking happens only in the height loop here.
        boolean autoFont = fi.getPointSize() == 0;

        if (autoFont) {
            // auto-size font: start with the maximum font size for multi-line fields
            fi.setPointSize(RenderedComponent.MAX_FONT_SIZE_MULTILINE);
        }

        // 4000 millipoints leave the 2pt margin on each side that calculateTextPosX assumes.
        int maxTextWidth = mComponent.getSize().width - 4000;
        Font font = getFont(text, maxTextWidth, mComponent.getSize().height, fi);

        // The width callback reads element 0, so replacing it makes later wrapping use the
        // shrunken font.
        final List<Font> fontDataList = new ArrayList<Font>();
        // A literal backslash-n sequence becomes a real line break before checking and wrapping.
        final String replacedText = text.replace("\\n", "\n");

        // replace characters the font cannot display
        final String checkedText = replaceMissingCharacters(replacedText, true);
        fontDataList.add(font);

        // wrap each line
        ITextWidth textWidth = new ITextWidth() {

            public int textWidth(String txt) {
                return fontDataList.get(0).getWordWidth(txt);
            }
        };

        List<String> lines = WordWrapper.wordwrap(checkedText,
                maxTextWidth, textWidth);

        // adjust line-height
        double lineSpacing = font.getFontSize() * RenderedComponent.LINE_SPACING_MULTILINE;

        // adjust the font-size, if the text doesn't fit in the height of the bounding box
        if (autoFont) {
            // Adds 2pt of padding and converts to points so the result compares with height.
            double textHeight = (lineSpacing * lines.size() + 2000) / 1000;

            // Shrinks by 0.1pt per pass and rewraps each time, because a narrower font can change
            // the line breaks.
            while (textHeight > height) {
                font  = new Font(font.getFontName(), font.getFontTriplet(), font.getFontMetrics(), font.getFontSize() - 100);
                fontDataList.set(0, font);
                lines = WordWrapper.wordwrap(checkedText,
                        maxTextWidth, textWidth);

                lineSpacing = font.getFontSize() * RenderedComponent.LINE_SPACING_MULTILINE;

                textHeight = (lineSpacing * lines.size() + 2000) / 1000;
            }
        }

        final PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), apStream::add);
        // BMC/EMC mark the variable-text region of a text field. Save/restore and BT/ET must stay
        // nested inside it.
        pdfTextUtil.write("\n/Tx BMC\n");

        pdfTextUtil.saveGraphicsState();
        pdfTextUtil.beginTextObject();

        // font-color
        setColor(this, mComponent.getColor(), true, apStream);

        for (int i = 0; i < lines.size(); i++) {
            double posX = calculateTextPosX(alignment, width, font,
                    lines.get(i));
            // Each baseline sits one line spacing below the previous one, starting one line below
            // the top.
            double posY = height - (lineSpacing * (i + 1) / 1000);

            // Tm sets an absolute text matrix, so each line's position does not depend on the
            // lines before it.
            pdfTextUtil.write("1 0 0 1 ");
            pdfTextUtil.write(PDFNumber.doubleOut(posX));
            pdfTextUtil.write(" ");
            pdfTextUtil.write(PDFNumber.doubleOut(posY));
            pdfTextUtil.write(" Tm\n");
            writeText(pdfTextUtil, lines.get(i), font);
        }

        pdfTextUtil.endTextObject();
        pdfTextUtil.restoreGraphicsState();
        pdfTextUtil.write("EMC");

    }

    /**
     * Write the text to the appearance stream and handle the multi-byte but
     * also 1-byte fonts.
     * Can be overridden to provide more complex scenarios.
     */
    protected void writeText(final PDFTextUtil pdfTextUtil, final String text, final Font font) {
        final FontMetrics fontMetrics = font.getFontMetrics();
        final boolean isMultiByte = (fontMetrics instanceof Typeface)
                ? ((Typeface) fontMetrics).isMultiByte() : true;

        String fontName = font.getFontName();
        final float fontSize = font.getFontSize() / 1000f;

        pdfTextUtil.updateTf(fontName, fontSize, isMultiByte);
        for (int i = 0; i < text.length(); ++i) {
            char mapped = font.mapChar(text.charAt(i));
            if (!isMultiByte) {
                final int encodingIndex = mapped / 256;
                if (encodingIndex == 0) {
                    pdfTextUtil.updateTf(fontName, fontSize, isMultiByte);
                } else {
                    pdfTextUtil.updateTf(fontName + "_" + Integer.toString(encodingIndex),
                            fontSize, isMultiByte);
                }
                mapped = (char) (mapped % 256);
            }
            pdfTextUtil.writeTJMappedChar(mapped);
        }
        pdfTextUtil.writeTJ();
    }

    /**
     * Calculate the x-position of the text, depending on the alignment
     * and the used font.
     *
     * @param alignment             the alignment of the text (1 = center, 2 = right, otherwise left)
     * @param componentWidth        width of the rendering area
     * @param font                  the font which is used to render the text
     * @param text                  the text which is rendered
     * @return  x-position of the text
     */
    protected static double calculateTextPosX(int alignment,
            double componentWidth, Font font, String text) {
        double posX;
        switch (alignment) {
            case 1:
                posX = 2 + ((componentWidth - 4) / 2)
                        - (font.getWordWidth(text) / 1000f) / 2;
                break;
            case 2:
                posX = componentWidth - 2 - font.getWordWidth(text) / 1000f;
                break;
            default:
                posX = 2;
        }

        return posX;
    }
}
