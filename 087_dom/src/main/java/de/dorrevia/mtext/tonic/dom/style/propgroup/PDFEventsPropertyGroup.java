/*
 * Adds eight String getters, named for PDF field events such as blur, focus, click and format, to
 * PropertyGroup.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

public interface PDFEventsPropertyGroup extends PropertyGroup {

    String getPdfOnBlur();

    String getPdfOnFocus();

    String getPdfOnValidate();

    String getPdfOnMousePressed();

    String getPdfOnMouseReleased();

    String getPdfOnModify();

    String getPdfOnClick();

    String getPdfOnFormat();

}
