package de.dorrevia.mtext.editor.model;

/**
 * Variable with a static local value. The value is determined once and then
 * kept, also when the variable is copied into a new instance.
 * 
 */
public class LocalVariable extends Variable {

	/* Locally saved value. */
	String mLocalValue = null;

	/*
	 * Constructor.
	 */
	LocalVariable(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
		super(parent, name, variableValues, font);
	}

	/*
	 * @see Variable#newInstance(AbstractDocumentPart, VariableName, VariableValues, FontData)
	 */
	@Override
	Variable newInstance(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
		Variable result;

		result = new LocalVariable(parent, name, variableValues, font);
        ((LocalVariable)result).mLocalValue = mLocalValue;
		return result;
	}

	/*
	 * Overrides the underlying method to return the local, static value.
	 * 
	 * @see Variable#getValue()
	 */
	@Override
	public String getValue() {
		// null means not yet determined; if super.getValue() returns null, the next call evaluates
		// again.
		if (mLocalValue == null) {
			mLocalValue = super.getValue();
		}
		return mLocalValue;
	}

	/*
	 * Overrides super method for initializing the local variable value
	 * immediately after insertion.
	 * 
	 * @see Variable#afterInsert()
	 */
	@Override
	void afterInsert() {
		super.afterInsert();
		// Fixes the value at insertion time rather than at the first read.
		getValue();
	}
}
