package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * <p>
 * An enum that defines how the value of a specific data-node has changed.
 * </p>
 * 
 */
public enum DataNodeValueChanged implements Nullable {
    /**
     * Signals that the value has not changed.
     */
    NOT_CHANGED("notChanged"),

    /**
     * Signals that the value is changed from a data source.
     */
    FROM_DATASOURCE("fromDataSource"),

    /**
     * Signals, that the value has been changed manually!
     */
    MANUALLY("manually");

    private final String mAttributeValue;

    private DataNodeValueChanged(String attributeValue)
    {
        mAttributeValue = attributeValue;
    }

        /**
         * NOT_CHANGED counts as the null value.
         */
        @Override
        public boolean isNull() {
            return NOT_CHANGED.equals(this);
        }

    public String getAttributeValue() {
        return mAttributeValue;
    }

    /**
     * Matching ignores case, so "MANUALLY" gives MANUALLY. Null or unknown input returns null, not
     * NOT_CHANGED.
     */
    public static DataNodeValueChanged valueOfAttributeValue(String attributeValue)
    {
        if (attributeValue == null)
            return null;

        for (DataNodeValueChanged item : values())
        {
            if (item.getAttributeValue().equalsIgnoreCase(attributeValue))
                return item;
        }

        return null;
    }
}
