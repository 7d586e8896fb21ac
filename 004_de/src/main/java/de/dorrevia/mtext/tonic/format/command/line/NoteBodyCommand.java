/*
 * Serves as the abstract base for line commands of a note body. It holds the note, does nothing on
 * removal, and gives subclasses a short text preview of the note for log output.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Map;

/**
 * Line contribution command for the {@link Note} body.
 */
public abstract class NoteBodyCommand extends AbstractLineContributionCommand<OffsetCommandContext, SpanOffsetContext> {
	private final Note mNote;
	
    NoteBodyCommand(OffsetCommandContext contentContext, Note note) {
		super(contentContext);
		mNote = note;
	}
	
    @Override
	public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
		// do nothing
	}
	
	public String getNoteId() {
		return mNote.getId();
	}

	public Note getNote() {
		return mNote;
	}

	/**
	 * Appends the text of the note's spans to the given builder, truncated after 255 characters.
	 */
	protected void appendLogContent(final StringBuilder result) {
		DOMVisitorAdapter visitor = new DOMVisitorAdapter() {
			@Override
			public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
				boolean done = false;
				for(SpanItem si : element.getItems()) {
					// Items are resolved with a null instance and a null language.
					String append = si.resolveText(null, null);
					// The limit counts whatever the builder already held, not just the note text.
					// For example, at length 250 an 8-character item fails the check; 5 characters
					// are appended, then "...", and the visit aborts.
					if (result.length() + append.length() <= 255) {
						result.append(append);
					} else {
						int remaining = 255-result.length();
						// If the builder already holds 255 or more characters, only "..." is
						// appended.
						if (remaining > 0) {
							result.append(append.substring(0, remaining));
						}
						result.append("...");
						done = true;
						break;
					}
				}
				return done ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE;
			}
		};
		try {
			// Only the note's children are visited. A visitor exception is ignored, leaving the
			// partial text in the builder.
			mNote.visitChildren(visitor, null);
		} catch (DOMVisitorException e) {
			// ignore
		}
	}
}
