/*
 * Holds one name/value pair of a data source, both read through @Attribute getters; only the value
 * can be replaced after construction.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class DataSourceProperty {

    private String mName;
    private String mValue;

    public DataSourceProperty(String name, String value) {
        super();
        mName = name;
        mValue = value;
    }

    @Attribute
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Attribute
    public String getName() {
        return mName;
    }

    /**
     * Builds a new object from the current name and value, so a later setValue on either object
     * leaves the other unchanged.
     */
    public DataSourceProperty copy() {
        final DataSourceProperty dataSourceProperty = new DataSourceProperty(mName, mValue);
        return dataSourceProperty;
    }
}
