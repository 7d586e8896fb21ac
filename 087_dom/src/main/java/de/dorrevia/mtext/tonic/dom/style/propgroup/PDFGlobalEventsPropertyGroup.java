/*
 * Six String getters that match the descriptors in PDFGlobalEventsProperties by bare name.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

public interface PDFGlobalEventsPropertyGroup extends PropertyGroup {
    
    String getPdfOnLoad();

    String getPdfOnBeforeSave();

    String getPdfOnAfterSave();

    String getPdfOnBeforeClose();
    
    String getPdfOnBeforePrint();

    String getPdfOnAfterPrint();

}
