package org.apache.xmlgraphics.xmp.schemas.pdf;

/*
 * Stand-in for a type of the modified XML Graphics Commons build that this program was made with.
 * XML Graphics Commons 1.5, which the build is made from, lacks it; it carries only the members the program calls (the PDF/VT versions).
 */
/**
 * PDF/VT identification (GTS_PDFVTVersion) of the XMP metadata.
 */
public final class PDFVTAdapter {

    /** The PDF/VT versions. */
    public enum Version {
        /** no PDF/VT */
        NONE,
        /** PDF/VT-1 (ISO 16612-2) */
        PDF_VT_1,
        /** PDF/VT-3 (ISO 16612-3) */
        PDF_VT_3
    }

    private PDFVTAdapter() {
    }
}
