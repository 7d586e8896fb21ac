package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.ViewFactory;

/**
 * Command representing a note (end note or footnote) layout. It consists of the actual
 * note inline reference (mInline) and the body commands representing the entire note
 * definition (mBody). This command merely forwards the commands.
 * 
 */
public class NoteCommand extends
	AbstractLineContributionCommand<WordCommandContext, SpanWordContext>
{
	/**
	 * The inline reference of the note.
	 */
	private final NoteInlineCommand mInline;

	/**
	 * The definition of the note.
	 */
	private final NoteBodyCommand mBody;

	/**
	 * Create instance.
	 */
	NoteCommand(WordCommandContext contentContext, NoteInlineCommand inline,
		NoteBodyCommand	body)
	{
		super(contentContext);
		mInline = inline;
		mBody = body;
	}

	@Override
	public void execute(LineExecutionContext executionContext)
			throws CommandException
	{
		// The inline reference is placed at this command's own position before it runs.
		mInline.setPosition(getLeft(), getTop());
		mInline.execute(executionContext);
		// In a deferred reformat only the inline reference is executed again. The body is skipped,
		// and remove applies the same rule.
		if (!executionContext.isDefferedReformat())
			mBody.execute(executionContext);
	}

	@Override
	public void remove(LineExecutionContext executionContext,
			ViewFactory viewFactory)
	{
		mInline.remove(executionContext, viewFactory);
		// Uses the same condition as execute, so the body is only removed in the mode in which it
		// is executed.
		if (!executionContext.isDefferedReformat())
			mBody.remove(executionContext, viewFactory);
	}

	@Override
	public String getLogInfo()
	{
		return "Note definition " + mInline.getNoteId();
	}

	@Override
	public String getLocalizedName()
	{
		FormatterMessagesService messages = FormatterMessagesService.Instance
				.get();
		// Any body that is not a FootnoteBodyCommand is named as an end note.
		return mBody instanceof FootnoteBodyCommand ? messages
				.lineElementFootnote() : messages.lineElementEndNote();
	}
}
