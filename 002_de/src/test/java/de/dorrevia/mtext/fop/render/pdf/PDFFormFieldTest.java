/*
 * Checks that a form field group drawn on a PDF page through the intermediate-format document
 * handler ends up as AcroForm fields that PDFBox can read back. The private render helper drives
 * the handler through one complete document of one page, draws the group as an image inside the
 * page content and returns the finished bytes. Each test builds a group, renders it into a fixed
 * rectangle, loads the result and inspects the fields. The handler's start and end calls have to
 * keep their nesting order, because the painter only exists between startPageContent and
 * endPageContent.
 */
package de.dorrevia.mtext.fop.render.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFPainter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.jupiter.api.Test;

/**
 * A form field group drawn on a page becomes fields of the PDF's interactive form: a text field, and
 * one radio group field for all its buttons.
 */
class PDFFormFieldTest {

    /** Renders a document of one A4 page on which the group is drawn in the given area; the PDF bytes. */
    private static byte[] render(FormFieldGroup group, Rectangle area) throws Exception {
        // The handler gets an empty FontInfo as its default font set, and it writes into an
        // in-memory stream so that the PDF never touches disk.
        FOUserAgent userAgent = FopFactory.newInstance().newFOUserAgent();
        IFDocumentHandler handler = new PDFDocumentHandlerMaker().makeIFDocumentHandler(userAgent);
        handler.setDefaultFontInfo(new FontInfo());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.setResult(new StreamResult(out));

        // The calls nest: document, then its header, then page sequence, then page with header,
        // content and trailer, and each level is closed in reverse order.
        handler.startDocument();
        handler.startDocumentHeader();
        handler.endDocumentHeader();
        handler.startPageSequence(null);
        // Page sizes are in millipoints: 595000 by 842000 is 595 by 842 points, which is A4.
        handler.startPage(0, "1", "A4", new Dimension(595000, 842000));
        handler.startPageHeader();
        handler.endPageHeader();
        IFPainter painter = handler.startPageContent();
        // The group itself is passed as the image, and the area is in millipoints, so 72000, 72000
        // puts it one inch in from the page origin.
        painter.drawImage(group, area);
        handler.endPageContent();
        handler.startPageTrailer();
        handler.endPageTrailer();
        handler.endPage();
        handler.endPageSequence();
        handler.endDocument();
        // The bytes are read only after endDocument, once the handler has written the whole file.
        return out.toByteArray();
    }

    @Test
    void textfieldInAcroForm() throws Exception {
        FormFieldGroup group = new FormFieldGroup(0, 0, false, null, true);
        Textfield textfield = new Textfield(0, 0, "name");
        textfield.setText("Miller");
        group.getFormFieldComponents().add(textfield);
        // Both radio buttons carry the group name answer, so the form holds two fields (name and
        // answer) while the page holds three widget annotations, one for each component.
        group.getFormFieldComponents().add(new RadioButton(0, 30000, "yes", "answer"));
        group.getFormFieldComponents().add(new RadioButton(0, 60000, "no", "answer"));

        try (PDDocument document = PDDocument.load(render(group, new Rectangle(72000, 72000, 100000, 20000)))) {
            PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
            assertNotNull(acroForm);
            PDField field = acroForm.getField("name");
            assertNotNull(field);
            // Tx is the PDF field type of a text field.
            assertEquals("Tx", field.getFieldType());
            assertEquals("Miller", field.getValueAsString());
            assertEquals(2, acroForm.getFields().size());
            assertEquals(3, document.getPage(0).getAnnotations().size());
        }
    }

    @Test
    void comboboxWithDescriptionsAndNoDefaultValueInAcroForm() throws Exception {
        FormFieldGroup group = new FormFieldGroup(0, 0, false, null, true);
        Combobox combobox = new Combobox(0, 0, "country");
        combobox.setValues(new String[] {"DE", "FR"});
        combobox.setDescriptions(new String[] {"Germany", "France"});
        // With no default value, this test only checks that a named choice field (type Ch) is
        // still written.
        combobox.setDefaultValue(null);
        group.getFormFieldComponents().add(combobox);

        try (PDDocument document = PDDocument.load(render(group, new Rectangle(72000, 72000, 200000, 20000)))) {
            PDField field = document.getDocumentCatalog().getAcroForm().getField("country");
            assertNotNull(field);
            assertEquals("Ch", field.getFieldType());
        }
    }
}
