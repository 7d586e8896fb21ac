/*
 * Holds the parameter array and an extra string for an execution. A null array is replaced by a
 * shared empty array, so getParameters never returns null.
 */
package de.dorrevia.mtext.editor.ui;

public class ExecuteParameters {
	private static final String[] EMPTY_PARAMETERS = new String[0];
	
	private Object[] mParameters;
	private String mExtraParam;
	
	public ExecuteParameters(Object[] parameters, String extraParam) {
		mParameters = parameters == null ? EMPTY_PARAMETERS : parameters; 
		mExtraParam = extraParam;
	}

	/**
	 * Returns the parameters
	 */
	public Object[] getParameters() {
		return mParameters;
	}

	/**
	 * Returns the extra parameter
	 */
	public String getExtraParameter() {
		return mExtraParam;
	}

}
