package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.VariableName;

/**
 * A variable proposal that also carries the script resource of a scripted data provider.
 */
public class ScriptDataProviderProposal extends VariableProposal {

	/**
	 * This object is referencing to the file for this Scripted Data Provider
	 */
	private final String mScriptResource;

	/**
	 * Creates a new instance with the given variable, hint and script
	 * resource.
	 * 
	 * @param variable
	 *            the variable name
	 * @param hint
	 *            the hint to be displayed or null
	 * @param resource
	 *            the script resource of the data provider
	 */
	public ScriptDataProviderProposal(final VariableName variable, final String hint,
			final String resource) {
		super(variable, hint);
		mScriptResource = resource;
	}

	public String getScriptResource() {
		return mScriptResource;
	}

	public String toString() {
		// Appends the script resource in parentheses to the variable's text.
		return super.toString() + "(" + mScriptResource + ")";
	}
}
