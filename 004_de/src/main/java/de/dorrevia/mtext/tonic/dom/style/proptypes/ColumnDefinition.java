package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

/**
 * State class for column style definition. Consists of column width, column gap and column rule.
 */
public class ColumnDefinition implements Constants.SupportsConstants<ColumnDefinition> {

	private final UnitValue mWidth;

	private final UnitValue mGap;

	private final LineStyle mRule;

	/**
	 * Creates column style definition with given width, gap and rule
	 * @param width column width
	 * @param gap column gap
	 * @param rule column rule
	 */
	public ColumnDefinition(UnitValue width, UnitValue gap, LineStyle rule) {
		this.mWidth = width;
		this.mGap = gap;
		this.mRule = rule;
	}

	/***
	 * Returns column width
	 * @return column width
	 */
	public UnitValue getWidth() {
		return mWidth;
	}

	/***
	 * Returns column gap
	 * @return column gap
	 */
	public UnitValue getGap() {
		return mGap;
	}

	/***
	 * Returns column rule
	 * @return column rule
	 */
	public LineStyle getRule() {
		return mRule;
	}

	/**
	 * Returns true if this column definition defines a relative value.
	 * 
	 * @return true if this column definition defines a relative value or
	 *         false otherwise
	 */
	public boolean isRelative() {
		// A null width or gap counts as not relative. The rule never affects this result.
		if (this.mWidth != null && this.mWidth.isRelative()) {
			return true;
		}
		else if (this.mGap != null && this.mGap.isRelative()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mGap == null) ? 0 : mGap.hashCode());
		result = prime * result + ((mRule == null) ? 0 : mRule.hashCode());
		result = prime * result + ((mWidth == null) ? 0 : mWidth.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColumnDefinition other = (ColumnDefinition) obj;
		if (mGap == null) {
			if (other.mGap != null)
				return false;
		}
		else if (!mGap.equals(other.mGap))
			return false;
		if (mRule == null) {
			if (other.mRule != null)
				return false;
		}
		else if (!mRule.equals(other.mRule))
			return false;
		if (mWidth == null) {
			if (other.mWidth != null)
				return false;
		}
		else if (!mWidth.equals(other.mWidth))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ColumnDefinition[mWidth=" + getWidth() + ", mGap="
		        + getGap() + ", mRule=" + getRule() + "]";
	}

	/**
	 * Returns default column style definition instance
	 * @return default column style definition instance
	 */
	public static ColumnDefinition getDefaultInstance() {
		// The default has no width, a zero-centimetre gap and the default line style.
		UnitValue gapValue = PropertiesFactory.createUnitValueInCM(0.0);
		return new ColumnDefinition(null, gapValue, LineStyle.getDefaultInstance());
	}

	@Override
	public ColumnDefinition resolve(Map<String, AbstractConstant> constants) throws SerializationException {
		// Set when any part needed resolving. Only then is a new instance built; otherwise this
		// same instance is returned.
		boolean useConstants = false;
		UnitValue widthConstant = mWidth;
		UnitValue gapConstant = mGap;
		LineStyle ruleConstant = mRule;

		// instanceof is false for null, so an unset width stays null.
		if (widthConstant instanceof UnitValueConstantValue) {
			useConstants = true;
			widthConstant = ((UnitValueConstantValue) mWidth).resolve(constants);
		}

		if (gapConstant instanceof UnitValueConstantValue) {
			useConstants = true;
			gapConstant = ((UnitValueConstantValue) mGap).resolve(constants);
		}

		// The rule is resolved whenever its runtime type supports constants. A null rule fails the
		// test and stays null.
		if (ruleConstant instanceof Constants.SupportsConstants<?>) {
			useConstants = true;
			ruleConstant = mRule.resolve(constants);
		}
		if (useConstants) {
			return new ColumnDefinition(widthConstant, gapConstant, ruleConstant);
		}
		else {
			return this;
		}
	}
}
