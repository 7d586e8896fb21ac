package de.dorrevia.mtext.editor.model;

public abstract class AbstractField implements Field
{
	/**
	 * Shared safely, since a zero-length array has no elements to change.
	 */
	static final VariableName[] EMPTY_VARIABLE_ARRAY = new VariableName[0];

	@Override
	public boolean isMatchingField(VariableValues coll, String fullName)
	{
		// The changed variable is resolved at this field's document offset and compared
		// case-sensitively with the full name.
		VariableName changesVariable = changesVariable();
		String fullCmdVarName = changesVariable.getResolvedName(coll, getDocumentOffset(), null);
		return fullCmdVarName.equals(fullName);
	}

	/**
	 * By default a field has no additional target variables.
	 */
	@Override
	public VariableName[] getAdditionalTargetVariables(VariableValues variables) {
		return EMPTY_VARIABLE_ARRAY;
	}
	
	/**
	 * Returns false, since the <code>getAdditionalTargetVariables</code> 
	 * implementation of this class does nothing (and thus is not supported).
	 */
	@Override
	public boolean isSupportAdditionalTargetVariables() {
		return false;
	}
	
	/**
	 * Returns false by default.
	 */ 
	@Override
	public boolean isTemporary()
	{
		return false;
	}
	
	/**
	 * Returns false by default.
	 */
	@Override
	public boolean isFromHeaderOrFooterOrWatermark() {
		return false;
	}

	/**
	 * Returns false by default.
	 */
	@Override
	public boolean isNotifyOnNumberingChange() {
		return false;
	}

}
