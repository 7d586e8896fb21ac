package de.dorrevia.mtext.tonic.data.script.model;

import java.util.Objects;

/**
 * One comparison "left operator right", printed as JavaScript. Each part may be null; isValid says
 * whether the combination is usable.
 */
public class SimpleCondition implements Condition {

    private final Operand mLeftOperand;
    private final Operand mRightOperand;
    private final Operator mOperator;

    /**
     * Constructor.
     *
     * @param leftOperand  the left operand.
     * @param rightOperand the right operand.
     * @param operator     the condition operator.
     */
    public SimpleCondition(Operand leftOperand, Operand rightOperand, Operator operator) {
        mLeftOperand = leftOperand;
        mRightOperand = rightOperand;
        mOperator = operator;
    }

    // Condition impl

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#isSimple()
     */
    @Override
    public boolean isSimple() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#isValid()
     */
    @Override
    public boolean isValid() {
        if (mLeftOperand == null) {
            return false;
        }
        // Reads as (no operator or a single-operand operator) ? right must be null : right must be
        // set. With no operator, a lone left operand is valid.
        return mOperator == null || Operator.isSingleOperandOperator(mOperator)
                ? mRightOperand == null : mRightOperand != null;
    }

    // impl

    /**
     * Gets the left operand.
     *
     * @return The left operand or <code>null</code>.
     */
    public Operand getLeftOperand() {
        return mLeftOperand;
    }

    /**
     * Gets the right operand.
     *
     * @return The right operand or <code>null</code>.
     */
    public Operand getRightOperand() {
        return mRightOperand;
    }

    /**
     * Gets the operator.
     *
     * @return The operator or <code>null</code>.
     */
    public Operator getOperator() {
        return mOperator;
    }

    /**
     * Gets the variable from both operands.
     *
     * @return The variable or <code>null</code> in case non of the both operands is a variable.
     */
    public Variable getVariable() {
        // When both sides are variables the left one is returned. getLiteral behaves the same way.
        if (mLeftOperand instanceof Variable) {
            return (Variable) mLeftOperand;
        }
        if (mRightOperand instanceof Variable) {
            return (Variable) mRightOperand;
        }
        return null;
    }

    /**
     * Gets the literal from both operands.
     *
     * @return The literal or <code>null</code>.
     */
    public Literal getLiteral() {
        if (mLeftOperand instanceof Literal) {
            return (Literal) mLeftOperand;
        }
        if (mRightOperand instanceof Literal) {
            return (Literal) mRightOperand;
        }
        return null;
    }

    // Condition

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#unwind()
     */
    @Override
    public Condition unwind() {
        return this;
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
        SimpleCondition other = (SimpleCondition) obj;
        if (!Objects.equals(mLeftOperand, other.mLeftOperand)) {
            return false;
        }
        if (!Objects.equals(mRightOperand, other.mRightOperand)) {
            return false;
        }
        // Enum constants compare by identity.
        return mOperator == other.mOperator;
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
        result = prime * result + (mLeftOperand == null ? 0 : mLeftOperand.hashCode());
        result = prime * result + (mRightOperand == null ? 0 : mRightOperand.hashCode());
        result = prime * result + (mOperator == null ? 0 : mOperator.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Examples: a == 'x'; a.isEmpty(); a.startsWith('x'). Case-insensitive equality of a
        // variable and a literal prints a.valueOf().toLowerCase() == 'x'.toLowerCase().
        StringBuilder builder = new StringBuilder();

        if (mLeftOperand != null) {
            appendOperand(mLeftOperand, builder);
        }

        if (mOperator != null) {
            // Single-operand and method operators are called on the left operand, so they follow a
            // dot instead of a space.
            builder.append(Operator.isSingleOperandOperator(mOperator) || Operator.isMethodParameterOperator(mOperator)
                    ? '.' : ' ');
            builder.append(mOperator.getString());
        }

        if (mRightOperand != null) {
            // For method operators the right operand, including any toLowerCase suffix, goes
            // inside the call's parentheses.
            if (mOperator != null && Operator.isMethodParameterOperator(mOperator)) {
                builder.append('(');
                appendOperand(mRightOperand, builder);
                builder.append(')');
            } else {
                builder.append(' ');
                appendOperand(mRightOperand, builder);
            }
        }
        return builder.toString();
    }

    /**
     * Appends the specified operand to the specified string builder.
     *
     * @param operand the operand to be added
     * @param builder the string builder to add the operand.
     */
    private void appendOperand(Operand operand, StringBuilder builder) {
        builder.append(operand.toString());

        // add lower case function if required
        if (mOperator != null && Operator.isCaseInsensitive(mOperator)) {
            setLowerCase(operand, builder);
        }
    }

    /**
     * Sets the text to be lower case if necessary and possible. If the operand is already
     * lower case it is ignored otherwise the lower case method is added to the result string.
     *
     * @param operand the operand to be converted to lower case.
     * @param builder the completed result code.
     */
    private void setLowerCase(Operand operand, StringBuilder builder) {
        // Skipping avoids a doubled toLowerCase on a literal flagged as lower case or on a
        // variable whose name already ends with it.
        if (operand.isLowerCase()) {
            return; // already lower case
        }

        String value = operand.toString();

        // Only variables get valueOf(); literals get only toLowerCase. The suffix check keeps
        // valueOf() from being appended twice.
        if (operand instanceof Variable && !value.endsWith(".valueOf()")) {
            builder.append(".valueOf()"); // ensure string data type of the variable (if available)
        }

        builder.append(".toLowerCase()");
    }
}
