/*
 * Filter that matches exactly one document id, fixed at construction; equality, hashing and the
 * text form combine the superclass state with that single value.
 */
package de.dorrevia.mtext.docstore.model;

/**
 * Identification limitation of document list retrievals with unique identification value.
 *
 */
public class DocumentIdentSimpleListFilter extends DocumentIdentListFilter {

    private final long mValue;

    public DocumentIdentSimpleListFilter(long value) {
        super();
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, the same mix
        // Long.hashCode uses, so ids that differ only in the high word still hash differently.
        result = prime * result + (int) (mValue ^ (mValue >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!super.equals(object)) {
            return false;
        }
        DocumentIdentSimpleListFilter other = (DocumentIdentSimpleListFilter) object;
        if(mValue == other.mValue) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // For id 42 this yields "document ident filter ID = 42".
        StringBuffer result = new StringBuffer("document ident filter ID = ");
        result.append(mValue);
        return result.toString();
    }
}
