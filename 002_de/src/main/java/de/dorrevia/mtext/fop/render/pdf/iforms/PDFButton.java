/*
 * Writes a push-button form field as a PDF widget dictionary. draw checks the PDF/A rules, turns
 * the component's millipoint size and position into a point rectangle, and sets the annotation and
 * field flags. It then builds the appearance dictionary through createAp, which draws each
 * appearance stream with drawButton. In PDF/A mode only a normal appearance under the state Up is
 * written; otherwise a rollover appearance in the active colours is added. The dictionary is
 * registered only after its AP entry is set.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;

import org.apache.fop.fonts.Font;
import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFPaintingState;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFButton extends PDFInteractiveTextComponent {

    /**
     * Field flag with only bit 17 set, the pushbutton bit of PDF button fields; draw adds the
     * read-only bit 1 to it.
     */
    public static final int BUTTON_FF_FLAGS = (1 << 16);

    public PDFButton(PDFRenderingContext pdfContext, Button button, EmbeddedFontInfo fontInfo) {
        super(pdfContext, button, fontInfo);
    }

    public void draw() throws ProviderException {

        validatePDFAConformity(mComponent.isHidden(), mComponent.isPrintable(), mComponent.getId());

        // Sizes and positions are in millipoints, so dividing by 1000 gives points; a width of
        // 100000 becomes 100.0.
        double width = mComponent.getSize().getWidth() / 1000.0;
        double height = mComponent.getSize().getHeight() / 1000.0;
        double rectX = transformX(mComponent.getX(), mComponent.getY()) / 1000.0;
        // The transformed point is the top edge, so the height is subtracted to get the lower-left
        // corner of the PDF rectangle.
        double rectY = transformY(mComponent.getX(), mComponent.getY()) / 1000.0 - height;

        int propertyF = 0;

        // PDF annotation flags: 4 is Print and 2 is Hidden, so a printable hidden button gets 6.
        propertyF += (mComponent.isPrintable() ? 4 : 0);
        propertyF += (mComponent.isHidden() ? 2 : 0);

        PDFDictionary button = new PDFDictionary();

        int propertyFF = BUTTON_FF_FLAGS;

        if (mComponent.isReadOnly()) {
            propertyFF += 1;
        }

        fillProperties(button, propertyF, propertyFF, ((Button) mComponent).getValue(),
                new double[]{rectX, rectY, rectX + width, rectY + height});

        // The dictionary itself is passed in so that, in PDF/A mode, createAp can add the AS entry
        // to it.
        button.put("AP", createAp(width, height, button));

        registerComponent(button);

        doComponentAccessible();
    }

    private PDFDictionary createAp(double width, double height, PDFDictionary dict) {

        PDFDictionary ap = new PDFDictionary();

        // Draw the normal appearance
        PDFStream nStream = createAppearanceStream();
        // The bounding box starts at the origin and spans the widget size in points, matching the
        // rectangle computed in draw.
        nStream.put("BBox", new PDFArray(null, new double[]{0, 0, width, height}));

        applyRotationMatrix(nStream);

        registerAppearanceFont(nStream, ((TextComponent) mComponent).getText());

        drawButton(width, height, mComponent.getColor(), mComponent.getBackgroundColor(),
                mComponent.getBorderColor(), nStream);

        PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();
        if (pdfaMode.isPDFAEnabled()) {
            // In PDF/A mode only the normal appearance is written, selected via the appearance state
            PDFDictionary apN = new PDFDictionary();
            // N becomes a state dictionary with the single state Up, instead of a bare stream, and
            // AS selects that state.
            apN.put("Up", new PDFReference(nStream));
            ap.put("N", apN);
            dict.put("AS", new PDFName("Up"));

        } else {
            ap.put("N", new PDFReference(nStream));

            // Draw the rollover appearance
            PDFStream rStream = createAppearanceStream();
            rStream.put("BBox", new PDFArray(null, new double[]{0, 0, width, height}));

            applyRotationMatrix(rStream);

            registerAppearanceFont(rStream, ((TextComponent) mComponent).getText());

            drawButton(width, height, ((Button) mComponent).getActiveColor(),
                    ((Button) mComponent).getActiveBackgroundColor(),
                    ((Button) mComponent).getActiveBorderColor(), rStream);

            // R holds the rollover appearance, drawn with the active text, background and border
            // colours.
            ap.put("R", new PDFReference(rStream));
        }

        return ap;
    }

    private void drawButton(double width, double height, Color color, Color backgroundColor,
                                       Color borderColor, PDFStream apStream) {

        // The text helper writes its output straight into apStream through the add method
        // reference.
        PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), apStream::add);

        // Draw the background for the appearance stream
        if (!((Button) mComponent).isTransparent()) {
            // A transparent button gets no background or border box, only its label.
            drawBox(width, height, backgroundColor, borderColor, apStream);
        }

        // Draw the text for the button appearance
        String text = ((Button) mComponent).getValue();

        if (text != null && text.length() > 0) {

            text = replaceMissingCharacters(text, false);

            // Sizes passed here stay in millipoints; the available width is the widget width less
            // 4000, that is 4pt.
            Font font = getFont(text, mComponent.getSize().width - 4000, mComponent.getSize().height, ((TextComponent) mComponent).getFont());

            // FOP word widths are in millipoints, so dividing by 1000 gives points for centring.
            double textWidth = font.getWordWidth(text) / 1000F;

            double posY =  calculateTextPosY(height, font);

            pdfTextUtil.write("\n");
            pdfTextUtil.beginTextObject();
            setColor(this, color, true, apStream);
            // The matrix 1 0 0 1 x y only translates; with a width of 100pt and a 40pt label, x is
            // 100/2 - 40/2 = 30.
            pdfTextUtil.write("1 0 0 1 ");
            pdfTextUtil.write(PDFNumber.doubleOut(width / 2 - textWidth / 2));
            pdfTextUtil.write(" ");
            pdfTextUtil.write(PDFNumber.doubleOut(posY));
            pdfTextUtil.write(" Tm\n");

            writeText(pdfTextUtil, text, font);
            pdfTextUtil.endTextObject();
        }
    }
}
