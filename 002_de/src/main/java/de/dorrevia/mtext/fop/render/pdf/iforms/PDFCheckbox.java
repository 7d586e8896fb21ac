/*
 * Writes a checkbox form field whose widget is a square with a side equal to the component height.
 * draw rejects PDF/A-1 outright, checks the remaining PDF/A rules, sets the flags, the value and
 * the AS state to Yes or Off, and attaches an appearance dictionary with one stream per state. The
 * Off stream holds only the background fill and border. The Yes stream adds a mark: two stroked
 * diagonals when no embedded font info is present, otherwise the check-mark character drawn in a
 * ZapfDingbats font inside a clip rectangle. The static fill and border helpers take the component
 * as an argument and write to any stream passed to them.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;

import org.apache.fop.fonts.Font;
import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFPaintingState;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFCheckbox extends PDFInteractiveTextComponent {

    /**
     * Inset of the drawn cross from each edge in points; the drawing code also writes the literal
     * 2 for the start coordinates.
     */
    private static final int CROSS_PADDING = 2;
    /**
     * Half the border width, so the stroked border path sits 0.5pt in from each edge.
     */
    private static final double BORDER_POS = 0.5;
    /**
     * Border line width in points; it is also the inset of the clip rectangle around the
     * check-mark glyph.
     */
    private static final int BORDER_SIZE = 1;
    public static final char CHECK_MARK = (char) 0x2714;


    /**
     * Side length of the square in points, taken from the component height in the constructor and
     * used for both width and height.
     */
    protected double mSizePt;

    /**
     * Character drawn in the Yes appearance when font info exists; it is supplied by the caller.
     */
    private char mCheckMark;

    /**
     * Main constructor
     *
     * @param pdfContext the PDF renderer context
     */
    public PDFCheckbox(PDFRenderingContext pdfContext, FormComponent checkbox,
                       EmbeddedFontInfo fontInfo, char checkMark) {

        super(pdfContext, checkbox, fontInfo);

        mSizePt = checkbox.getSize().getHeight() / 1000.0;
        mCheckMark = checkMark;
    }

    public void draw() throws ProviderException {

        PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();
        // Fails before anything is built when the document is PDF/A-1, so no partial field is
        // registered.
        if (pdfaMode.isPDFA1()) {
            throw new PDFConformanceException(
                    "Interactive checkboxes cannot be used in PDF/A-1 mode."
                            + " Use PDF/A-2 instead or switch to conversion of"
                            + " interactive forms into vector graphics.");
        }

        validatePDFAConformity(mComponent.isHidden(), mComponent.isPrintable(), mComponent.getId());

        double rectX = transformX(mComponent.getX(), mComponent.getY()) / 1000.0;
        // The rectangle is a square of side mSizePt; the component width is not used here.
        double rectY = transformY(mComponent.getX(), mComponent.getY()) / 1000.0 - mSizePt;

        int propertyF = 0;

        propertyF += (mComponent.isPrintable() ? 4 : 0);
        propertyF += (mComponent.isHidden() ? 2 : 0);

        int propertyFf = 0;

        // Field flags: 1 is ReadOnly and 2 is Required, so a read-only required box gets 3.
        propertyFf += (mComponent.isReadOnly() ? 1 : 0);
        propertyFf += (mComponent.isRequired() ? 2 : 0);

        PDFDictionary pdfDict = new PDFDictionary();

        // The field value and the appearance state share the names Yes and Off, which must match
        // the keys of the N dictionary built in createAp.
        fillProperties(pdfDict, propertyF, propertyFf,
                ((Checkbox) (Object) mComponent).isChecked() ? "Yes" : "Off",
                new double[]{rectX, rectY, rectX + mSizePt, rectY + mSizePt});

        pdfDict.put("AS", ((Checkbox) (Object) mComponent).isChecked()
                ?
                new PDFName("Yes") :
                new PDFName("Off"));

        pdfDict.put("AP", createAp());

        // Initially selected?
        pdfDict.put("V", new PDFName(((Checkbox) (Object) mComponent).isChecked() ? "Yes" : "Off"));

        registerComponent(pdfDict);

        doComponentAccessible();
    }

    private PDFDictionary createAp() {

        // One stream per state name; a viewer picks the stream whose key equals the AS entry.
        PDFDictionary apN = new PDFDictionary();
        apN.put("Off", new PDFReference(createAppearanceOff(this)));
        apN.put("Yes", new PDFReference(createAppearanceYes(this)));

        PDFDictionary ap = new PDFDictionary();
        ap.put("N", apN);

        return ap;
    }

    /**
     * Creates an appearance stream for a form field that is not checked.
     * <p>This appearance stream has no other contents than a border and/or filled box.
     *
     * @param component the {@link PDFInteractiveComponent} instance
     * @return the created PDF stream
     */
    protected PDFStream createAppearanceOff(PDFInteractiveComponent component) {

        PDFStream apOffStream = createAppearanceStream();
        apOffStream.put("BBox", new PDFArray(null, new double[]{0, 0, mSizePt, mSizePt}));

        applyRotationMatrix(apOffStream);

        // q and Q bracket the drawing so that the colour and line width settings stay inside this
        // stream's own state.
        apOffStream.add("q\n");

        // Fill
        fillByBackgroundColor(component, mSizePt, apOffStream);

        // Draw border
        drawBorder(component, mSizePt, apOffStream);

        apOffStream.add("Q\n");

        return apOffStream;
    }

    /**
     * Creates an appearance stream for a form field that is checked.
     * <p>This appearance stream has a cross or check mark and an optional filled box and/or border.
     *
     * @param component the PDF interactive component
     * @return the created PDF stream
     */
    protected PDFStream createAppearanceYes(PDFInteractiveComponent component) {
        PDFStream apYesStream = createAppearanceStream();
        apYesStream.put("BBox", new PDFArray(null, new double[]{0, 0, mSizePt, mSizePt}));

        applyRotationMatrix(apYesStream);

        PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), apYesStream::add);
        // The background and border are saved and restored separately from the mark, so their
        // colours and line width do not carry over to it.
        pdfTextUtil.saveGraphicsState();

        // Fill
        fillByBackgroundColor(component, mSizePt, apYesStream);

        // Draw border
        drawBorder(component, mSizePt, apYesStream);

        pdfTextUtil.restoreGraphicsState();

        // Draw checkmark
        pdfTextUtil.saveGraphicsState();

        // Without embedded font info no glyph can be drawn, so a vector cross is stroked instead.
        if (mFontInfo == null) {

            setColor(component, component.mComponent.getColor(), true, apYesStream);

            pdfTextUtil.write("2 2 m\n");
            // For a 12pt box s is 10, giving diagonals from (2,2) to (10,10) and from (2,10) to
            // (10,2).
            String s = PDFNumber.doubleOut(mSizePt - CROSS_PADDING);
            pdfTextUtil.write(s + " " + s + " l\n");
            pdfTextUtil.write("S\n");

            pdfTextUtil.write("2 " + s + " m\n");
            pdfTextUtil.write(s + " 2 l\n");
            pdfTextUtil.write("S\n");

        } else {

            String s1 = PDFNumber.doubleOut(0 + BORDER_SIZE);
            String s2 = PDFNumber.doubleOut(mSizePt - 2 * BORDER_SIZE);
            // The re operator takes x, y, width and height; for a 12pt box this clips to 1..11 on
            // both axes, inside the 1pt border.
            pdfTextUtil.write(s1 + " " + s1 + " " + s2 + " " + s2 + " re\n");
            pdfTextUtil.write("W\n"); // Activate clipping rectangle
            pdfTextUtil.write("n\n"); // End path without painting

            String text = String.valueOf(mCheckMark);

            registerAppearanceFont(apYesStream, text);

            // The fit width is 4000 millipoints (4pt) less than the component width; the font
            // comes from the fixed ZapfDingbats info, not from the component.
            Font font = getFont(text, mComponent.getSize().width - 4000,
                    mComponent.getSize().height, PDFFormManager.ZAPFDINGBATS_FONT_INFO);
            double textWidth = font.getWordWidth(text) / 1000F;
            double posY = calculateTextPosY(mComponent.getSize().getHeight() / 1000.0, font);

            pdfTextUtil.write("\n");
            pdfTextUtil.beginTextObject();
            setColor(component, component.mComponent.getColor(), true, apYesStream);
            pdfTextUtil.write("1 0 0 1 ");
            // Centres the glyph horizontally using the component width in points, which can differ
            // from mSizePt when the component is not square.
            pdfTextUtil.write(PDFNumber.doubleOut(
                            mComponent.getSize().getWidth() / 1000.0 / 2 - textWidth / 2));
            pdfTextUtil.write(" ");
            pdfTextUtil.write(PDFNumber.doubleOut(posY));
            pdfTextUtil.write(" Tm\n");
            writeText(pdfTextUtil, text, font);
            pdfTextUtil.endTextObject();
        }

        pdfTextUtil.restoreGraphicsState();

        return apYesStream;
    }

    static void fillByBackgroundColor(PDFInteractiveComponent component, double sizePt, PDFStream apStream) {
        // Fill
        setColor(component, component.mComponent.getBackgroundColor(), true, apStream);
        String s = PDFNumber.doubleOut(sizePt);
        // Fills the whole square from the origin to sizePt on each axis before any border is drawn
        // over it.
        apStream.add("0 0 " + s + " " + s + " re\n");
        apStream.add("f\n");
    }

    static void drawBorder(PDFInteractiveComponent component, double sizePt, PDFStream apStream) {
        // Draw border
        Color borderColor = component.mComponent.getBorderColor();
        // A border colour of NONE skips the border entirely, leaving only the fill.
        if (!Color.NONE.equals(borderColor)) {
            setColor(component, borderColor, false, apStream);
            apStream.add(BORDER_SIZE + " w\n");
            // A 1pt stroke centred on a path 0.5pt in covers 0 to sizePt; for 12pt the path spans
            // 0.5 to 11.5.
            String s1 = PDFNumber.doubleOut(0 + BORDER_POS);
            String s2 = PDFNumber.doubleOut(sizePt - BORDER_SIZE);
            apStream.add(s1 + " " + s1 + " " + s2 + " " + s2 + " re\n");
            apStream.add("S\n");
        }
    }
}
