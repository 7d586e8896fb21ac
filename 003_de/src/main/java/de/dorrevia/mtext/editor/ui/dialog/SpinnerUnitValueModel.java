package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.UnitValue;

import javax.swing.AbstractSpinnerModel;

/**
 * Model for Swing Spinner acting with a UnitValue.
 */

public class SpinnerUnitValueModel extends AbstractSpinnerModel {
	public final static double DEFAULT_STEP_SIZE = 0.1;
	private UnitValue mValue;
	private final UnitValue mMinimum;
	private final UnitValue mMaximum;
	/**
	 * The step is in centimetres, since the next and previous values add it to the value read in
	 * CM.
	 */
	private double mStepSize;
	private final ValidationCallback mValidationCallback;

	public SpinnerUnitValueModel(UnitValue value, double stepSize, UnitValue minimum, UnitValue maximum,
			ValidationCallback validationCallback) {
		mValue = value;
		mStepSize = stepSize;
		mMinimum = minimum;
		mMaximum = maximum;
		mValidationCallback = validationCallback;
	}

	public Object getNextValue() {
		// The result is always in CM and is not clamped; setValue applies the bounds. For example,
		// 2.5 cm with step 0.1 gives 2.6 cm.
		UnitValue newVal = new UnitValue(mValue.getValue(UnitValue.CM) + mStepSize, UnitValue.CM);
		return newVal;
	}

	public Object getPreviousValue() {
		UnitValue newVal = new UnitValue(mValue.getValue(UnitValue.CM) - mStepSize, UnitValue.CM);
		return newVal;
	}

	public Object getValue() {
		return mValue;
	}

	public UnitValue getUnitValue() {
		return mValue;
	}

	public void setValue(Object value) {
		// Only non-null UnitValue instances are accepted.
		if (value == null || (value instanceof UnitValue == false))
			throw new IllegalArgumentException("illegal value");

		// An equal value causes no change and no event.
		if (value.equals(mValue) == false) {
			// A null callback accepts every value.
			if (mValidationCallback == null || mValidationCallback.doValidate(value) == true) {
				// value is acceptable
				if (mMaximum != null && mMaximum.compareTo(value) < 0) {
					// A value above the maximum is refused while the current value is within it;
					// otherwise the model jumps to the maximum and fires a change.
					if (mValue != null && mMaximum.compareTo(mValue) >= 0)
						throw new IllegalArgumentException("illegal value");
					// current value is outside bounds as well - thus set to maximum
					mValue = mMaximum;
					fireStateChanged();
					return;
				} else if (mMinimum != null && mMinimum.compareTo(value) > 0) {
					// A value below the minimum is refused while the current value is within it;
					// otherwise the model jumps to the minimum and fires a change.
					if (mValue != null && mMinimum.compareTo(mValue) <= 0)
						throw new IllegalArgumentException("illegal value");
					// current value is outside bounds as well - thus set to minimum
					mValue = mMinimum;
					fireStateChanged();
					return;
				}
			}

			mValue = (UnitValue) value;
			fireStateChanged();
		}
	}

/**
 * Validation callback to be implemented by the model user.
 */
	public interface ValidationCallback {

/**
 * Validates the new value.
 * @return true if the value is acceptable, otherwise false
 */
		public abstract boolean doValidate(Object value);
	}
}
