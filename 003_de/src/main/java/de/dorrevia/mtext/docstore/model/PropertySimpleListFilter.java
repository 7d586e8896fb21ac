/*
 * Holds a property filter that compares one named property against a single string value using a
 * ListFilterComparison. The name and optional query mode live in the base class; this class adds
 * the comparison and the value, both immutable after construction. hashCode and equals add both
 * fields after the base class's checks, treating null fields as equal to each other.
 */
package de.dorrevia.mtext.docstore.model;

public class PropertySimpleListFilter extends PropertyListFilter
{
    // ===========================================================================================
    // Member variables
    // ===========================================================================================

    private final ListFilterComparison mComparison;
    private final String mValue;

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    public PropertySimpleListFilter(String name, FilterMode mode, ListFilterComparison comparison, String value)
    {
        super(name, mode);

        mComparison = comparison;
        mValue = value;
    }

    public PropertySimpleListFilter(String name, ListFilterComparison comparison, String value)
    {
        // Leaves the query mode null, which is reported as the default mode.
        super(name);

        mComparison = comparison;
        mValue = value;
    }

    // ===========================================================================================
    // Setter and getter methods
    // ===========================================================================================

    /**
     * Returns the search string.
     */
    public String getValue()
    {
        return mValue;
    }

    /**
     * Returns the comparison type between the found and the searched value.
     */
    public ListFilterComparison getComparison()
    {
        return mComparison;
    }

    @Override
    public int hashCode() {
        int ret;

        ret = super.hashCode();
        ret = ret*31 + (mComparison == null ? 0 : mComparison.hashCode());
        // Null comparison and null value each contribute 0, matching the null-tolerant isEqual
        // checks in equals.
        return ret*31 + (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!super.equals(object))
            return false;

        PropertySimpleListFilter other = (PropertySimpleListFilter)object;
        // Both the comparison and the value must match, in addition to the name and mode already
        // checked by super.equals.
        if (isEqual(mComparison, other.mComparison))
            if (isEqual(mValue, other.mValue))
                return true ;

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder ret;

        ret = new StringBuilder("property filter '");
        ret.append(getName());
        // Needs a non-null comparison because asOperator is called on it; the text is the property
        // name, then the operator, then the value.
        ret.append(mComparison.asOperator());
        ret.append(mValue);
        ret.append("' (using ");
        ret.append(FilterMode.toString(getMode()));
        ret.append(')');
        return ret.toString();
    }
}
