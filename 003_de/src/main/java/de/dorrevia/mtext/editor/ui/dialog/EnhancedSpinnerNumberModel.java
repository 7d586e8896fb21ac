package de.dorrevia.mtext.editor.ui.dialog;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.SpinnerNumberModel;

/**
 * Variant of the standard SpinnerNumberModel that parses string values with
 * a given NumberFormat. This model also supports an indeterminate value.
 * 
 */
public class EnhancedSpinnerNumberModel extends SpinnerNumberModel implements
		Serializable {

	/**
	 * These fields replace the superclass state. Every overridden accessor reads them, so the
	 * value held by SpinnerNumberModel itself is never consulted.
	 */
	private Number mStepSize;
	private Number mValue;
	private Comparable mMinimum;
	private Comparable mMaximum;
	private boolean mIndeterminate = false;
	private final NumberFormat mNumberFormat;

    /**
     * Constructs a spinner number model with the specified value,
     * minimum/maximum bounds, and step size.
     *
     * @param format number format used to parse string values.
     * @param value current value of the model
     * @param minimum first number in the sequence
     * @param maximum last number in the sequence
     * @param stepSize difference between elements of the sequence
     * @throws IllegalArgumentException if
     *         {@code minimum <= value <= maximum} is false.
     */
	public EnhancedSpinnerNumberModel(NumberFormat format, double value, double minimum, double maximum, double stepSize) {
        // All four numbers are boxed as Double, so the value and the bounds are always Doubles
        // when compareTo runs.
        this(format, Double.valueOf(value), Double.valueOf(minimum), Double.valueOf(maximum), Double.valueOf(stepSize));
	}
	
    private EnhancedSpinnerNumberModel(NumberFormat format, Number value, Comparable minimum, Comparable maximum, Number stepSize) {
        if ((value == null) || (stepSize == null)) {
            throw new IllegalArgumentException("value and stepSize must be non-null");
        }
        // Null bounds are unbounded. A value outside the bounds is rejected, not clamped.
        if (((minimum != null) && (minimum.compareTo(value) > 0)) || ((maximum != null) && (maximum.compareTo(value) < 0)))
        {
            throw new IllegalArgumentException("(minimum <= value <= maximum) is false");
        }
        this.mValue = value;
        this.mMinimum = minimum;
        this.mMaximum = maximum;
        this.mStepSize = stepSize;
        this.mNumberFormat = format;
    }
    
    /**
     * Sets the minimum bound for the numbers in the sequence.  If
     * {@code minimum} is {@code null}, then there is no minimum
     * bound.  Typically a <code>Float</code>, <code>Double</code>, or
     * <code>Integer</code> is used for the <code>minimum</code>
     * backing store.
     *
     * @param minimum the value of the minimum bound.
     *
     * @see #getMinimum
     * @see #getMaximum
     */
    @Override
    public void setMinimum(Comparable minimum) {
        // A change event fires only when the bound actually changes; null removes the bound.
        if (minimum == null ? mMinimum != null : !minimum.equals(mMinimum)) {
            mMinimum = minimum;
            fireStateChanged();
        }
    }


    /**
     * Returns the minimum bound on the range of numbers in the sequence.
     *
     * @return  the value of the <code>minimum</code> property.
     * @see #setMinimum
     */
    @Override
    public Comparable getMinimum() {
        return mMinimum;
    }


    /**
     * Sets the maximum bound for the numbers in the sequence.
     * If {@code maximum} is {@code null}, then there is no maximum
     * bound.  Typically a <code>Float</code>, <code>Double</code>, or
     * <code>Integer</code> is used for the <code>maximum</code>
     * backing store.
     *
     * @param maximum  The value of the maximum bound
     *
     * @see #getMaximum
     * @see #getMinimum
     */
    @Override
    public void setMaximum(Comparable maximum) {
        if (maximum == null ? mMaximum != null : !maximum.equals(mMaximum)) {
            mMaximum = maximum;
            fireStateChanged();
        }
    }


    /**
     * Returns the maximum bound on the range of numbers in the sequence.
     *
     * @return  the value of the <code>maximum</code> property.
     * @see #setMaximum
     */
    @Override
    public Comparable getMaximum() {
        return mMaximum;
    }


    /**
     * Sets the <code>stepSize</code> property, which determines the size
     * and direction of the <code>nextValue</code> and
     * <code>previousValue</code> methods.
     *
     * @param stepSize the new value of the stepSize property
     * @throws IllegalArgumentException if {@code stepSize} is null
     * @see #getStepSize
     * @see #getPreviousValue
     * @see #getNextValue
     */
    @Override
    public void setStepSize(Number stepSize) {
        if (stepSize == null) {
            throw new IllegalArgumentException("null stepSize");
        }
        if (!stepSize.equals(this.mStepSize)) {
            this.mStepSize = stepSize;
            fireStateChanged();
        }
    }


    /**
     * Returns the size and direction of one element in the sequence.
     *
     * @return  the value of the stepSize property.
     * @see #setStepSize
     */
    @Override
    public Number getStepSize() {
        return mStepSize;
    }


    private Number incrValue(int dir) {
        // Arithmetic runs in double, and out-of-range results give null instead of being clamped.
        // Example: value 1.5, step 0.5, direction -1 gives 1.0; with minimum 1.2 the result is
        // null and the spinner does not move.
        Number newValue = mValue.doubleValue() + (mStepSize.doubleValue() * dir);

        if ((mMaximum != null)
            && (mMaximum.compareTo(newValue) < 0)
        ) {
            return null;
        }

        if ((mMinimum != null)
            && (mMinimum.compareTo(newValue) > 0)
        ) {
            return null;
        }
        return newValue;
    }


    /**
     * Returns the next number in the sequence.
     *
     * @return {@code mValue + mStepSize} or null
     * @see #getPreviousValue
     * @see javax.swing.SpinnerModel#getNextValue
     */
    @Override
    public Object getNextValue() {
        // This works from the stored value even while the model is indeterminate.
        return incrValue(1);
    }


    /**
     * Returns the previous number in the sequence.
     *
     * @return {@code value - stepSize}, or null if the previous
     *    number would be less than minimum.
     *
     * @see #getNextValue
     * @see javax.swing.SpinnerModel#getPreviousValue
     */
    @Override
    public Object getPreviousValue() {
        return incrValue(-1);
    }


    /**
     * Return the current element in the sequence of numbers.
     *
     * @return the value of the value property.
     * @see #setValue
     * @see javax.swing.SpinnerModel#getValue
     */
    @Override
    public Number getNumber() {
        return mValue;
    }


    /**
     * Return the current element in the sequence of numbers, or an empty
     * string if the model is indeterminate.
     *
     * @return the value of the value property.
     * @see #setValue
     * @see javax.swing.SpinnerModel#getValue
     */
    @Override
    public Object getValue() {
        if (isIndeterminate()) {
            // An empty string makes the editor show nothing while the model is indeterminate.
            return "";
        }
        return mValue;
    }


    /**
     * Changes the current (or "value") property of the model (which must
     * be a <code>Number</code> or a string parsable by the number format)
     * and notifies any <code>ChangeListeners</code>.  Typical
     * <code>ChangeListeners</code> will update the value of the
     * editor with the {@code value}, by calling <code>getValue</code>.
     * An empty string is ignored.
     *
     * @param value the new mValue for this model
     * @see #getValue
     * @see javax.swing.SpinnerModel#setValue
     */
    @Override
    public void setValue(Object value) {
        Number val = null;
        if (value instanceof String) {
            // Empty text is ignored: it neither changes the value nor clears the indeterminate
            // state.
            if ("".equals(value)) {
                return;
            }
            try {
                // NumberFormat.parse may stop before the end of the text and may return a Long or
                // a Double.
                val = mNumberFormat.parse((String)value);
            }
            catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        else if (value instanceof Number) {
            val = (Number)value;
        }
        else {
            throw new IllegalArgumentException("illegal value");
        }
        // Values are normalised to Double, because equals between Long 3 and Double 3.0 is false,
        // and Double bounds compare only against Doubles.
        if (!(val instanceof Double)) {
            val = Double.valueOf(val.doubleValue());
        }

        // Out-of-range input throws instead of being clamped.
        if ((mMaximum != null) && (mMaximum.compareTo(val) < 0)) {
            throw new IllegalArgumentException("illegal value");
        }

        if ((mMinimum != null) && (mMinimum.compareTo(val) > 0)) {
            throw new IllegalArgumentException("illegal value");
        }

        //if it's different or the indeterminate flag was set => update
        if (!val.equals(this.mValue) || this.mIndeterminate) {
            this.mValue = val;
            this.mIndeterminate = false;
            fireStateChanged();
        }
    }
    
    public boolean isIndeterminate() {
    	return this.mIndeterminate;
    }
    
    /**
     * The stored value is kept while the model is indeterminate. Clearing the flag shows that
     * value again, and setValue with the same number also clears the flag.
     */
    public void setIndeterminate(boolean indeterminate) {
    	if (indeterminate != this.mIndeterminate) {
    		this.mIndeterminate = indeterminate;
    		fireStateChanged();
    	}
    }

}
