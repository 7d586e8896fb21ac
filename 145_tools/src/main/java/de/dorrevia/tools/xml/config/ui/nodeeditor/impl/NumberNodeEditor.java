package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.events.VerifyListener;

/**
 * Base class for {@link INodeEditor} implementations for numbers (int, short, ...).
 */
public abstract class NumberNodeEditor extends StringNodeEditor {
	/** Name of optional editor parameter defining the minimal value (including this value). */
	public static final String PARAM_NAME_MIN_VALUE = "minValue";
	/** Name of optional editor parameter defining the maximum value (including this value). */
	public static final String PARAM_NAME_MAX_VALUE = "maxValue";
	/** Name of optional editor parameter defining the a special value that is not
	 * validated by the min. and max. value. */
	public static final String PARAM_NAME_NO_LIMIT_VALUE = "noLimitValue";
	/** Special label to show for the no limit value */
	public static final String PARAM_NAME_NO_LIMIT_VALUE_LABEL = "noLimitValueLabel";
	
	/**
	 * the minimum valid value for this editor
	 */
	private int mMinValidValue;
	/**
	 * the maximum valid value for this editor
	 */
	private int mMaxValidValue;
	/**
	 * Special value for no limit (that is not validated by min. and max. value)
	 */
	private String mNoLimitValue;
	/**
	 * Special label to show instead of the value for the no limit value or null if not set.
	 */
	private String mNoLimitValueLabel;
	
	/**
	 * Return the default minimal value for this {@link INodeEditor}.
	 * This default value should normally be overwritten by a type specific value 
	 * (e.g. by returning <code>Short.MIN_VALUE</code>).
	 * @return the default minimal value
	 */
	protected int getDefaultMinValue() {
		// Both bounds are inclusive. Subclasses narrow these type defaults, and minValue or
		// maxValue parameters override them.
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Return the default maximum value for this {@link INodeEditor}.
	 * This default value should normally be overwritten by a type specific value 
	 * (e.g. by returning <code>Short.MAX_VALUE</code>).
	 * @return the default maximum value
	 */
	protected int getDefaultMaxValue() {
		return Integer.MAX_VALUE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadEditorParameters() {
		super.loadEditorParameters();
		// min & max value
		this.mMinValidValue = this.getEditorIntParamValue(PARAM_NAME_MIN_VALUE, this.getDefaultMinValue());
		this.mMaxValidValue = this.getEditorIntParamValue(PARAM_NAME_MAX_VALUE, this.getDefaultMaxValue());
		// special noLimitValue
		this.mNoLimitValue = this.getEditorParamValue(PARAM_NAME_NO_LIMIT_VALUE);
		this.mNoLimitValueLabel = this.getEditorParamValue(PARAM_NAME_NO_LIMIT_VALUE_LABEL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean changeValue(String newValue) {
		// When a no-limit value is configured, null or blank input is replaced by it. For example,
		// noLimitValue "-1" turns "  " into "-1". Without one, the input is passed on unchanged.
		if (this.mNoLimitValue != null && (newValue == null || newValue.trim().length() == 0)) {
			newValue = this.mNoLimitValue;
		}
		return super.changeValue(newValue);
	}

	/**
	 * Return the {@link VerifyListener} implementation for validation of
	 * of change of a character in the value.
	 * @return the listener
	 */
	protected abstract VerifyListener getVerifyListener();

	/**
	 * Return the minimum valid value for this editor.
	 * @return the minimal valid value
	 */
	public int getMinValidValue() {
		return this.mMinValidValue;
	}

	/**
	 * Return the maximum valid value for this editor.
	 * @return the maximum valid value
	 */
	public int getMaxValidValue() {
		return this.mMaxValidValue;
	}

	public String getNoLimitValue() {
		return this.mNoLimitValue;
	}

	public String getNoLimitValueLabel() {
		return this.mNoLimitValueLabel;
	}
}
