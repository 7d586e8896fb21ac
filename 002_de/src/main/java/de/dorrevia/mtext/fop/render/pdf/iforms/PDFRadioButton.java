/*
 * Renders one radio button of a group as a PDF widget annotation, which is registered and added to
 * the page at construction and filled in by draw. draw rejects PDF/A-1, computes a square
 * rectangle from the component height, and sets the print and hidden flags. It then sets the
 * on/off state and an appearance dictionary whose normal entries are keyed "Off" and by the
 * component id. The owning group links the widget through setParent and reads it back through
 * getPDFRadioButton and getRadioButton.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;

import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFObject;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFRadioButton extends PDFCheckbox
{

    /**
     * Side length of the appearance BBox in form space; the circle paths below are drawn for this
     * 20 by 20 box, and the viewer scales the box to the annotation rectangle.
     */
    private static final int SIZE = 20;
    private PDFDictionary mRadioButtonDict;

    /**
     * Chooses between the rectangle-shaped appearances taking this component and the circle paths
     * drawn in this class.
     */
    private final FormFieldProperty.PrintRepresentation mShape;

    public PDFRadioButton(final PDFRenderingContext pdfContext, final FormComponent radioButton,
                          final FormFieldProperty.PrintRepresentation shape, EmbeddedFontInfo fontInfo,
                          final char checkMark)
    {
        super(pdfContext, radioButton, fontInfo, checkMark);

        mRadioButtonDict = new PDFDictionary();

        // Registration and adding the annotation happen in the constructor, so the page holds the
        // widget even before draw fills in its entries.
        registerComponent(mRadioButtonDict);

        mPdfContext.getPage().addAnnotation(mRadioButtonDict);
        mShape = shape;
    }

    @Override
    public void draw() throws ProviderException
    {
        PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();
        if (pdfaMode.isPDFA1())
        {
            throw new PDFConformanceException("Interactive radiobuttons cannot be used in PDF/A-1 mode. Use PDF/A-2 " +
                    "instead or switch to conversion of interactive forms into vector graphics.");
        }

        validatePDFAConformity(mComponent.isHidden(), mComponent.isPrintable(), mComponent.getId());

        // The bounding box of the radio button
        double sizePt = mComponent.getSize().getHeight() / 1000.0;

        // The rectangle is square, with its side taken from the height only; the transformed y
        // serves as the top edge, so subtracting sizePt gives the lower-left corner. For example,
        // a height of 12000 gives a 12 pt square.
        double newX = transformX(mComponent.getX(), mComponent.getY()) / 1000.0;
        double newY = transformY(mComponent.getX(), mComponent.getY()) / 1000.0 - sizePt;

        // Construct the properties for the annotation
        int propertyF = 0;

        // Flags: hidden/print
        propertyF += mComponent.isPrintable() ? 4 : 0;
        // Annotation flags: 4 is Print and 2 is Hidden, so a printable hidden button gives F = 6.
        propertyF += mComponent.isHidden() ? 2 : 0;

        fillProperties(mRadioButtonDict, propertyF, -1,
                "", new double []{newX, newY, newX + sizePt, newY + sizePt});

        // Set the AS entry according to whether the radio button is turned on or off
        mRadioButtonDict.put("AS", ((RadioButton) mComponent).isChecked() ? new PDFName(mComponent.getId()) : new PDFName("Off"));

        // Set appearance dict
        mRadioButtonDict.put("AP", createAPDict());

        // Tagging
        doComponentAccessible();

    }

    // create appearance-dictionary
    private PDFDictionary createAPDict() {
        // Create a dictionary value for N
        PDFDictionary apN = new PDFDictionary();

        // The on-state key is the component id, matching the AS value set in draw and the group's
        // V, so a viewer shows that stream when this button is selected and the Off stream
        // otherwise.
        if (mShape == FormFieldProperty.PrintRepresentation.RECTANGLE) {
            apN.put("Off", new PDFReference(createAppearanceOff(this)));
            apN.put(mComponent.getId(), new PDFReference(createAppearanceYes(this)));
        } else {
            apN.put("Off", new PDFReference(createAppearanceOff()));
            apN.put(mComponent.getId(), new PDFReference(createAppearanceChoose()));
        }

        PDFDictionary ap = new PDFDictionary();
        ap.put("N", apN);

        return ap;
    }

    // create appearance-stream for 'Off'
    private PDFStream createAppearanceOff() {
        PDFStream apOffStream;
        apOffStream = createAppearance();

        // set color
        setColor(this, mComponent.getBackgroundColor(), true, apOffStream);
        // Fills a circle of radius 10 centred at (10,10) with four Bezier arcs, covering the whole
        // BBox in the background colour.
        apOffStream.add("20 10 m 20 15.52 15.52 20 10 20 c 4.48 20 0 15.52 0 10 " +
                "c 0 4.48 4.48 0 10 0 c 15.52 0 20 4.48 20 10 c f ");

        // set border-color
        Color borderColor = mComponent.getBorderColor();
        // With no border colour only the fill is drawn; otherwise a 1-wide stroke at radius 9.5
        // keeps the line inside the 20-unit box.
        if (!Color.NONE.equals(borderColor)) {
            setColor(this, borderColor, false, apOffStream);
            apOffStream.add("1 w 19.5 10 m 19.5 15.25 15.25 19.5 10 19.5 " +
                    "c 4.75 19.5 0.5 15.25 0.5 10 c 0.5 4.75 4.75 " +
                    "0.5 10 0.5 c 15.25 0.5 19.5 4.75 19.5 10 c S ");
        }

        return apOffStream;
    }

    // create appearance-stream for 'choosen'
    private PDFObject createAppearanceChoose() {
        PDFStream apChooseStream;
        apChooseStream = createAppearance();

        // set color
        setColor(this, mComponent.getBackgroundColor(), true, apChooseStream);
        apChooseStream.add("20 10 m 20 15.52 15.52 20 10 20 c 4.48 20 0 15.52 0 10 " +
                "c 0 4.48 4.48 0 10 0 c 15.52 0 20 4.48 20 10 c f ");

        // set border-color
        Color borderColor = mComponent.getBorderColor();
        if (!Color.NONE.equals(borderColor)) {
            setColor(this, borderColor, false, apChooseStream);
            apChooseStream.add("1 w 19.5 10 m 19.5 15.25 15.25 19.5 10 19.5 " +
                    "c 4.75 19.5 0.5 15.25 0.5 10 c 0.5 4.75 4.75 " +
                    "0.5 10 0.5 c 15.25 0.5 19.5 4.75 19.5 10 c S ");
        }

        // set radio-button color
        setColor(this, mComponent.getColor(), true, apChooseStream);
        // Adds the selection dot, a filled circle of radius 4.75 at the centre in the foreground
        // colour, painted after background and border so it lies on top.
        apChooseStream.add("14.75 10 m 14.75 12.62 12.62 14.75 10 " +
                "14.75 c 7.38 14.75 5.25 12.62 5.25 10 c " +
                "5.25 7.38 7.38 5.25 10 5.25 c 12.62 5.25 " +
                "14.75 7.38 14.75 10 c f ");

        return apChooseStream;

    }

    // create the base appearance-stream with bounding box and rotation
    private PDFStream createAppearance() {
        PDFStream appearance;
        appearance = createAppearanceStream();

        // Set the size of the bounding box
        appearance.put("BBox", new PDFArray(null, new int[]{0, 0, SIZE, SIZE}));

        // Both the off and the chosen circle streams pass through here, so they share the same
        // BBox and rotation.
        applyRotationMatrix(appearance);

        return appearance;
    }

    public void setParent(PDFObject parent) {
        // Stores a reference to the group's field dictionary, so the widget points at its parent
        // field in the written PDF.
        mRadioButtonDict.put("Parent", new PDFReference(parent));
    }

    public PDFObject getPDFRadioButton() {
        return mRadioButtonDict;
    }

    public RadioButton getRadioButton() {
        return (RadioButton) mComponent;
    }
}
