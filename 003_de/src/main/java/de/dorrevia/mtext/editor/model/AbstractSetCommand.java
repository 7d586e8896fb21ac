/*
 * Implements a set-command field that assigns an expression to a variable whose index may itself
 * be an expression. The variable is kept twice: mUnresolvedVariable as written, used for MText
 * output and undo, and mVariable, which resolveIndexedVariables replaces with an evaluated index
 * and which changesVariable and getFieldName report. The field covers a range starting at its
 * document offset of mLength characters, or an unbounded one when mLength is -1; setEndOffset sets
 * it and isValidAt checks it. The notify methods search the expression text for page number,
 * bullet value or a given variable name.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Base class for all types of set-commands.
 */

public abstract class AbstractSetCommand extends Command implements Field {
	/**
	 * Starts as the constructor's variable; after resolveIndexedVariables it holds the same name
	 * with the evaluated index.
	 */
	private VariableName mVariable;
	/**
	 * The variable as written, with its index expression kept unevaluated.
	 */
	private final VariableName mUnresolvedVariable;
	final String mExpression;
	/**
	 * Upper-case copy of mExpression, built on the first isNotifyOnVariableChange call and reused
	 * afterwards.
	 */
	String mUpperCaseExpression;
	String mValue;
	/**
	 * Stored relative to the document offset, so the end moves when the offset moves.
	 */
	private int mLength;

	AbstractSetCommand(AbstractDocumentPart parent, FontData font, MTextCommand command, VariableName variable,
			String expression) {
		super(parent, font, command);
		// A null expression becomes an empty string, so the contains checks and toMTextString
		// never see null.
		mExpression = expression != null ? expression : "";
		mVariable = variable;
		mUnresolvedVariable = variable;
		// The range stays unbounded until setEndOffset is called.
		mLength = -1;
	}

	@Override
	public VariableName changesVariable() {
		return mVariable;
	}

	VariableName getVariable() {
		return mVariable;
	}

	@Override
	public void resolveIndexedVariables(VariableValues variables) throws FieldEvaluationException {
		String currentIndex = mUnresolvedVariable.getIndex();
		// A variable with no index, or an empty one, leaves mVariable unchanged.
		if (currentIndex != null && currentIndex.length() > 0) {
			String index = EditSet.resolveValue(variables, variables.getDataProviderManager(), getDocumentOffset(),
					currentIndex, getParent());
			// Always rebuilt from the unresolved name and index, so repeated calls do not resolve
			// an already resolved index again.
			mVariable = VariableName.newVariableName(mUnresolvedVariable.getName(), index);
		}
	}

	@Override
	public String getFieldName() {
		return changesVariable().toString();
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		// Built from the unresolved variable and the raw expression, not the resolved index.
		return new UndoInsertArithmeticCommand(true, position, getFont(), mCommand, mUnresolvedVariable, mExpression, null,
				isTemporary());
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("<");
		result.append("c");
		result.append(" i=\"" + getDocumentOffset() + "\"");
		result.append(" t=\"");
		result.append(toMTextString(""));
		result.append("\"/>\n");
		return result.toString();
	}

	@Override
	public boolean isValidAt(int position, AbstractDocumentPart parent, boolean storeLastCommandOnly) {
		if (!super.isValidAt(position, parent, storeLastCommandOnly)) {
			return false;
		}

		// Special case: fields in headers are compared by their header
		// positions.
		boolean inHeader = false;
		if (parent != null) {
			inHeader = Command.getHeaderPosition(parent) != null;
		}
		// When the target parent lies in a header, the offset is taken in header terms.
		int startOffset = getDocumentOffset(inHeader);

		if (parent != null) {
			Command.HeaderPosition hdrPos = Command.getHeaderPosition(parent);
			Command.HeaderPosition cmdHdrPos = Command.getHeaderPosition(getParent());
			// Two different header positions are compared directly: a field in header 3 queried
			// from header 5 gives 3 <= 5, valid if unbounded or 3 + length > 5.
			if (hdrPos != null && cmdHdrPos != null && !hdrPos.equals(cmdHdrPos)) {
				startOffset = cmdHdrPos.getPosition();
				position = hdrPos.getPosition();
			}
		}

		// Field is valid only if it starts at or before the indicated
		// position and its range (offset plus length, or unbounded) covers it.
		if (startOffset <= position && (startOffset + mLength > position || mLength == -1)) {
			return true;
		}
		return false;
	}

	int getEndOffset() {
		return mLength == -1 ? -1 : getDocumentOffset() + mLength;
	}

	void setEndOffset(int endOffset) {
		if (endOffset == -1) {
			mLength = -1;
		} else {
			// End 25 at offset 20 stores length 5; -1 keeps the range unbounded.
			mLength = endOffset - getDocumentOffset();
		}
	}

	@Override
	public String toMTextString(String crlf) {
		StringBuffer result = new StringBuffer(mCommand.getValue());
		result.append(' ');
		// Writes the unresolved variable, so output keeps the index expression as typed.
		result.append(mUnresolvedVariable.toMTextString());
		result.append(',');
		result.append(mExpression);
		return result.toString();
	}

	/**
	 * Returns the exception rather than throwing it; the caller throws. The message quotes this
	 * command in MText form.
	 */
	FieldEvaluationException invalidNumber(String value) {
		return new FieldEvaluationException("Invalid number: " + value,
				Localizator.formatMessage("INVALID_NUMBER_PARAMETER", value, toMTextString("")), this);
	}

	FieldEvaluationException invalidParameterValue(String value) {
		return new FieldEvaluationException("Invalid parameter value: " + value,
				Localizator.formatMessage("INVALID_PARAMETER", value, toMTextString("")), this);
	}

	@Override
	public boolean isNotifyOnPageChange() {
		// Case-sensitive check on the raw expression, unlike the upper-cased variable check below.
		if (mExpression.contains("*MT-PAGENUM") || mExpression.contains("*99")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNotifyOnNumberingChange() {
		return mExpression.contains("*MT-BULLETVALUE");
	}

	public boolean isNotifyOnVariableChange(VariableName variable) {
		if (mUpperCaseExpression == null) {
			mUpperCaseExpression = mExpression.toUpperCase();
		}
		Document document = getDocument();
		return document == null ? mUpperCaseExpression.contains(variable.getName()) : document
				.containsExpresionStringVariable(mUpperCaseExpression, variable);
	}
}
