package de.dorrevia.mtext.api.scripting;

/**
 * Result of a script execution: return code, optional error message and focus variable.
 */
public class ExecutionResult {

	/**
	 * Holds the focus variable given to the constructor and is returned by getFocusVariable.
	 */
	private final String mErrorVariable;
	private final String mErrorMessage; // can be null
	private final int mReturnCode;

	public ExecutionResult (final String focusVariable, final int returnCode, final String errorMessage) {
		this.mErrorVariable = focusVariable; // can be null
		this.mErrorMessage = errorMessage; // can be null
		this.mReturnCode = returnCode;
	}

	public ExecutionResult () {
		this(null, 0, null);
	}

	/**
	 * Only a non-null error message makes this an error. A non-zero return code alone does not.
	 */
	public boolean isError () {
		if (mErrorMessage != null) {
			return true;
		}
		return false;
	}

	public String getErrorMessage () {
		return this.mErrorMessage;
	}

	public String getFocusVariable () {
		return this.mErrorVariable;
	}

	public int getReturnCode () {
		return this.mReturnCode;
	}

}
