/*
 * Extends the value-source list with a default value and a flag saying whether values outside the
 * listed sources are accepted.
 */
package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

public class PossibleValues extends ValueSources {
	private static final long serialVersionUID = 1L;

	private String defaultValue;
	
	private boolean otherValuesAccepted;
	
	public boolean isOtherValuesAccepted() {
		return otherValuesAccepted;
	}

	/**
	 * Reads the same field as isOtherValuesAccepted.
	 */
	public boolean getOtherValuesAccepted() {
		return otherValuesAccepted;
	}
	
	public void setOtherValuesAccepted(boolean otherValuesAccepted) {
		this.otherValuesAccepted = otherValuesAccepted;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
