package de.dorrevia.mtext.editor.model;

/**
 * Thrown when an invalid variable name is found.
 * 
 * 
 */
public class InvalidVariableNameException extends MTextFormatException {

    private static final long serialVersionUID = 621419921044162648L;

    private final String mVariableName;

    /**
     * Constructor.
     * 
     * @param expression
     *            the expression in which the variable name has been found
     * @param variableName
     *            the invalid variable name
     */
    public InvalidVariableNameException(final String expression, final String variableName) {
        // Builds both messages before delegating, since static helpers are the only way to compute
        // them ahead of the super call.
        this(formatMessage(expression, variableName), formatLocalizedMessage(expression,
                variableName), variableName);
    }

    /**
     * This constructor is package-private so that callers inside the package can supply ready-made
     * messages.
     */
    InvalidVariableNameException(final String message, final String localizedMessage,
            final String variableName) {
        super(MTextFormattingErrorType.INVALID_VARIABLE_NAME, message, localizedMessage);
        this.mVariableName = variableName;
    }

    private static String formatMessage(final String expression, final String variableName) {
        // Example: expression "A+B" with variable "B" gives "Invalid variable name B found in
        // expression A+B".
        return "Invalid variable name " + variableName + " found in expression " + expression;
    }

    private static String formatLocalizedMessage(final String expression, final String variableName) {
        // Arguments are the expression first, then the variable name. The resource text must use
        // them in that order.
        return Localizator.formatMessage("INVALID_VARIABLE_NAME", new Object[] { expression,
                variableName });
    }

    /**
     * Returns the invalid variable name.
     * 
     * @return the invalid variable name
     */
    public String getVariableName() {
        return this.mVariableName;
    }

    /**
     * Returns the invalid variable name as extra data.
     * 
     * @return the invalid variable name
     */
    @Override
    public String getExtraData() {
        // The invalid variable name is exposed as the extra data of the formatting error.
        return this.mVariableName;
    }
}
