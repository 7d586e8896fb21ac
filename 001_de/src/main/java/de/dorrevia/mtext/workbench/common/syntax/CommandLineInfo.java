package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;

/**
 * Information for a MText command.
 */
public class CommandLineInfo
{

	/** Line number of command (0 based). */
	private final int mLineNumber;
	/** Offset of command start. */
	private final int mStartOffset;
	/** Offset of command end. */
	private final int mEndOffset;
	/** Command. */
	private final MTextCommand mCommand;
	/** Nested block allowed. */
	private final boolean mSupportsNesting;

	/**
	 * Constructor.
	 * 
	 * @param lineNumber Line number (0 based) of line containing the command.
	 * @param startOffset Start offset.
	 * @param endOffset End offset.
	 * @param command Command.
	 * @param supportsNesting Nested blocks allowed.
	 */
	public CommandLineInfo(int lineNumber, int startOffset, int endOffset,
			MTextCommand command, boolean supportsNesting)
	{
		// All fields are final and set only here, so an instance never changes. Line number and
		// offsets are stored as given, without range checks.
		mLineNumber = lineNumber;
		mStartOffset = startOffset;
		mEndOffset = endOffset;
		mCommand = command;
		mSupportsNesting = supportsNesting;
	}

	/**
	 * Returns line number (0 based) of line containing the command.
	 * 
	 * @return Line number.
	 */
	public int getLineNumber()
	{
		// Zero based, unlike DocumentSourceReader.getLineNumber, which is one based.
		return mLineNumber;
	}

	/**
	 * Returns MText command.
	 * 
	 * @return Command.
	 */
	public MTextCommand getCommand()
	{
		return mCommand;
	}

	/**
	 * Returns offset for start of command (source where source code is stored).
	 * 
	 * @return Start offset.
	 */
	public int getStartOffset()
	{
		return mStartOffset;
	}

	/**
	 * Returns offset for end of command (source where source code is stored).
	 * 
	 * @return End offset.
	 */
	public int getEndOffset()
	{
		return mEndOffset;
	}

	/**
	 * Returns <code>true</code>, if command supports nested blocks.
	 * 
	 * @return <code>true</code> = Supports nested blocks, <code>false</code> =
	 *         Nested blocks not allowed.
	 */
	public boolean isSupportsNesting()
	{
		return mSupportsNesting;
	}
}
