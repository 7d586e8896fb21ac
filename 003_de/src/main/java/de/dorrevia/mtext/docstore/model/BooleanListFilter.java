/*
 * A SimpleListFilter on a boolean field that matches one fixed true or false value, adding that
 * value to the superclass's equality, hash and text form.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

public class BooleanListFilter extends SimpleListFilter {

    private boolean mValue;



    public BooleanListFilter(FilterField field, boolean value) {
        super(field, FilterFieldType.BOOLEAN_FIELD);
        mValue = value;
    }

    public boolean isValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mValue ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        BooleanListFilter other = (BooleanListFilter) object;
        if (mValue == other.mValue)
            return true;
        return false;
    }


    /**
     * Example: a field printing as F with value true gives "filter 'F is true'".
     */
    public String toString() {
        StringBuffer result = new StringBuffer("filter '");
        result.append(getField());
        result.append(" is ");
        result.append(mValue);
        result.append("'");
        return result.toString();
    }


}
