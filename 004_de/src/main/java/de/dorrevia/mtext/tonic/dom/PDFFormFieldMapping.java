/*
 * Holds an ordered list of PDF form fields, copied from the given source.
 */
package de.dorrevia.mtext.tonic.dom;

import java.util.ArrayList;
import java.util.List;

public class PDFFormFieldMapping {

    private final List<PDFFormField> mFields = new ArrayList<PDFFormField>();

    /**
     * A null source gives an empty mapping, and later changes to the source are not reflected
     * here.
     */
    public PDFFormFieldMapping(Iterable<PDFFormField> fields) {
        if (fields != null) {
            for(PDFFormField field: fields) {
                mFields.add(field);
            }
        }
    }

    public Iterable<PDFFormField> getFields() {
        return mFields;
    }
}
