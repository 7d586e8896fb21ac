package org.apache.fop.image;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public enum PDFReaderEngine {
    /** The PDF reader built into the formatter. */
    INTERNAL,
    /** Apache PDFBox 2. */
    PDFBOX2
}
