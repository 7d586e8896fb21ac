/*
 * Fixes a SimpleListFilter's field and field type to the document ID; subclasses supply the values
 * to match.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

public abstract class DocumentIdentListFilter extends SimpleListFilter {
    public DocumentIdentListFilter() {
        super(FilterField.DOCUMENT_IDENT, FilterFieldType.DOCUMENT_IDENT);
    }

    public String toString() {
        return "filter on document ID ";
    }
}
