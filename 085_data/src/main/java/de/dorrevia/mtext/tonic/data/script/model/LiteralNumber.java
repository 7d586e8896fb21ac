package de.dorrevia.mtext.tonic.data.script.model;

/**
 * Printed without quotes, so the value reaches JavaScript as a number expression, e.g. 42.
 */
public class LiteralNumber extends Literal {

    /**
     * Constructor to create a new literal from the specific value.
     *
     * @param value the literal value.
     */
    public LiteralNumber(String value) {
        super(value);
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
