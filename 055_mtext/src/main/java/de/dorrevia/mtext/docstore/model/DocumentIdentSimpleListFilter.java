/*
 * Wraps one long value as a list filter on top of DocumentIdentListFilter, and folds that value
 * into the inherited equals and hashCode, so two filters match only when the superclass agrees and
 * the values are equal.
 */
package de.dorrevia.mtext.docstore.model;

public class DocumentIdentSimpleListFilter extends DocumentIdentListFilter {
    private final long mValue;

    public DocumentIdentSimpleListFilter(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves; for example,
        // 0x100000002 gives 2 XOR 1 = 3.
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
        return mValue == other.mValue;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("document ident filter ID = ");
        result.append(mValue);
        return result.toString();
    }
}
