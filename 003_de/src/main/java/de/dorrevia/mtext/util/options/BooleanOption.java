package de.dorrevia.mtext.util.options;

/**
 * Implementation of {@link ConfigurationOption} for boolean values.
 */
public class BooleanOption extends Option {
    private boolean mValue;

    /**
     * Create a boolean option that is not stored in a {@link OptionStorage}.
     * 
     * @see Option#Option(String, String)
     */
    public BooleanOption(String name, String description, boolean value) {
        // Delegates as a persistent option.
        this(name, description, value, true);
        mValue = value;
    }

    /**
     * Create a boolean option that is not stored in a {@link OptionStorage}.
     * 
     * @see Option#Option(String, String, boolean)
     */
    public BooleanOption(String name, String description, boolean value, boolean persistent) {
        super(name, description, persistent);
        mValue = value;
    }

    /**
     * Create a boolean option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @see Option#Option(String, String, String[], String)
     */
    public BooleanOption(String name, String description, String[] contextSection, String contextKey, boolean value) {
        this(name, description, contextSection, contextKey, value, true);
    }

    /**
     * Create a boolean option that is stored in the given context section with the given key (if not <i>null</i>).
     * 
     * @see Option#Option(String, String, String[], String, boolean)
     */
    public BooleanOption(String name, String description, String[] contextSection, String contextKey, boolean value, boolean persistent) {
        super(name, description, contextSection, contextKey, persistent);
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    /**
     * Package-private, so outside this package the value changes only through setValue(Object).
     */
    void setValue(boolean value) {
        mValue = value;
    }

    /**
     * Set the value of the boolean option. The <i>value</i> parameter might be a {@link Boolean} or a String; a String is <i>true</i> if it is
     * "true" (ignoring case) or "1" and <i>false</i> otherwise. Any other value leaves the option unchanged.
     * 
     * @see de.dorrevia.mtext.util.options.ConfigurationOption#setValue(java.lang.Object)
     */
    @Override
    public void setValue(Object value) {
        // The current value is the fallback, so null or an unsupported type leaves the option
        // unchanged.
        setValue(evaluate(value, mValue));
    }

    /**
     * Evaluate a generic value to a boolean value and return the result.
     * 
     * @param value generic value to evaluate
     * @param defaultValue if evaluation fails the given default value is returned
     */
    public static boolean evaluate(Object value, boolean defaultValue) {
        if (value instanceof Boolean boolValue) {
            return boolValue;
        }
        // Any other string, including "yes", "false" or "", yields false rather than the default.
        // The default applies only to null and to values that are neither Boolean nor String.
        if (value instanceof String stringValue) {
            return stringValue.equalsIgnoreCase(Boolean.TRUE.toString()) || stringValue.equalsIgnoreCase("1");
        }
        return defaultValue;
    }

    @Override
    public Object getValueAsObject() {
        return mValue;
    }

    /**
     * Load value of option from context.
     */
    @Override
    protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
        // The current value is passed as the default, so a missing key keeps it.
        setValue(context.getBoolean(contextSection, contextKey, getValue()));
    }
}
