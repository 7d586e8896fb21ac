/*
 * Writes a combo-box form field as a PDF widget dictionary with an option list, a default
 * appearance string and one normal appearance stream. draw sets the field and annotation flags,
 * builds Opt from the values and, when requested, their descriptions, formats DA from the DR font
 * name, size and colour, and then asks makeDefaultAppearance for the stream. drawAppearance clips
 * to the widget, draws the box, and shows the default value, or its description when a matching
 * one exists, as variable text at a fixed left offset.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;

import org.apache.fop.fonts.Font;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFPaintingState;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.PDFTextUtil;
import org.apache.fop.pdf.Version;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFCombobox extends PDFInteractiveTextComponent {

    public PDFCombobox(PDFRenderingContext pdfContext, Combobox combobox, EmbeddedFontInfo fontInfo) {

        super(pdfContext, combobox, fontInfo);
    }

    public void draw(boolean useComboboxDescription) throws ProviderException {

        validatePDFAConformity(mComponent.isHidden(), mComponent.isPrintable(), mComponent.getId());

        double width = mComponent.getSize().getWidth() / 1000.0;
        double height = mComponent.getSize().getHeight() / 1000.0;
        double rectX = transformX(mComponent.getX(), mComponent.getY()) / 1000.0;
        double rectY = transformY(mComponent.getX(), mComponent.getY()) / 1000.0 - height;

        PDFDictionary combobox = new PDFDictionary();

        // Field flags
        int propertyFf = getDocument().getPDFVersion().compareTo(Version.V1_4) > 0
                ? 1 << 26 : 0;

        // 1 << 17 marks a combo box and 1 << 18 makes it editable; a plain combo contributes
        // 131072 and an editable one 393216.
        propertyFf += (((Combobox) mComponent).isEditable() ? (1 << 17) + (1 << 18) : 1 << 17);
        // Bit 1 is ReadOnly and bit 2 (1 << 1) is Required.
        propertyFf += (mComponent.isReadOnly() ? 1 : 0);
        propertyFf += (mComponent.isRequired() ? 1 << 1 : 0);

        int propertyF = 0;

        propertyF += (mComponent.isPrintable() ? 4 : 0);
        propertyF += (mComponent.isHidden() ? 2 : 0);

        fillProperties(combobox, propertyF, propertyFf, ((Combobox) mComponent).getDefaultValue(),
                new double[]{rectX, rectY, rectX + width, rectY + height});

        String[] values = ((Combobox) mComponent).getValues();
        // When descriptions are not wanted, descs stays null, so Opt holds plain values and the
        // appearance shows the raw default value.
        String[] descriptions = useComboboxDescription ?
                ((Combobox) mComponent).getDescriptions() : null;

        Object[] options = new Object[values.length];

        for (int i = 0; i < values.length; i++) {

            // Missing or surplus entries are treated as empty: with three values and one
            // description, the last two options stay plain strings.
            String desc = descriptions != null && i < descriptions.length ? descriptions[i] : "";

            if (desc.length() == 0) {
                options[i] = values[i];  // No array
            } else {
                String[] option = new String[] {values[i], desc};
                // A two-element array pairs the export value with the text shown in the list.
                options[i] = new PDFArray(combobox, option);  // Array
            }
        }

        combobox.put("Opt", new PDFArray(null, options));

        // Add default appearance string
        String color = setColor(this, mComponent.getColor(), true);
        // For a DR font named F1 and size 10 this yields "/F1 10 Tf" followed by the colour
        // operator; a size of 0 or less writes 0, which lets the viewer pick the size.
        String daValue = String.format(
                "/%s %s Tf %s",
                mFontInfo.mFontDR.getName(),
                ((Combobox) mComponent).getFontSize() > 0
                        ? PDFNumber.doubleOut(((Combobox) mComponent).getFontSize())
                        : 0,
                color);

        combobox.put("DA", PDFDocument.encode(daValue));

        // The descriptions are passed on so the closed box can show a description instead of the
        // raw value.
        combobox.put("AP", makeDefaultAppearance(descriptions));

        registerComponent(combobox);

        doComponentAccessible();
    }

    public Combobox getCombobox() {
        return (Combobox) mComponent;
    }

    private PDFDictionary makeDefaultAppearance(String[] descs) {

        PDFStream appearance = drawAppearance(descs);

        PDFDictionary dictionary = new PDFDictionary();
        dictionary.put("N", new PDFReference(appearance));

        return dictionary;
    }

    private PDFStream drawAppearance(String[] descs) {
        // Millipoint sizes are converted to points for the bounding box and text placement.
        double widthPt = mComponent.getSize().width / 1000F;
        double heightPt = mComponent.getSize().height / 1000F;

        PDFStream appearance = createAppearanceStream();

        appearance.put("BBox", new PDFArray(null, new double[]{0, 0, widthPt, heightPt}));

        applyRotationMatrix(appearance);

        String text = ((Combobox) mComponent).getDefaultValue();

        // The font is registered for the default value before the description lookup may replace
        // the text.
        registerAppearanceFont(appearance, text);

        // Clip the whole content to ensure it is contained inside the widget
        drawClipRect(widthPt, heightPt, appearance::add);

        drawBox(widthPt, heightPt, mComponent.getBackgroundColor(), mComponent.getBorderColor(),
                appearance);

        String[] values = ((Combobox) mComponent).getValues();
        // Finds the first value equal to the default value; its description is only used when that
        // index lies within descs.
        if (descs != null && values != null && text != null) {
            int valueIndex = -1;

            for (int i = 0; i < values.length; i++) {
                if (values[i].compareTo(text) == 0) {
                    valueIndex = i;
                    break;
                }
            }

            // With values {a, b}, descs {Alpha} and default b, the index 1 is not below 1, so the
            // text stays b.
            if (valueIndex != -1 && valueIndex < descs.length) {
                text = descs[valueIndex];
            }
        }

        if (text != null && text.length() > 0) {

            text = replaceMissingCharacters(text, false);

            // The text must fit in the widget width less 9000 millipoints (9pt); the height is the
            // full widget height.
            Font font = getFont(text, mComponent.getSize().width - 2000 - 7000, mComponent.getSize().height, ((TextComponent) mComponent).getFont());

            PDFTextUtil pdfTextUtil = new PDFTextUtil(new PDFPaintingState(), appearance::add);
            // Tx BMC and the closing EMC mark the variable-text region of the appearance, as PDF
            // requires for text that viewers may regenerate.
            pdfTextUtil.write("\n/Tx BMC\n");
            pdfTextUtil.saveGraphicsState();
            pdfTextUtil.beginTextObject();
            setColor(this, mComponent.getColor(), true, appearance);

            double posY = calculateTextPosY(heightPt, font);

            pdfTextUtil.write("1 0 0 1 ");
            // The text starts a fixed 2pt from the left edge; only the vertical position depends
            // on the font.
            pdfTextUtil.write(PDFNumber.doubleOut(2));
            pdfTextUtil.write(" ");
            pdfTextUtil.write(PDFNumber.doubleOut(posY));
            pdfTextUtil.write(" Tm\n");

            writeText(pdfTextUtil, text, font);
            pdfTextUtil.endTextObject();
            pdfTextUtil.restoreGraphicsState();
            pdfTextUtil.write("EMC");
        }

        return appearance;
    }
}
