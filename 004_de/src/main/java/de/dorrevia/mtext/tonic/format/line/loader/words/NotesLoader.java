/*
 * Loads a note reference as an inline note mark plus a footnote or endnote body. load(NoteRef)
 * looks the note up; when its style has a numbering format, it gets a number from the notes
 * numbering register by note type. It turns that number into text with the style's pattern, loads
 * the text as text commands, stores it on the ref and advances the span offset. flushWordCommand
 * bundles an inline command and a body command into one note command and clears the word.
 * getLoadingState forces a fresh loader for the next item.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.format.command.context.OffsetCommandContext;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.EndnoteBodyCommand;
import de.dorrevia.mtext.tonic.format.command.line.FootnoteBodyCommand;
import de.dorrevia.mtext.tonic.format.command.line.NoteBodyCommand;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.appender.RegistrationAware;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoadingState;
import de.dorrevia.mtext.tonic.format.numbering.NotesNumberingRegister;
import de.dorrevia.mtext.tonic.format.numbering.NumberingValueConverter;

public class NotesLoader extends WordsLoader<NoteRef> {

	public NotesLoader(final LoaderDependencies dependencies, final WordsLoaderContext context,
					   final SpanPositionsContainer positions) {
		super(dependencies, context, positions);
	}
	
	@Override
	public void load(final NoteRef noteRef) throws CommandLoadException {
		// Set first because getNoteId reads the id from this field.
		mSpanItem = noteRef;
		
		final Note note = mDependencies.getNotesManager().getNote(noteRef.getId());
		// An unknown note, or one without a numbering format, loads no text and leaves the offset
		// unchanged; flushWordCommand throws for the unknown note.
		if (note != null) {
			final NoteStyle style = note.getStyle();
			final NumberingFormat numberingFormat = style.getNumberingFormat();
			final NumberingPattern pattern = style.getNumberingPattern();

			if (numberingFormat != null) {
				final NotesNumberingRegister notesNumbering = mDependencies.getNotesManager().getNotesNumbering();
				final int numberingSize;
				if (NoteType.FOOTNOTE.equals(note.getType())) {
					numberingSize = notesNumbering.loadFootnoteNumbering(numberingFormat, getNoteId());
				} else {
					numberingSize = notesNumbering.loadEndnoteNumbering(numberingFormat, getNoteId());
				}

				final String value = NumberingValueConverter.convert(numberingFormat, pattern, numberingSize);
				loadTextCommands(value);
				noteRef.updateValue(value);
				// Offset grows by the text length, for example by 2 for a two-character value.
				mPositionProvider.incrementSpanOffset(value.length());
			}
		}
	}

	@Override
	public WordComposer.WordLoadingStatus load(final char currentChar, final char previousChar) throws CommandLoadException {
		if (getSpecialChars().isSpecialChar(currentChar)) {
			// Unlike MarkerRefLoader, the character is reported as a decimal int value.
			throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + mSpanItem.getId()),
					"Special chars (int-value:" + ((int) currentChar) + ") are not supported by " + getClass().getSimpleName() + ".");
		}
		super.load(currentChar, previousChar);
		return WordComposer.WordLoadingStatus.CONTINUE;
	}

	@Override
	public RegistrationAware flushWordCommand(final boolean isPendingWord) throws CommandLoadException {
		final String noteId = getNoteId();

		final WordCommandContext wordCommandContext = createCommandContext();
		final Note note = mDependencies.getNotesManager().getNote(noteId);
		if (note != null) {
			final NoteInlineCommand inline = CommandFactory.createNoteInlineCommand(
					wordCommandContext, mSpanItem, true, mSpanItem.getSpanItemId(), note.getType());
			// The body gets an offset context taken from the current span context, while the
			// inline command uses the word command context.
			final OffsetCommandContext offsetContext = CommandFactory.createCommandContextFrom(getSpanContext());

			final NoteBodyCommand body;
			if (NoteType.FOOTNOTE.equals(note.getType())) {
				body = new FootnoteBodyCommand(offsetContext, note);
			} else {
				body = new EndnoteBodyCommand(offsetContext, note);
			}

			// Word state is cleared only after both contexts and the inline command exist, so the
			// next word starts empty.
			clearWord();
			mPositionProvider.resetWordLength();

			return CommandFactory.createNoteCommand(wordCommandContext, inline, body);
		}
		throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + noteId),
				"Note with key " + noteId + " not found among registered notes.");
	}

	@Override
	public LoadingState getLoadingState() {
		return LoadingState.CHANGE_LOADER;
	}

	private String getNoteId() {
		return mSpanItem.getId();
	}
}
