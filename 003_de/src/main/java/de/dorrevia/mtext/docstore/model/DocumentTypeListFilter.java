/*
 * List filter on the document type field, holding one value of the API-level DocumentType, which
 * is a different type from the model class of the same name; equality and hashing combine the
 * superclass state with that value.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

public class DocumentTypeListFilter extends SimpleListFilter {

    private final de.dorrevia.mtext.api.DocumentType mValue;

    public DocumentTypeListFilter(de.dorrevia.mtext.api.DocumentType value) {
        super(FilterField.DOCUMENT_TYPE, FilterFieldType.DOCUMENT_TYPE);
        mValue = value;
    }

    public de.dorrevia.mtext.api.DocumentType getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DocumentTypeListFilter other = (DocumentTypeListFilter) obj;
        // Values are compared by reference, so two filters are equal only when they hold the same
        // instance or both hold null.
        if (mValue != other.mValue) {
            return false;
        }
        return true;
    }

}
