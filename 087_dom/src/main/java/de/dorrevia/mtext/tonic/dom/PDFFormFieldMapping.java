/*
 * Keeps its own list of the given PDF form fields, copied in iteration order; a null argument
 * yields an empty mapping.
 */
package de.dorrevia.mtext.tonic.dom;

import java.util.ArrayList;
import java.util.List;

public class PDFFormFieldMapping {
  public PDFFormFieldMapping(Iterable<PDFFormField> fields) {
    if (fields != null) {
      for (PDFFormField field : fields) {
        mFields.add(field);
      }
    }
  }

  public Iterable<PDFFormField> getFields() {
    return mFields;
  }

  private final List<PDFFormField> mFields = new ArrayList<PDFFormField>();
}
