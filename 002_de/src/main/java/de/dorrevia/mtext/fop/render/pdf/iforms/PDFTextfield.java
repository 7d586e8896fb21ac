/*
 * Builds the PDF text-field dictionary for a form text field, together with its normal appearance
 * stream. draw() computes the field rectangle in points, the Ff and F flag words, the default
 * appearance string and the optional MaxLen and Q entries. It then attaches the appearance from
 * drawAppearance and registers the field through the superclass. drawAppearance clips, optionally
 * paints background and border, and then lays out the text in one of three ways: comb cells, a
 * single line or multiple lines. escapeName is a static helper that writes a string as a PDF name
 * with #xx escapes.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;

import org.apache.fop.fonts.Font;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFPaintingState;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFTextfield extends PDFInteractiveTextComponent {

    private Textfield mTextfield;

    public PDFTextfield(PDFRenderingContext pdfContext, Textfield textfield, EmbeddedFontInfo fontInfo) {
        super(pdfContext, textfield, fontInfo);
        mTextfield = textfield;
    }

    /**
     * The hex digits to use.
     */
    private static final char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Write a single character in 2-hex-digit form to the given
     * StringBuffer.
     *
     * @param ch     The character
     * @param buffer the StringBuffer to which to write
     */
    private static void toHex(char ch, StringBuffer buffer) {
        // Two hex digits can only hold values below 256, so wider characters are rejected instead
        // of being truncated.
        if (ch >= 256) {
            throw new IllegalArgumentException(
                    "Only 8-bit characters allowed by this implementation");
        }

        buffer.append(DIGITS[ch >>> 4 & 0x0F]);
        buffer.append(DIGITS[ch & 0x0F]);
    }

    /**
     * For example, "A B" becomes "/A#20B", and both "" and "/" yield just "/". The capacity passed
     * to the buffer is only an initial size.
     */
    static String escapeName(String name) {
        StringBuffer buffer =
                new StringBuffer(Math.min(16, name.length() + 4));

        boolean skip = false;
        buffer.append('/');

        // A leading / is already written above, so it is skipped here
        if (name.startsWith("/")) {
            skip = true;
        }

        for (int i = skip ? 1 : 0, c = name.length(); i < c;
             i++) {
            char ch = name.charAt(i);

            // Encode non-printables, # and delimiters such as / (which terminates this PDFName)
            if (ch < '!' || ch > '~' || "/#()<>[]{}%".indexOf(ch) >= 0) {
                buffer.append('#');
                toHex(ch, buffer);
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    public void draw() throws ProviderException {
        validatePDFAConformity(mTextfield.isHidden(), mTextfield.isPrintable(), mTextfield.getId());

        double width = mTextfield.getSize().getWidth() / 1000;
        double height = mTextfield.getSize().getHeight() / 1000;
        double newX = transformX(mTextfield.getX(), mTextfield.getY()) / 1000.0;
        double newY = transformY(mTextfield.getX(), mTextfield.getY()) / 1000.0 - height;

        PDFDictionary textfield = new PDFDictionary();

        int propertyFf = 0;
        // These are PDF field flags: ReadOnly 1, Required 2, Multiline 0x1000, Password 0x2000,
        // DoNotScroll 0x800000 and Comb 0x1000000.
        propertyFf += mTextfield.isReadOnly() ? 0x00000001 : 0;
        propertyFf += mTextfield.isRequired() ? 0x00000002 : 0;
        propertyFf += mTextfield.isPassword() ? 0x00002000 : 0;
        propertyFf += mTextfield.isMultiline() ? 0x00001000 : 0;
        propertyFf += mTextfield.isDoNotScroll() ? 0x00800000 : 0;
        propertyFf += mTextfield.isComb() ? 0x01000000 : 0;

        int propertyF = 0;
        propertyF += mTextfield.isPrintable() ? 0x00000004 : 0;
        propertyF += mTextfield.isHidden() ? 0x00000002 : 0;

        // Literal backslash-n sequences become real line breaks in multiline fields and spaces
        // otherwise, e.g. "a\\nb" becomes "a b" in a single-line field.
        String text = mTextfield.isMultiline() ? mTextfield.getText().replace("\\n", "\n") : mTextfield.getText().replace("\\n", " ");

        fillProperties(textfield, propertyF, propertyFf, text, new double[]{newX, newY, newX + width, newY + height});

        String color = setColor(this, mTextfield.getColor(), true);
        // A font size of 0 or less is written as 0, which PDF viewers treat as auto-size.
        String daValue  = String.format("/%s %s " + "Tf" + " %s", mFontInfo.mFontDR.getName(), (mTextfield.getFontSize() > 0) ? PDFNumber.doubleOut(mTextfield.getFontSize()) : 0, color);
        textfield.put("DA", PDFDocument.encode(daValue));

        // A maximum length of -1 omits MaxLen; 0 and above are written as they are.
        if (mTextfield.getMaxLength() > -1) {
            textfield.put("MaxLen", mTextfield.getMaxLength());
        }

        // Alignment 0 (start) is the PDF default, so Q is only written for 1 (center) or 2 (end).
        if (mTextfield.getAlignment() != 0) {
            textfield.put("Q", mTextfield.getAlignment());
        }

        textfield.put("AP", makeDefaultAppearance());

        registerComponent(textfield);
        doComponentAccessible();
    }

    private PDFDictionary makeDefaultAppearance()
    {
        PDFStream appearance = drawAppearance();
        PDFDictionary dictionary = new PDFDictionary();
        dictionary.put("N",new PDFReference(appearance));
        return dictionary;
    }

    private PDFStream drawAppearance()
    {
        double widthPt = mTextfield.getSize().width / 1000.0f;
        double heightPt = mTextfield.getSize().height / 1000.0f;

        PDFStream appearance = createAppearanceStream();

        appearance.put("BBox", new PDFArray(null, new double[]{0.0, 0.0, widthPt, heightPt}));
        applyRotationMatrix(appearance);
        registerAppearanceFont(appearance, mTextfield.getText());

        // The clip is added before the box and text so that nothing drawn later spills outside the
        // field bounds.
        drawClipRect(widthPt, heightPt, appearance::add);

        if (!mTextfield.isTransparent())
        {
            drawBox(widthPt, heightPt, mTextfield.getBackgroundColor(), mTextfield.getBorderColor(), appearance);
        }

        // Comb layout takes precedence over multiline when both flags are set.
        if (mTextfield.isComb()) {
            drawComb(widthPt, heightPt, appearance);
        }
        else if (!mTextfield.isMultiline()) {
            drawTextfield(widthPt, heightPt, appearance);
        }
        else {
            drawTextMultiline(mTextfield.getAlignment(), mTextfield.getText(), widthPt, heightPt, appearance);
        }

        return appearance;
    }


    private void drawTextfield(double width, double height, PDFStream apStream)
    {
        String text = mTextfield.getText();

        if (text != null && text.length() > 0)
        {
            text = replaceMissingCharacters(text,false);
            // The width is reduced by 4000 millipoints (4 pt) so that the chosen font fits with
            // some inner margin.
            Font font = getFont(text, mTextfield.getSize().width - 4000, mTextfield.getSize().height, ((TextComponent) mTextfield).getFont());

            PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), apStream::add);
            // The text is wrapped as BMC, q, BT, colour, Tm, text, ET, Q, EMC, so the graphics
            // state and marked content are closed in reverse order.
            pdfTextUtil.write("\n/Tx BMC\n");
            pdfTextUtil.saveGraphicsState();
            pdfTextUtil.beginTextObject();

            setColor(this, mTextfield.getColor(), true, apStream);

            double posX  = calculateTextPosX(mTextfield.getAlignment(), width, font, text);
            double posY = calculateTextPosY(height, font);

            // An identity text matrix with a translation places the text start at (posX, posY)
            // inside the BBox.
            pdfTextUtil.write("1 0 0 1 ");
            pdfTextUtil.write(PDFNumber.doubleOut(posX));
            pdfTextUtil.write(" ");
            pdfTextUtil.write(PDFNumber.doubleOut(posY));
            pdfTextUtil.write(" Tm\n");

            writeText(pdfTextUtil,text,font);
            pdfTextUtil.endTextObject();
            pdfTextUtil.restoreGraphicsState();
            pdfTextUtil.write("EMC");
        }
    }

    private void drawComb(double width, double height, PDFStream apStream)
    {
        // Without a positive maximum length there are no cells to divide into, and this check also
        // avoids a division by zero below.
        if (mTextfield.getMaxLength() <= 0) {
            return;
        }

        double fieldWidth = width / mTextfield.getMaxLength();

        if (!mTextfield.isTransparent() && mTextfield.getMaxLength() > 1)  {
            // The loop draws maxLength-1 vertical dividers from y=height-1 down to y=1; for a
            // width of 100 and maxLength 4, the dividers sit at x=25, 50 and 75, and a single S
            // strokes them all.
            for (int i=1; i < mTextfield.getMaxLength(); i++) {
                apStream.add("\n");
                apStream.add(PDFNumber.doubleOut(i * fieldWidth));
                apStream.add(" ");
                apStream.add(PDFNumber.doubleOut(height - 1.0));
                apStream.add(" m\n");
                apStream.add(PDFNumber.doubleOut(i * fieldWidth));
                apStream.add(" 1 l");

            }
            apStream.add("\n");
            apStream.add("S");
        }

        String text = mTextfield.getText();

        if (text != null && text.length() > 0) {
            text = replaceMissingCharacters(text, false);
            Font font = getFont(text, mTextfield.getSize().width - 4000, mTextfield.getSize().height, mTextfield.getFont());

            double posY = calculateTextPosY(height, font);
            // Text longer than the maximum length is cut to maxLength characters.
            int totalLoop = Math.min(mTextfield.getMaxLength(), text.length());

            if (totalLoop == 0) {
                return;
            }

            PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), apStream::add);
            pdfTextUtil.write("\n/Tx BMC\n");
            setColor(this, mTextfield.getColor(), true, apStream);
            pdfTextUtil.beginTextObject();

            int offset = 0;

            // Alignment shifts the first used cell with integer division; for maxLength 10 and 3
            // characters, center starts at cell 3 and end at cell 7.
            switch (mTextfield.getAlignment()) {
                case 1: // center
                    offset = (mTextfield.getMaxLength() - totalLoop) / 2;
                    break;
                case 2: // end
                    offset = mTextfield.getMaxLength() - totalLoop;
                    break;
            }

            for (int i=0; i<totalLoop; i++)
            {
                double charWidth = (font.getCharWidth(text.charAt(i))) / 1000f;
                // Each glyph is centred in its cell; for a cell width of 25, cell 0 and a glyph
                // width of 6, posx = 12.5 - 3 = 9.5.
                double posx = (i + offset) * fieldWidth + (fieldWidth / 2.0) - (charWidth / 2.0);

                pdfTextUtil.write("1 0 0 1 ");
                pdfTextUtil.write(PDFNumber.doubleOut(posx));
                pdfTextUtil.write(" ");
                pdfTextUtil.write(PDFNumber.doubleOut(posY));
                pdfTextUtil.write(" Tm\n");

                writeText(pdfTextUtil, new String(new char[] {text.charAt(i)}), font);
            }

            pdfTextUtil.endTextObject();
            pdfTextUtil.write("EMC");
        }
    }
}
