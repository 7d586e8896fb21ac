package de.dorrevia.mtext.tonic.dom.oms;

/**
 * A parameter of a target instance: the name and the value that the expressions of a
 * {@link TargetParamDef} gave.
 */
public class TargetParam {

    private final String mName;
    private final String mValue;

    public TargetParam(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The value is the result of the parameter's expression; this returns the same as
     * {@link #getValue()}.
     */
    public String getExpression() {
        return mValue;
    }
}
