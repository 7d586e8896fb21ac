/*
 * Reports a command whose argument had to be a constant expression, with English and localized
 * messages and a CONSTANT_EXPRESSION token.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

public class ConstantExpressionExpectedException extends InvalidParameterValueException {
	public ConstantExpressionExpectedException(MTextCommand command, int position, String commandLine) {
		// The argument text starts one character after the command's name, so commandLine must be
		// at least that long or substring throws.
		super(MTextFormattingErrorType.CONSTANT_EXPRESSION_EXPECTED, 
				command,
				commandLine.substring(command.getValue().length() + 1),
				position,
				MessageFormat.format("Only a constant expression is allowed in command \"{0}\".", commandLine),
				Localizator.formatMessage("CONSTANT_EXPRESSION_EXPECTED", commandLine),
				commandLine,
				ParserToken.create(ParserTokenType.CONSTANT_EXPRESSION));
	}	
}
