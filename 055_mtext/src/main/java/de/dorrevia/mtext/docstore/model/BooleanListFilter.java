/*
 * Filter on one boolean field that compares equal only when the value matches as well as the
 * field-level state checked by the parent class.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.FilterFieldType;

public class BooleanListFilter extends SimpleListFilter
{
    private boolean mValue;

    public BooleanListFilter(FilterField field, boolean value)
    {
        super(field, FilterFieldType.BOOLEAN_FIELD);
        mValue = value;
    }

    public boolean isValue()
    {
        return mValue;
    }

    @Override
    public int hashCode()
    {
        int parent = super.hashCode();
        // 1231 and 1237 are the hash codes java.lang.Boolean uses for true and false.
        return parent * 31 + (mValue ? 1231 : 1237);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        // The cast below is only reached after super.equals returns true, so it relies on that
        // check rejecting objects of other classes.
        if (!super.equals(object))
            return false;
        BooleanListFilter other = (BooleanListFilter) object;
        return mValue == other.mValue;
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer("filter '");
        result.append(getField());
        result.append(" is ");
        result.append(mValue);
        result.append("'");
        return result.toString();
    }
}
