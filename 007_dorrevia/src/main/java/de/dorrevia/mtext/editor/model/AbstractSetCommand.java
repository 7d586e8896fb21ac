/*
 * Base for commands that assign an expression to a variable, keeping both the variable as written
 * and the one whose index is resolved during evaluation. A command covers a range from its
 * document offset to an end offset that is stored as a length, where -1 means open-ended, and
 * isValidAt uses that range to decide whether a position is affected. The command serializes
 * itself back to command text, which the undo operation and the error messages reuse. Plain text
 * searches on the expression decide whether it must be re-evaluated on page, numbering or variable
 * changes.
 */
package de.dorrevia.mtext.editor.model;

public abstract class AbstractSetCommand extends Command implements Field {

	/**
	 * Resolved variable, replaced by resolveIndexedVariables. mUnresolvedVariable keeps the
	 * written form for serialization and undo.
	 */
	private VariableName mVariable;
	private final VariableName mUnresolvedVariable;
	final String mExpression;
	/**
	 * Lazily filled upper-case copy of the expression. It stays valid because mExpression is
	 * final.
	 */
	String mUpperCaseExpression;
	String mValue;
	/**
	 * Length measured from the document offset, with -1 meaning no end. Because getEndOffset adds
	 * the current offset, the end moves along with the start.
	 */
	private int mLength;
	
	AbstractSetCommand(AbstractDocumentPart parent, FontData font, MTextCommand command, VariableName variable, 
			String expression) {
		super(parent, font, command);
		// A null expression becomes "", so the contains and toUpperCase calls later never meet
		// null.
		mExpression = expression == null ? "" : expression;
		mVariable = variable;
		mUnresolvedVariable = variable;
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
		// Resolution always starts from the written index, so repeated calls resolve afresh
		// instead of building on an earlier result. A null or empty index leaves mVariable
		// unchanged.
		final String currentIndex = mUnresolvedVariable.getIndex();
		if (currentIndex != null && currentIndex.length() > 0) {
			String index = EditSet.resolveValue(variables, variables.getDataProviderManager(), getDocumentOffset(), currentIndex, getParent());
			mVariable = VariableName.newVariableName(mUnresolvedVariable.getName(), index);
		}
	}

	@Override
	public String getFieldName() {
		return changesVariable().toString();
	}
	
	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		// The undo of a deletion re-inserts the command using the written variable and the
		// original expression, not the resolved name.
		return new UndoInsertArithmeticCommand(true, position, getFont(), mCommand, mUnresolvedVariable, 
				mExpression, null , isTemporary());
	}
	
	@Override
    public String toString() {
        // Produces an element such as <c i="12" t="..."/> followed by a newline, where i is the
        // document offset and t is the command text.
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
		if (super.isValidAt(position, parent, storeLastCommandOnly)) {
			boolean inHeader = false;
			if (parent != null) {
				inHeader = Command.getHeaderPosition(parent) != null;
			}
			// When the target parent lies in a header, the command's offset is taken in header
			// context.
			int startOffset = getDocumentOffset(inHeader);

			if (parent != null) {
				HeaderPosition hdrPos = getHeaderPosition(parent);
				HeaderPosition cmdHdrPos = getHeaderPosition(getParent());
				// If both the target and the command sit in headers but in different ones, the
				// headers' own positions are compared instead of offsets inside them.
				if (hdrPos != null && cmdHdrPos != null) {
					if (!hdrPos.equals(cmdHdrPos)) {
						startOffset = cmdHdrPos.getPosition();
						position = hdrPos.getPosition();
					}
				}
			}
			
			// Example: start 10 with length 5 is valid for positions 10 to 14; with length -1 it
			// is valid from 10 onward.
			return startOffset <= position && ((startOffset + mLength) > position 
					|| mLength == -1);
		}
		return false;
	}
	
    int getEndOffset() {
        // -1 passes through unchanged, meaning no end.
        return mLength == -1 ? -1 : getDocumentOffset() + mLength;
    }
    
    void setEndOffset(int endOffset) {
        if (endOffset == -1) {
            mLength = -1;
        }
        else {
            // Example: offset 10 and end 15 store a length of 5.
            mLength = endOffset - getDocumentOffset();
        }
    }
    
	@Override
	public String toMTextString(String crlf) {
		// Format is the command value, a space, the variable as written, a comma, then the
		// expression.
		StringBuffer result = new StringBuffer(mCommand.getValue());
		result.append(' ');
		result.append(mUnresolvedVariable.toMTextString());
		result.append(',');
		result.append(mExpression);
		return result.toString();
	}

	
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
		// Case-sensitive substring checks, unlike isNotifyOnVariableChange, which upper-cases the
		// expression.
		return mExpression.contains("*MT-PAGENUM") || mExpression.contains("*99");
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
		// Without a document, this is a plain substring search of the variable name in the
		// upper-cased expression, so whether it matches depends on the case of the name.
		return document == null ? mUpperCaseExpression.contains(variable.getName()) : 
				document.containsExpresionStringVariable(mUpperCaseExpression, variable);		
	}
	
}
