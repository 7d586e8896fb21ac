/*
 * Declares eight String properties, one for each PDF event: blur, focus, validate, mouse press and
 * release, modify, click and format. All eight share the group ID and pass null for both the
 * fourth argument and the converter. Their trailing integers run from 66 to 73 in declaration
 * order, and every trailing integer in these files differs from the others.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface PDFEventsProperties {
    static final String ID = "PDFEventsPropertyGroup";

    /**
     * The name strings start with "Pdf", not "PDF", while the key strings use the upper-case
     * constant names.
     */
    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_BLUR =
        new Property(ID, "PDFEvents.PDF_ON_BLUR", String.class, null, "PdfOnBlur", null, 66);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_FOCUS =
        new Property(ID, "PDFEvents.PDF_ON_FOCUS", String.class, null, "PdfOnFocus", null, 67);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_VALIDATE =
        new Property(ID, "PDFEvents.PDF_ON_VALIDATE", String.class, null, "PdfOnValidate", null, 68);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_MOUSE_PRESSED =
        new Property(ID, "PDFEvents.PDF_ON_MOUSE_PRESSED", String.class, null, "PdfOnMousePressed", null, 69);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_MOUSE_RELEASED =
        new Property(ID, "PDFEvents.PDF_ON_MOUSE_RELEASED", String.class, null, "PdfOnMouseReleased", null, 70);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_MODIFY =
        new Property(ID, "PDFEvents.PDF_ON_MODIFY", String.class, null, "PdfOnModify", null, 71);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_CLICK =
        new Property(ID, "PDFEvents.PDF_ON_CLICK", String.class, null, "PdfOnClick", null, 72);

    public static final Property<String, PDFEventsPropertyGroup> PDF_ON_FORMAT =
        new Property(ID, "PDFEvents.PDF_ON_FORMAT", String.class, null, "PdfOnFormat", null, 73);

    /**
     * Holds the eight event properties in declaration order; a new event property has to be added
     * both above and here to be reached through ALL.
     */
    Property[] ALL = {PDF_ON_BLUR, PDF_ON_FOCUS, PDF_ON_VALIDATE, PDF_ON_MOUSE_PRESSED, PDF_ON_MOUSE_RELEASED,
                      PDF_ON_MODIFY, PDF_ON_CLICK, PDF_ON_FORMAT};
}
