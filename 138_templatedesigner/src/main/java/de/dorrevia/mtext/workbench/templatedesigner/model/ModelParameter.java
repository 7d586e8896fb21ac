package de.dorrevia.mtext.workbench.templatedesigner.model;

/**
 * One parameter of a model call: its name (the model's description of the parameter, or its
 * number) and the value that the call passes. The value is edited in place and written back to
 * the call with ModelObject.setModelParameters.
 */
public class ModelParameter {

    private final String mName;

    private String mValue;

    /**
     * Creates a parameter.
     *
     * @param name the name shown for the parameter
     * @param value the value passed by the model call
     */
    public ModelParameter(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
