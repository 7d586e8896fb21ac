/*
 * Holds the four parts of a condition in final fields, and every modify method builds a new
 * instance with one part swapped while the receiver stays as it was. Equality and hashing both
 * cover all four parts, so two instances built from equal values can stand in for each other, for
 * example as map keys.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import java.util.Objects;

import de.dorrevia.mtext.editor.model.ComparisionType;
import de.dorrevia.mtext.editor.model.VariableName;

/**
 * The parameters of a ".IF* <VAR>,<COM>,<operand>" command. The object does not change; the
 * modify methods return a copy with one value replaced.
 */
public class ConditionParameters {
    private final ConditionType mType;
    private final VariableName mVariable;
    private final ComparisionType mComparison;
    private final String mValue;

    /**
     * Takes every argument as given, with no null check, so any part may be null; equals and
     * hashCode handle that through Objects.
     */
    public ConditionParameters(final ConditionType type, final VariableName variable,
            final ComparisionType comparison, final String value) {
        mType = type;
        mVariable = variable;
        mComparison = comparison;
        mValue = value;
    }

    public ConditionType getType() {
        return mType;
    }

    public VariableName getVariable() {
        return mVariable;
    }

    public ComparisionType getComparison() {
        return mComparison;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Like the other modify methods, this returns a new object and keeps this one, so a caller
     * that ignores the return value changes nothing.
     */
    public ConditionParameters modifyType(final ConditionType type) {
        return new ConditionParameters(type, mVariable, mComparison, mValue);
    }

    public ConditionParameters modifyVariable(final VariableName variable) {
        return new ConditionParameters(mType, variable, mComparison, mValue);
    }

    public ConditionParameters modifyComparision(final ComparisionType comparison) {
        return new ConditionParameters(mType, mVariable, comparison, mValue);
    }

    public ConditionParameters modifyValue(final String value) {
        return new ConditionParameters(mType, mVariable, mComparison, value);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always get the same
        // hash code.
        return Objects.hash(mType, mVariable, mComparison, mValue);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing the exact classes instead of using instanceof means a subclass instance is
        // never equal to a plain ConditionParameters, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ConditionParameters other = (ConditionParameters) obj;
        return Objects.equals(mType, other.mType) && Objects.equals(mVariable, other.mVariable)
                && Objects.equals(mComparison, other.mComparison) && Objects.equals(mValue, other.mValue);
    }
}
