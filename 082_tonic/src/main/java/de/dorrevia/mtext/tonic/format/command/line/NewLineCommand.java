package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

/**
 * Directive command for a line break in the markup.
 */
public class NewLineCommand implements DirectiveCommand<LineCastingContainer>
{
	private final SpanOffsetContext mSpanContext;

	private LineCommand mLastLineCommand;

	private int mSpanItemId;

	NewLineCommand(final SpanOffsetContext spanContext, final int spanItemId)
	{
		mSpanContext = spanContext;
		mSpanItemId = spanItemId;
	}

	@Override
	public boolean involveCommandIntoCasting(final LineCastingContainer lineCasting, final LineCommand nextSibling)
	{
		// the current line is finished here
		lineCasting.setLineFinished(true);
		if (lineCasting.hasComposition())
		{
			// An open compound command is closed with no successor before the line ends.
			lineCasting.finishCompoundCommand(null);
		}
		// Remembered so addInvisibleCharsIfPossible can attach the break's character index to the
		// last text command.
		mLastLineCommand = lineCasting.getLastLineContentCommand();
		return true;
	}

	@Override
	public void evaluateLineAllocation(final LineCastingContainer lineCasting, final boolean deferredFormatting, final LineFormatterContext lineContext, final String deferredFor)
	{
		this.execute(lineCasting);
	}

	@Override
	public void execute(final LineCastingContainer lineCasting)
	{
		// if we are starting a new line without any content, we insert an empty command for the line
		// view (that can be used for cursor positioning) and if there were some invisible characters
		// (for instance a space) we may add the character index to the empty command
		if (lineCasting.isCurrentLineEmpty())
		{
			final SpanOffsetContext spanContext = this.getSpanContext();
			final EmptyContentCommand emptyLineCommand = CommandFactory.createEmptyContentCommand(spanContext, mSpanItemId);
			lineCasting.addLineCommandWithPostAllocation(emptyLineCommand);
			// On an empty line the new empty command becomes the last command seen by
			// addInvisibleCharsIfPossible.
			mLastLineCommand = emptyLineCommand;
		}

		//  add empty command, if this is necessary
		this.addInvisibleCharsIfPossible(lineCasting);
	}

	private void addInvisibleCharsIfPossible(final LineCastingContainer lineCasting)
	{
		boolean emptyCommandAdded = false;
		final SpanOffsetContext newLineSpanContext = this.getSpanContext();
		final CommandList<LineCommand> pending = lineCasting.getPending();
		// We will collect the invisible characters with a new or an existing empty command, if possible.
		if (mLastLineCommand instanceof TextCommand)
		{
			final TextCommand lastText = (TextCommand)mLastLineCommand;
			// if the last char index is not from the current span context, we have to create a new empty
			// command that can hold it
			if (!lastText.includeCharIndexFrom(newLineSpanContext))
			{
				lineCasting.addLineCandidate(CommandFactory.createEmptyContentCommand(newLineSpanContext, mSpanItemId));
			}
			// we don't have to add a new empty element in this case!
			emptyCommandAdded = true;
		}

		if (pending.size() == 1 || !emptyCommandAdded)
		{
			final EmptyContentCommand result = new EmptyContentCommand(CommandFactory.createCommandContextFrom("",
					newLineSpanContext.getSpanOffset() + 1, newLineSpanContext), mSpanItemId);
			// register the invisible characters following the line break with this command
			result.addInvisibleCharIndicesFromOffset(newLineSpanContext.getSpanOffset() + 1, false);
			// Inserted at index 1, right after the first pending command, so pending must not be
			// empty here. It is added when no text command took the break's character index, or
			// when pending holds exactly one command.
			pending.add(1, result);
		}
	}

	private SpanOffsetContext getSpanContext()
	{
		return mSpanContext;
	}

	@Override
	public void register(final CommandCollection target)
	{
		target.add(this);
	}

	@Override
	public String getLogInfo()
	{
		return "New line";
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get().lineElementNewLine();
	}

}
