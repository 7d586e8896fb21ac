package de.dorrevia.mtext.tonic.responsive;

/**
 * <p>
 * A {@link ResponsiveValue} defines a double typed value which can declare its
 * dimension generically, meaning that no pixel dimensions have to be used, but
 * the dimension can be given in factual values (i.e. either as
 * <code>px</code>, as <code>fr</code> or as <code>auto</code>).
 * </p>
 */
public class ResponsiveValue {

	/**
	 * toString prints only "auto", so the -1 is never shown. The converter recognises this exact
	 * instance by identity.
	 */
	public final static ResponsiveValue RESPONSIVE_AUTO = new ResponsiveValue(-1d, ResponsiveUnit.AUTO);

	public enum ResponsiveUnit {

		PIXEL("px", 300D),

		FRAGMENT("fr", 1D),

		AUTO("auto", -1d),

		;

		private String mUnit;

		private double mDefaultValue;

		ResponsiveUnit(String unit, double defaultValue) {
			mUnit = unit;
			mDefaultValue = defaultValue;
		}

		public String getUnit() {
			return mUnit;
		}

		public double getDefaultValue() {
			return mDefaultValue;
		}

	};

	private final double mValue;

	private final ResponsiveUnit mUnit;

	public ResponsiveValue(double value, ResponsiveUnit unit) {
		mValue = value;
		mUnit = unit;
	}

	public ResponsiveUnit getResponsiveUnit() {
		return mUnit;
	}

	public double getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		if (ResponsiveUnit.AUTO.equals(mUnit)) {
			return mUnit.getUnit();
		}
		// For example, 1 with FRAGMENT gives "1.0fr", and 300 with PIXEL gives "300.0px".
		return String.valueOf(mValue) + mUnit.getUnit();
	}

}
