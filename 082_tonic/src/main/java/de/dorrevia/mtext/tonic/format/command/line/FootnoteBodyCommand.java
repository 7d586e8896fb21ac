/*
 * Note body command that resolves its footnote body through the notes manager at execution time.
 * When the root cause of the visitor exception is a size failure, a low break count for the note
 * is tolerated: the note is removed and a paragraph break is requested on the line formatter
 * context. A repeated size failure, or any other failure, is turned into a CommandException.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.SizeException;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class FootnoteBodyCommand extends NoteBodyCommand {

	public FootnoteBodyCommand(OffsetCommandContext contentContext, Note note) {
		super(contentContext, note);
	}

	@Override
	public void execute(LineExecutionContext executionContext) throws CommandException {
		NotesManager notesManager = executionContext.getNotesManager();
		try {
			notesManager.resolveFootnoteBody(this, true);
		} catch (DOMVisitorException e) {
			if (Utils.getRootCause(e) instanceof SizeException) {
				// The counter is kept per note id. An incremented value of 1 or less lets the
				// failure be absorbed. A value of 2 or more aborts with the footnote-too-big
				// message for that note.
				int breakCounterValue = notesManager.incrementNoteBodyBreakCounter(getNoteId());
				if (breakCounterValue > 1) {
					throw new CommandException(this, FormatterMessagesService.Instance.get().footnoteTooBig(getNoteId()), e);
				}
				// Remove the note and request a paragraph break
				notesManager.removeNote(getNoteId());
				executionContext.getLineFormatterContext().setIsParBreakRequested(true);
			} else {
				// Failures without a size root cause are rethrown with the visitor exception's
				// message, and the exception itself as the cause.
				throw new CommandException(this, e.getMessage(), e);
			}
		}
	}

	@Override
	public String getLogInfo() {
		StringBuilder result = new StringBuilder();
		result.append("Footnote content '");
		appendLogContent(result);
		result.append("'");
		return result.toString();
	}

	@Override
	public String getLocalizedName() {
		return FormatterMessagesService.Instance.get().lineElementFootnote();
	}
}
