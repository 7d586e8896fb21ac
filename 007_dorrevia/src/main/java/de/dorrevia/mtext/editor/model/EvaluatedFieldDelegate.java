/*
 * Wraps a Field together with a value string fixed at construction, so it can be handed out as an
 * EvaluatedField. getValue returns that stored string, and every other method passes straight
 * through to the wrapped field.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Field implementation to delegate to a field and return the given value.
 */
class EvaluatedFieldDelegate implements EvaluatedField {

	/**
	 * Must be non-null for every method except getValue, since each of the others dereferences it.
	 */
	private final Field mField;
	/**
	 * Held as given and never recomputed, so it does not follow later results of evaluate.
	 */
	private final String mValue;

	/**
	 * Constructor.
	 * 
	 * @param field The field to delegate to.
	 * @param value The value to return.
	 */
	EvaluatedFieldDelegate(Field field, String value) {
		mField = field;
		mValue = value;
	}
	
	/**
	 * Return a string representation of the field value.
	 * 
	 * @return Returns a string representation of the field value.
	 */
	@Override
	public String getValue() {
		return mValue;
	}
	
	@Override
	public int compareTo(Object o) {
		// Ordering comes from the wrapped field alone, so the stored value plays no part in
		// comparisons.
		return mField.compareTo( o );
	}
	
	@Override
	public String evaluate(VariableValues values, String commandFromScriptLine)
			throws FieldEvaluationException {

		// Evaluates afresh through the wrapped field and neither returns nor updates mValue, so
		// the result can differ from getValue.
		return mField.evaluate( values, commandFromScriptLine );
	}

	@Override
	public void resolveIndexedVariables(VariableValues values) throws FieldEvaluationException {
		
		mField.resolveIndexedVariables( values );
	}

	@Override
	public int getDocumentOffset() {

		return mField.getDocumentOffset();
	}

	@Override
	public String getFieldName() {

		return mField.getFieldName();
	}

	@Override
	public VariableName changesVariable() {

		return mField.changesVariable();
	}

	@Override
	public boolean isAlwaysStoreInList() {

		return mField.isAlwaysStoreInList();
	}

	@Override
	public boolean isDefineOnFirstUsage() {

		return mField.isDefineOnFirstUsage();
	}

	@Override
	public boolean isNotifyOnPageChange() {

		return mField.isNotifyOnPageChange();
	}

	@Override
	public boolean isValidAt(int position, AbstractDocumentPart documentElement, boolean isUndoRedo) {

		return mField.isValidAt( position, documentElement, isUndoRedo );
	}

	@Override
	public void reset() {

		// Resets only the wrapped field; mValue stays as it was.
		mField.reset();
	}

	@Override
	public String toMTextString(String variableString) {

		return mField.toMTextString( variableString );
	}

	@Override
	public boolean isMatchingField(VariableValues values, String commandString) {

		return mField.isMatchingField( values, commandString );
	}

	@Override
	public VariableName[] getAdditionalTargetVariables(VariableValues values) {

		return mField.getAdditionalTargetVariables( values );
	}

	@Override
	public boolean isSupportAdditionalTargetVariables() {

		return mField.isSupportAdditionalTargetVariables();
	}

	@Override
	public boolean isTemporary() {

		return mField.isTemporary();
	}

	@Override
	public boolean isFromHeaderOrFooterOrWatermark() {

		return mField.isFromHeaderOrFooterOrWatermark();
	}

	@Override
	public boolean isNotifyOnNumberingChange() {

		return mField.isNotifyOnNumberingChange();
	}
}
