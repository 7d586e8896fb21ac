package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;

/**
 * Object model of StackExtension element.
 */
public class StackExtension extends ExtensionConfiguration implements StackExtensionOrReference, StackExtensionOrReferenceBase
{
	private static final long serialVersionUID = 1L;

	// should processing continue after any error of this StackExtension? used at
	// continueOnDocumentError
	private Boolean continueAfterAnyError;
	
	// overwrite for calling the StackExtension for error documents
	private Boolean callForErrorDocumentsOverwrite;

	public StackExtension()
	{
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "StackExtension className: " + getClassName();
	}
	
	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	/**
	 * Can return null instead of a boolean value.
	 */
	public Boolean getContinueAfterAnyError()
	{
		return continueAfterAnyError;
	}

	/**
	 * Returns true or false, null becomes false.
	 */
	public boolean isContinueAfterAnyError()
	{
		return (continueAfterAnyError == null) ? false : continueAfterAnyError;
	}

	/**
	 * The primitive parameter means this setter can never put the value back to null.
	 */
	public void setContinueAfterAnyError(boolean continueAfterAnyError)
	{
		this.continueAfterAnyError = continueAfterAnyError;
	}
	
	/**
	 * Can return null instead of a boolean value.
	 */
	public Boolean getCallForErrorDocumentsOverwrite()
	{
		return callForErrorDocumentsOverwrite;
	}
	
	/**
	 * Returns true or false, null becomes false.
	 */
	public boolean isCallForErrorDocumentsOverwrite()
	{
		return (callForErrorDocumentsOverwrite == null) ? false : callForErrorDocumentsOverwrite;
	}
	
	/**
	 * Unlike setContinueAfterAnyError, this setter accepts null, which restores the not-configured
	 * state.
	 */
	public void setCallForErrorDocumentsOverwrite(Boolean callForErrorDocumentsOverwrite)
	{
		this.callForErrorDocumentsOverwrite = callForErrorDocumentsOverwrite;
	}
	
}
