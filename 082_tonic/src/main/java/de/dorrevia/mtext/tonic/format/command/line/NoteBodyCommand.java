/*
 * Holds the note definition that footnote and end note body commands share, and builds a shortened
 * text preview of it for logging. appendLogContent walks the note's spans with a visitor that
 * appends each span item's resolved text until the builder would pass 255 characters, then adds an
 * ellipsis and stops the walk.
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
 * A common base class for footnote and end note body commands.
 *
 */
public abstract class NoteBodyCommand extends
		AbstractLineContributionCommand<OffsetCommandContext, SpanOffsetContext>
{
	/**
	 * The associated note definition.
	 */
	private final Note mNote;

	/**
	 * Create instance.
	 */
	NoteBodyCommand(OffsetCommandContext contentContext, Note note)
	{
		super(contentContext);
		mNote = note;
	}

	@Override
	public void remove(LineExecutionContext executionContext,
			ViewFactory viewFactory)
	{
	}

	/**
	 * Return the note id.
	 */
	public String getNoteId()
	{
		return mNote.getId();
	}

	/**
	 * Return the associated note.
	 */
	public Note getNote()
	{
		return mNote;
	}

	/**
	 * Append the note text, limited to 255 characters, to the log content.
	 */
	protected void appendLogContent(final StringBuilder result)
	{
		DOMVisitorAdapter visitor = new DOMVisitorAdapter()
		{
			public DOMVisitorResult visitSpanStart(Span element, Map userData)
					throws DOMVisitorException
			{
				boolean	done = false;
				for (SpanItem si : element.getItems())
				{
					String append = si.resolveText(null, null);
					// The limit counts the whole builder, including earlier content; e.g. length
					// 250 plus a 10-character item exceeds 255, so 5 characters go in, then "...",
					// giving 258.
					if (result.length() + append.length() <= 255)
						result.append(append);
					else
					{
						int remaining = 255 - result.length();
						// Remaining is negative when the caller's text already passed 255
						// characters, and substring would then throw.
						if (remaining > 0)
							result.append(append.substring(0, remaining));
						result.append("...");
						done = true;
						break;
					}
				}
				// ABORT stops the walk over later spans, so the ellipsis is added only once.
				return done ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE;
			}
		};
		try
		{
			// A visitor exception is swallowed, and the text appended before it stays in the
			// result.
			mNote.visitChildren(visitor, null);
		}
		catch(DOMVisitorException e)
		{
		}
	}
}
