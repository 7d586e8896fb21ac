/*
 * Declares six String-valued Property descriptors under the ID PDFGlobalEventsPropertyGroup, for
 * PDF events named load, before and after save, before close, and before and after print. Each is
 * bound to PDFGlobalEventsPropertyGroup and listed in ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface PDFGlobalEventsProperties {

    String ID = "PDFGlobalEventsPropertyGroup";

    /**
     * Every entry passes null as both the fourth argument and the converter. The integers run from
     * 81 to 86, continuing from 80 in PDFFieldProperties.
     */
    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_LOAD = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_LOAD", String.class, null, "PdfOnLoad", null, 81);

    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_BEFORE_SAVE = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_BEFORE_SAVE", String.class, null, "PdfOnBeforeSave", null, 82);

    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_AFTER_SAVE = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_AFTER_SAVE", String.class, null, "PdfOnAfterSave", null, 83);

    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_BEFORE_CLOSE = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_BEFORE_CLOSE", String.class, null, "PdfOnBeforeClose", null, 84);

    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_BEFORE_PRINT = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_BEFORE_PRINT", String.class, null, "PdfOnBeforePrint", null, 85);

    Property<String, PDFGlobalEventsPropertyGroup> PDF_ON_AFTER_PRINT = new Property<String, PDFGlobalEventsPropertyGroup>(ID, "PDFGlobalEvents.PDF_ON_AFTER_PRINT", String.class, null, "PdfOnAfterPrint", null, 86);


    /**
     * The trailing comma after PDF_ON_AFTER_PRINT adds no element, so ALL holds exactly six
     * entries.
     */
    Property[] ALL = new Property[] {

            PDF_ON_LOAD,
            PDF_ON_BEFORE_SAVE,
            PDF_ON_AFTER_SAVE,
            PDF_ON_BEFORE_CLOSE,
            PDF_ON_BEFORE_PRINT,
            PDF_ON_AFTER_PRINT,

    };
    
}
