package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

/**
 * An MText command was found which may not appear after the previous command.
 */
public class CommandNotAllowedHereException extends InvalidMTextCommandException
{
	private final MTextCommand mPreviousCommand;
	private final MTextCommand[] mAllowedCommands;

	/**
	 * Creates an exception object for the erroneous command.
	 * @param command The erroneous command.
	 * @param previousCommand The previous command.
	 * @param allowedCommands The allowed following commands.
	 * @param commandLine The unparsed command line.
	 */
	public CommandNotAllowedHereException(MTextCommand command,
		MTextCommand previousCommand, MTextCommand[] allowedCommands, String commandLine)
	{
		// Static helpers build both messages because they are needed inside the super call, before
		// any field can be assigned.
		super(MTextFormattingErrorType.CASE_EXPECTED, command,
			formatMessage(previousCommand, allowedCommands, commandLine),
			formatLocalizedMessage(previousCommand, allowedCommands, commandLine),
			commandLine);
		mPreviousCommand = previousCommand;
		mAllowedCommands = allowedCommands;
	}

	private static String formatMessage(MTextCommand previousCommand,
		MTextCommand[] allowedCommands, String commandLine)
	{
		// {0} is the previous command, {1} the allowed list and {2} the raw line. The localized
		// pattern receives the same three arguments.
		return MessageFormat.format(
			"Only one of the commands {1} is allowed after {0}, but \"{2}\" was found.",
			previousCommand, formatCommandList(allowedCommands), commandLine);
	}
	
	private static String formatLocalizedMessage(MTextCommand previousCommand,
		MTextCommand[] allowedCommands, String commandLine)
	{
		return MessageFormat.format(Localizator.getMessage("COMMAND_NOT_ALLOWED_HERE"),
			previousCommand, formatCommandList(allowedCommands), commandLine); // $NON-NLS
	}

	/**
	 * For example, commands A and B give "A, B". An empty array gives an empty string, and a null
	 * array throws.
	 */
	private static String formatCommandList(MTextCommand[] commands)
	{
		StringBuilder result = new StringBuilder();
		for (MTextCommand command : commands)
		{
			if (result.length() > 0)
			{
				result.append(", "); // $NON-NLS
			}
			result.append(command);
		}
		return result.toString();
	}

	/**
	 * Returns the previous Mtext command.
	 * @return the command
	 */
	public MTextCommand getPreviousCommand()
	{
		return mPreviousCommand;
	}

	/**
	 * Returns the allowed MText commands.
	 * @return the commands
	 */
	public MTextCommand[] getAllowedCommands()
	{
		// The array passed in is returned as is, not copied.
		return mAllowedCommands;
	}
}
