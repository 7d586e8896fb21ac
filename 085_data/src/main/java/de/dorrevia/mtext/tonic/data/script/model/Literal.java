package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.data.DataType;

import java.util.Objects;

/**
 * A constant operand. Plain instances print quoted, as a JavaScript string. Subclasses override
 * toString to print their value verbatim.
 */
public class Literal implements Operand {

    private final String mValue;
    /**
     * Marks a value that is already lower case, so SimpleCondition adds no further toLowerCase
     * call.
     */
    private final boolean mLowerCase;

    /**
     * Constructor to create a literal with the specified value and the <code>toLowerCase</code>
     * value is set to <code>false</code>.
     *
     * @param value the literal value.
     */
    public Literal(String value) {
        this(value, false);
    }

    /**
     * Constructor to create a new <code>Literal</code> with a value and a <code>lowerCase</code>
     * value.
     *
     * @param value     the literal value.
     * @param lowerCase <code>true</code> if value has the function <code>toLowerCase</code> called
     *                  on it otherwise <code>false</code>.
     */
    public Literal(String value, boolean lowerCase) {
        mValue = value;
        mLowerCase = lowerCase;
    }

    // Operand implementation

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Operand#getValue()
     */
    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Operand#isLowerCase()
     */
    @Override
    public boolean isLowerCase() {
        return mLowerCase;
    }

    // java object

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Literal other = (Literal) obj;
        // The lower-case flag is part of identity, so 'a' and 'a'.toLowerCase() are different
        // literals.
        return Objects.equals(mValue, other.mValue) && mLowerCase == other.mLowerCase;

    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mValue == null ? 0 : mValue.hashCode());
        result = prime * result + Boolean.hashCode(mLowerCase);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The value is the text written between the quotes, escapes included, so only a quote
        // that is not already escaped gets a backslash.
        String escaped = mValue == null ? null : mValue.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)'", "$1\\\\'");
        String result = "'" + escaped + "'";
        if (mLowerCase) {
            return result + ".toLowerCase()";
        }
        return result;
    }

    // util

    /**
     * Gets the literal if it fits the specified data type.
     *
     * @param current the current literal.
     * @param type    the data type to resolve the literal to.
     * @return The current literal if it fits the data type otherwise <code>null</code>.
     */
    public static Literal resolveLiteral(Literal current, DataType type) {
        // The type is not checked for null; switching on a null type throws NullPointerException
        // once current is not null.
        if (current == null) {
            return null;
        }
        switch (type) {
            case BOOLEAN:
                return current instanceof LiteralBoolean ? current : null;
            case NUMBER:
                return current instanceof LiteralNumber ? current : null;
            case DATETIME:
                // Tests the printed form. A plain Literal prints with a leading quote, so it never
                // passes.
                return LiteralObject.isDateValue(current.toString()) ? current : null;
            default:
                // Exact class match, so every subclass is rejected for text and the remaining
                // types.
                return current.getClass() == Literal.class ? current : null;
        }
    }
}
