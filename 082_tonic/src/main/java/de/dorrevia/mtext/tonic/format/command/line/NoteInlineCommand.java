package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.SpanTextView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;

/**
 * Command for the inline representation of a note.
 * 
 */
public class NoteInlineCommand extends
		AbstractLineCommand<SpanView, WordCommandContext, SpanWordContext>
{
	/**
	 * The text for the inline reference.
	 */
	private final String mText;

	/**
	 * The associated note reference.
	 */
	private final NoteRef mNote;

	/**
	 * The note type (footnote or end note).
	 */
	private final NoteType mNoteType;

	/**
	 * Flag indicating that this is the inline command that represents the
	 * reference to the note body.
	 */
	private final boolean mIsMainInlineCommand;

	/**
	 * NoteInlineCommand constructor.
	 * 
	 * @param contentContext
	 *            the line context for the word
	 * @param note
	 *            the associated note reference
	 * @param isMainInline
	 *            indicator whether this is the main note inline command
	 * @param spanItemId
	 *            the unique span item id
	 * @param noteType
	 *            the resolved note type
	 */
	NoteInlineCommand(WordCommandContext contentContext, SpanItem note,
			boolean isMainInline, int spanItemId, NoteType noteType)
	{
		super(contentContext, spanItemId);
		mText = contentContext.getSpanContext().getWord();
		// The span item must be a NoteRef, or this cast throws ClassCastException.
		mNote = (NoteRef) note;
		// Only the main inline command links to the note, for example "#n1" for id "n1". Other
		// hyperlink-producing references get the note id as identifier in doCreateContentView
		// instead.
		if (mNote.isProduceHyperlink() && isMainInline)
			setAutomaticHyperlink("#" + mNote.getId());
		mIsMainInlineCommand = isMainInline;
		mNoteType = noteType;
	}

	@Override
	protected SpanView doCreateContentView(ViewFactory viewFactory,
			LineFormatterContext lineContext)
	{
		LineView lineView = lineContext.getLineView();
		ViewPropertiesHandler.setToxic(lineView.getParent());
		SpanView result = new NoteRefView(lineView, getSpanContext()
				.getFormatPosition(), isFormatterBasedContent(), mText,
				mSpanItemId, mNote.getId(), mNoteType);
		// The view is appended to the line before the identifier property is set on it.
		viewFactory.appendSpan(lineView, getSpanContext(), result);
		/*
		 * Hyperlink producing references other than the main inline command
		 * carry the note id as identifier.
		 */
		if (mNote.isProduceHyperlink() && !mIsMainInlineCommand)
			result.setProperty(MetadataProperties.IDENTIFIER, mNote.getId());

		return result;
	}

	@Override
	public void execute(LineExecutionContext executionContext)
			throws CommandException
	{
		// Must run before the cleanup step below, which reads mCreatedView.
		super.execute(executionContext);
		// Every inline command registers, main or not, so the notes manager sees all references to
		// a note.
		executionContext.getNotesManager().registerInline(this);
		
		/*
		 * For the main inline command the note id is stored in the cleanup
		 * context of the created view.
		 */
		if (mIsMainInlineCommand)
		{
			// Assumes the created view's cleanup context is a SpanViewCleanup, otherwise this cast
			// throws ClassCastException.
			ViewCleanup.SpanViewCleanup cleanupContext = (ViewCleanup.SpanViewCleanup) mCreatedView
					.needCleanupContext();
			cleanupContext.setNoteId(getNoteId());
		}
	}

	/**
	 * Return the note identifier.
	 */
	public String getNoteId()
	{
		return mNote.getId();
	}

	@Override
	public String getLogInfo()
	{
		return "Note reference " + getNoteId();
	}

	/**
	 * Return the note type of the reference.
	 */
	public NoteType getNoteType()
	{
		return mNoteType;
	}

	@Override
	public String getLocalizedName()
	{
		return FormatterMessagesService.Instance.get()
				.lineElementNoteReference(getNoteId());
	}
	
	/**
	 * A view for note references. It stores the string id of the associated
	 * note and the resolved note type.
	 */
	public static class NoteRefView extends SpanTextView
	{
		private final String mNoteId;

		private final NoteType mNoteType;

		/**
		 * Carries the note id and resolved type on the view, so code working with views can read
		 * them without the command.
		 */
		NoteRefView(LineView parent, LineFormatPosition position,
				boolean isFormatterBasedContent, CharSequence text,
				int spanItemId, String noteId, NoteType noteType)
		{
			super(parent, position, isFormatterBasedContent, text, spanItemId);
			mNoteId = noteId;
			mNoteType = noteType;
		}

		public String getNoteId()
		{
			return mNoteId;
		}

		public NoteType getNoteType()
		{
			return mNoteType;
		}
	}

	/**
	 * Return the associated note reference.
	 */
	public NoteRef getNote()
	{
		return mNote;
	}
}
