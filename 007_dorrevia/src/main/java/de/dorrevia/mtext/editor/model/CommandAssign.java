/*
 * Assigns a variable the result of a parsed Expression, computed once at this command's offset and
 * parent until reset; MText formatting errors are rewrapped as field evaluation errors.
 */
package de.dorrevia.mtext.editor.model;

public class CommandAssign extends AbstractSetCommand {
	/**
	 * Hides the inherited string expression: the parent holds the original text, and this field
	 * holds the parsed form.
	 */
	private Expression mExpression;

	CommandAssign(AbstractDocumentPart parent, FontData font, MTextCommand command, VariableName variable, Expression expression) {
		super(parent, font, command, variable, expression.getOriginalExpression());
		mExpression = expression;
	}

	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException {
		if(!mIsEvaluated) {
			try {
				MTextConfiguration config = getMTextConfiguration();
				int documentOffset = getDocumentOffset();
				Expression.ResultContainer result = mExpression.calculateMText(config, variables, mParent, documentOffset);
				mValue = result.getString(documentOffset, config);
			}
			catch(MTextFormatException e) {
				throw new FieldEvaluationException(e.getMessage(), e.getLocalizedMessage(), this);
			}
			finally {
				mIsEvaluated = true;
				// A failed or null result becomes an empty string.
				if(mValue == null)
					mValue = "";
			}
		}
		return mValue;
	}

	 public UndoRedoOperation newUndoDeleteOperation(int position) {
	    // Undoing a deletion reinserts the command from both the original text and the parsed
	    // expression.
	    return new UndoInsertArithmeticCommand(true, position, getFont(), mCommand, false, false, getVariable(), super.mExpression, null, mExpression, isTemporary());
	  }
}
