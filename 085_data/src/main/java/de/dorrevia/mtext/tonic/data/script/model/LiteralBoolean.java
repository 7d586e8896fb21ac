package de.dorrevia.mtext.tonic.data.script.model;

/**
 * Prints unquoted, so it becomes a JavaScript boolean: true rather than 'true'. It is never
 * flagged as lower case.
 */
public class LiteralBoolean extends Literal {

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Constructor to create a new literal for the specific boolean value.
     *
     * @param value the boolean value to create a literal for.
     */
    public LiteralBoolean(boolean value) {
        super(value ? TRUE : FALSE);
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Literal#toString()
     */
    @Override
    public String toString() {
        return getValue();
    }
}
