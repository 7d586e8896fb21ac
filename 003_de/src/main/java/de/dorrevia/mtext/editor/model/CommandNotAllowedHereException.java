package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * Thrown if a certain MTEXT command is not allowed at the current position.
 */
public class CommandNotAllowedHereException extends InvalidMTextCommandException {
	
	private final MTextCommand mPreviousCommand;
	private final MTextCommand[] mAllowedCommands;

	/**
	 * Creates a new instance.
	 * @param command Command that is not allowed.
	 * @param previousCommand The previous command.
	 * @param allowedCommands The commands that are allowed after the previous command.
	 * @param commandLine The complete command line that was recognized.
	 */
	public CommandNotAllowedHereException(MTextCommand command, MTextCommand previousCommand, MTextCommand[] allowedCommands, String commandLine) {
		// The error type is always CASE_EXPECTED. Both messages use {0} for the previous command,
		// {1} for the allowed list and {2} for the line.
		super(MTextFormattingErrorType.CASE_EXPECTED, command, formatMessage(previousCommand, allowedCommands, commandLine), formatLocalizedMessage(previousCommand, allowedCommands, commandLine), commandLine);
		mPreviousCommand = previousCommand; 
		mAllowedCommands = allowedCommands; 
	}
	
	private static String formatMessage(MTextCommand previousCommand, MTextCommand[] allowedCommands, String commandLine) {
		return MessageFormat.format("Only one of the commands {1} is allowed after {0}, but \"{2}\" was found.", 
				previousCommand, formatCommandList(allowedCommands), commandLine);
	}
	private static String formatLocalizedMessage(MTextCommand previousCommand, MTextCommand[] allowedCommands, String commandLine) {
		return MessageFormat.format(Localizator.getMessage("COMMAND_NOT_ALLOWED_HERE"), 
				previousCommand, formatCommandList(allowedCommands), commandLine);
	}
	
	/**
	 * For example, [A, B] gives "A, B". An empty array gives an empty string, and a null array
	 * throws.
	 */
	private static String formatCommandList(MTextCommand[] commands) {
		final StringBuilder result = new StringBuilder();
		for (MTextCommand command : commands) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(command);
		}
		return result.toString();
	}

	/**
	 * @return the previousCommand
	 */
	public MTextCommand getPreviousCommand() {
		return mPreviousCommand;
	}

	/**
	 * @return the allowedCommands
	 */
	public MTextCommand[] getAllowedCommands() {
		// Returns the array as passed to the constructor.
		return mAllowedCommands;
	}
}
