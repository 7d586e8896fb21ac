/*
 * Value object for one filter condition, holding a type code from DocumentListFilterData, a value
 * and a column expression; the protected constructors limit creation to this package and to
 * subclasses.
 */
package de.dorrevia.mtext.docstore.model;

public class DocumentListFilterItem {

    protected int mType;
    protected Object mValue;
    protected String mFieldName;

    protected DocumentListFilterItem() {
        mType = DocumentListFilterData.FT_UNKNOWN;
        mValue = null;
        mFieldName = null;
    }

    protected DocumentListFilterItem(int type, Object value, String fieldName) {
        mType = type;
        mValue = value;
        mFieldName = fieldName;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public int getType() {
        return mType;
    }

    public Object getValue() {
        return mValue;
    }
}
