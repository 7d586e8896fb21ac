/*
 * Note body command that is not laid out in the line when executed; instead it hands itself to the
 * execution context's notes manager to be registered as an endnote. Its log text and localized
 * name mark it as endnote content.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

/**
 * Moves endnote's content to formatting article's end text flow.
 */
public class EndnoteBodyCommand extends NoteBodyCommand {

	public EndnoteBodyCommand(OffsetCommandContext contentContext, Note note) {
		super(contentContext, note);
	}

	@Override
	public void execute(LineExecutionContext executionContext) throws CommandException {
		NotesManager notesManager = executionContext.getNotesManager();
		notesManager.registerEndnote(this);
	}

	@Override
	public String getLogInfo() {
		StringBuilder result = new StringBuilder();
		// The log text wraps the note content in quotes, e.g. Endnote content 'abc' when
		// appendLogContent appends abc.
		result.append("Endnote content '");
		appendLogContent(result);
		result.append("'");
		return result.toString();
	}

	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementEndNote();
	}
}
