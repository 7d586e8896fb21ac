package de.dorrevia.mtext.editor.model;

/**
 * Interface for field variable elements.
 */

public interface Field extends Comparable
{
	/**
	 * Evaluate the field and return it's text value.
	 * @param pValues variable values to evaluate the field in the current context
	 * @param pLocale current locale for string formatting and comparison
	 * @return field text value (only if changesVariable() == null)
	 * @throws FieldEvaluationException evaluation error
	 */
	public String evaluate(VariableValues pValues, String pLocale) throws FieldEvaluationException;
	
	/**
	 * Resolve indexed variable names depending on the current variable values.
	 * Variable names with "?fieldname" postfix are replaced with the variable name
	 * matching the selection in the given field in the variable values.
	 * @param pValues variable values to evaluate the field in the current context
	 * @throws FieldEvaluationException evaluation error
	 */
	public void resolveIndexedVariables(VariableValues pValues) throws FieldEvaluationException;
	
	/**
	 * Get internal name of changed variable. If this is not <code>null</code>
	 * the changed variable is checked for changes at the end of the text.
	 * @return changed variable internal name
	 */
	public VariableName changesVariable();

	/**
	 * Get name of this field.
	 * @return field name 
	 */
	public String getFieldName();
	
	/**
	 * Get document offset at end of field name in the MText text flow.
	 * @return document offset at end of field name
	 */
	public int getDocumentOffset();
	
	/**
	 * Reset field before processing starts.
	 */
	public void reset();
	
	/**
	 * Define field variable on first usage.
	 * @return <code>true</code> if variable is implicitly defined on first usage
	 */
	public boolean isDefineOnFirstUsage();

	/**
	 * Get MText format string representation.
	 * @param pIndentation indentation string
	 */
	public String toMTextString(String pIndentation);
	
	/**
	 * Check if field is valid at given offset in given document part.
	 * @param pLocalOffset offset in document part
	 * @param pContext document part interface for field check information
	 * @param pStrict <code>true</code> for strict check
	 * @return <code>true</code> if valid at given offset
	 */
	public boolean isValidAt(int pLocalOffset, AbstractDocumentPart pContext, boolean pStrict);

	/**
	 * Get variable matching flag for the current field type.
	 * @return <code>true</code> if field matches variables with content-"value" by name
	 */
	public boolean isNotifyOnPageChange();

	/**
	 * Check if variable for this field is always stored in global last variable list. 
	 */
	public boolean isAlwaysStoreInList();

	/**
	 * Check if this field matches the given variable content-"value".
	 * @param pValues variable to be matched
	 * @param pName name of changed variable for which the content-"value" is checked
	 * @return <code>true</code> if field matches variable by name
	 */
	public boolean isMatchingField(VariableValues pValues, String pName);

	/**
	 * Get all variables which are additional targets for this field and
	 * therefore needed by the field for evaluation.
	 * @param pValues variable values for variable resolving
	 * @return array of additional target variables or <code>null</code>
	 */
	public VariableName[] getAdditionalTargetVariables(VariableValues pValues);

	/**
	 * Check if this field type supports additional target variables.
	 * @return <code>true</code> if additional target variables are allowed
	 */
	public boolean isSupportAdditionalTargetVariables();
	
	/**
	 * Check if this field is temporary and should not be reported in
	 * the execution position stack, because there exists an internal field
	 * reference also in the normal stack for this field. The internal reference
	 * is the nested tag inside <tag start handling.
	 * @return <code>true</code> if this field is only temporary
	 */
	public boolean isTemporary();
	
	/**
	 * Check if field is from header, footer or watermark.
	 */
	public boolean isFromHeaderOrFooterOrWatermark();
	
	/**
	 * Get variable matching flag for the current field type for numbering changes.
	 * @return <code>true</code> if field matches variables with content-"value" by name on numbering changes
	 */
	public boolean isNotifyOnNumberingChange();
}
