/*
 * Describes one column by its width, gap and rule line style, any of which may be null. Equality
 * and hashing compare all three fields null-safely. resolve swaps constant placeholders for their
 * values from a name map and builds a new instance only when something was replaced.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

public class ColumnDefinition implements Constants.SupportsConstants<ColumnDefinition> {
    private final UnitValue mWidth;
    private final UnitValue mGap;
    private final LineStyle mRule;

    public ColumnDefinition(UnitValue width, UnitValue gap, LineStyle rule) {
        mWidth = width;
        mGap = gap;
        mRule = rule;
    }

    public UnitValue getWidth() {
        return mWidth;
    }

    public UnitValue getGap() {
        return mGap;
    }

    public LineStyle getRule() {
        return mRule;
    }

    /**
     * A null width or gap counts as not relative.
     */
    public boolean isRelative() {
        return ((mWidth != null && mWidth.isRelative()) || (mGap != null && mGap.isRelative()));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (( mGap == null ) ? 0 : mGap.hashCode());
        result = prime * result + (( mRule == null ) ? 0 : mRule.hashCode());
        result = prime * result + (( mWidth == null ) ? 0 : mWidth.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ColumnDefinition other = (ColumnDefinition) obj;
        if (mGap == null) {
            if (other.mGap != null) return false;
        } else if (!mGap.equals(other.mGap)) return false;
        if (mRule == null) {
            if (other.mRule != null) return false;
        } else if (!mRule.equals(other.mRule)) return false;
        if (mWidth == null) {
            if (other.mWidth != null) return false;
        } else if (!mWidth.equals(other.mWidth)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "ColumnDefinition[mWidth=" + getWidth() + ", mGap=" + getGap() + ", mRule=" + getRule() + "]";
    }

    /**
     * Width is left null, the gap is zero centimetres and the rule uses the default line style.
     */
    public static ColumnDefinition getDefaultInstance() {
        UnitValue gapValue = PropertiesFactory.createUnitValueInCM(0);
        return new ColumnDefinition(null, gapValue, LineStyle.getDefaultInstance());
    }

    /**
     * Each field is checked on its own, and null fields fail the instanceof tests and stay null.
     * If no field is a placeholder, the same object is returned rather than a copy.
     */
    @Override
    public ColumnDefinition resolve(Map<String, AbstractConstant> constants) throws SerializationException {
        boolean useConstants = false;

        UnitValue widthConstant = mWidth;
        UnitValue gapConstant = mGap;
        LineStyle ruleConstant = mRule;

        if (widthConstant instanceof UnitValueConstantValue) {
            useConstants = true;
            widthConstant = ((UnitValueConstantValue) mWidth).resolve(constants);
        }

        if (gapConstant instanceof UnitValueConstantValue) {
            useConstants = true;
            gapConstant = ((UnitValueConstantValue) mGap).resolve(constants);
        }

        // The rule is resolved whenever its runtime type supports constants, using LineStyle's own
        // resolve.
        if (ruleConstant instanceof Constants.SupportsConstants<?>) {
            useConstants = true;
            ruleConstant = mRule.resolve(constants);
        }

        if (useConstants) {
            return new ColumnDefinition(widthConstant, gapConstant, ruleConstant);
        }
        else return this;
    }
}
