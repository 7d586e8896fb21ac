/*
 * Builds the PDF signature-field dictionary for a form signature component and registers it with
 * the document. draw() converts the component's geometry from millipoints to points and sets the
 * annotation and field flags. It optionally attaches a normal appearance stream, built by
 * makeSignatureAppearance and drawAppearance, and a seed-value dictionary that lists signing
 * reasons. Appearance drawing, font registration and registration of the finished field come from
 * the superclass.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;

import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.pdf.Version;
import org.apache.fop.render.pdf.PDFRenderingContext;

public class PDFSignature
        extends PDFInteractiveTextComponent
{
    public PDFSignature(PDFRenderingContext pdfContext, FormSignature signature, EmbeddedFontInfo fontInfo)
    {
        super(pdfContext, signature, fontInfo);
    }

    public void draw()
            throws ProviderException
    {
        validatePDFAConformity(mComponent.isHidden(), mComponent.isPrintable(), mComponent.getId());

        // Sizes arrive in millipoints and are rounded to whole points, e.g. a width of 150500
        // becomes 151.
        int width = (int) Math.round(mComponent.getSize().getWidth() / 1000);
        int height = (int) Math.round(mComponent.getSize().getHeight() / 1000);
        double newX = transformX(mComponent.getX(),mComponent.getY()) / 1000.0;
        // Subtracting the height turns the transformed top edge into the lower-left corner, so the
        // Rect below is [x, y, x+w, y+h].
        double newY = transformY(mComponent.getX(),mComponent.getY()) / 1000.0 - height;

        int propertyF = 0;

        // In the PDF annotation flags F, 4 is Print and 2 is Hidden; in the field flags Ff, 2 is
        // Required.
        propertyF += mComponent.isPrintable() ? 0x00000004 : 0;
        propertyF += mComponent.isHidden() ? 0x00000002 : 0;
        int propertyFf = mComponent.isRequired() ? 0x00000002 : 0;
        PDFDictionary signature = new PDFDictionary();
        fillProperties(signature, propertyF, propertyFf, null, new double[]{newX, newY, newX + width, newY + height});
        PDFAMode pdfaMode = getDocument().getPdfRenderingUtil().getPdfAMode();

        // In PDF/A mode an appearance is always attached, even for a transparent field, in which
        // case the stream holds only its BBox and rotation.
        if (pdfaMode.isPDFAEnabled() || !((FormSignature) mComponent).isTransparent()) {
            signature.put("AP", makeSignatureAppearance());
        }

        String[] reasons = ((FormSignature) mComponent).getReasons();
        // A seed value is written only for PDF 1.5 or later, and only when reasons exist or a
        // reason is mandatory.
        if ((reasons != null || !(((FormSignature) mComponent).isReasonOptional())) &&
                getDocument().getPDFVersion().compareTo(Version.V1_4) > 0) {
            if (reasons == null) {
                // A mandatory reason with no listed reasons still gets a one-entry Reasons array.
                reasons = new String[]{"."};
            }

            PDFDictionary sv = new PDFDictionary();
            sv.put("Reasons", new PDFArray(reasons));
            if(!((FormSignature) mComponent).isReasonOptional()) {
                // Seed-value flag 8 marks the Reasons entry as required rather than a suggestion.
                sv.put("Ff", 0x00000008);
            }
            signature.put("SV", sv);
        }

        registerComponent(signature);
        doComponentAccessible();
    }

    private PDFDictionary makeSignatureAppearance()
    {
        PDFDictionary signatureAp = new PDFDictionary();
        signatureAp.put("N", new PDFReference(drawAppearance()));
        return signatureAp;
    }

    private PDFStream drawAppearance()
    {
        double widthPt = mComponent.getSize().width / 1000.0f;
        double heightPt = mComponent.getSize().height / 1000.0f;
        PDFStream appearance = createAppearanceStream();
        appearance.put("BBox", new PDFArray(null, new double[]{ 0.0, 0.0, widthPt, heightPt }));
        applyRotationMatrix(appearance);

        if (!((FormSignature) mComponent).isTransparent()) {
            drawBox(widthPt, heightPt, mComponent.getBackgroundColor(), mComponent.getBorderColor(), appearance);

            String text = ((FormSignature) mComponent).getText();
            if (text != null && text.length() > 0) {
                // This must be set before the font is registered and the text is drawn into the
                // stream.
                appearance.setCanBeFlushed(false);
                registerAppearanceFont(appearance, text);
                drawTextMultiline(0, text, widthPt, heightPt, appearance);
            }
            else {
                // With no text, an empty marked-content block still marks the stream as field
                // content.
                appearance.add("\n/Tx BMC\nEMC");
            }
        }

        return appearance;
    }
}
