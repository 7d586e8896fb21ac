/*
 * Loads a note reference. load(NoteRef) looks up the note, gets its number from the notes
 * numbering register, feeds the formatted number into the word as text commands, and advances the
 * span offset by the number's length. flushWordCommand then pairs an inline command for the
 * reference mark with a footnote or endnote body command and wraps both in one note command,
 * clearing the word. load(NoteRef) must run first, because the other methods read mSpanItem, which
 * it sets.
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

	public NotesLoader(LoaderDependencies pDependencies, WordsLoaderContext pContext, SpanPositionsContainer pPositionsContainer) {
		super(pDependencies, pContext, pPositionsContainer);
	}

	/** Loads the number of the note marker. */
	@Override
	public void load(NoteRef pSpanItem) throws CommandLoadException {
		// Stored before the lookup, so getNoteId and later calls work even when no note is found.
		mSpanItem = pSpanItem;
		Note note = mDependencies.getNotesManager().getNote(pSpanItem.getId());
		// An unknown id, or a style with no numbering format, leaves the word empty here. A
		// missing note is reported only at flush time.
		if (note != null) {
			final NoteStyle noteStyle = note.getStyle();
			final NumberingFormat numberingFormat = noteStyle.getNumberingFormat();
			final NumberingPattern numberingPattern = noteStyle.getNumberingPattern();

			if (numberingFormat != null) {
				final NotesNumberingRegister notesNumbering = mDependencies.getNotesManager().getNotesNumbering();
				final int numberingSize;
				// Footnotes and endnotes are counted in separate sequences of the register, and
				// any type other than FOOTNOTE is counted as an endnote.
				if (NoteType.FOOTNOTE.equals(note.getType())) {
					numberingSize = notesNumbering.loadFootnoteNumbering(numberingFormat, getNoteId());
				} else {
					numberingSize = notesNumbering.loadEndnoteNumbering(numberingFormat, getNoteId());
				}

				// The value returned by the register is rendered into the visible mark by the
				// format and the pattern.
				final String numbering = NumberingValueConverter.convert(numberingFormat, numberingPattern, numberingSize);
				// Fill the series of chars that represents the numbering string into word and apply metrics:
				loadTextCommands(numbering);

				// The item keeps the rendered string. The span offset advances by its char count,
				// e.g. a mark of "12" moves it by 2, so following text starts after the mark.
				pSpanItem.updateValue(numbering);
				mPositionProvider.incrementSpanOffset(numbering.length());
			}
		}
	}

	@Override
	public WordComposer.WordLoadingStatus load(char pCurrentChar, char pPreviousChar) throws CommandLoadException {
		// Notes accept no control chars; the message gives the char as its int value.
		if (getSpecialChars().isSpecialChar(pCurrentChar)) {
			throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + mSpanItem.getId()), "Special chars (int-value:"
			        + (int) pCurrentChar + ") are not supported by " + this.getClass().getSimpleName() + ".");
		}
		super.load(pCurrentChar, pPreviousChar);
		return WordComposer.WordLoadingStatus.CONTINUE;
	}

	@Override
	public RegistrationAware flushWordCommand(boolean pIsPendingWord) throws CommandLoadException {
		// The note is looked up again instead of cached from load, so a note still missing here
		// fails with its key in the message.
		final String key = getNoteId();
		final WordCommandContext context = createCommandContext();
		final Note note = mDependencies.getNotesManager().getNote(key);
		if (note == null) {
			throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + key), "Note with key " + key + " not found among registered notes.");
		} else {
			final NoteInlineCommand inlineCommand = CommandFactory.createNoteInlineCommand(context, mSpanItem, true, mSpanItem.getSpanItemId(), note.getType());
			// The body gets its own context derived from the span context, separate from the word
			// context used by the inline command.
			final OffsetCommandContext noteBodyContext = CommandFactory.createCommandContextFrom(getSpanContext());
			final NoteBodyCommand bodyCommand;
			if (NoteType.FOOTNOTE.equals(note.getType())) {
				bodyCommand = new FootnoteBodyCommand(noteBodyContext, note);
			} else {
				bodyCommand = new EndnoteBodyCommand(noteBodyContext, note);
			}
			// Word text and word length are reset so the next word starts empty at the current
			// span offset.
			clearWord();
			mPositionProvider.resetWordLength();
			return CommandFactory.createNoteCommand(context, inlineCommand, bodyCommand);
		}
	}

	@Override
	public LoadingState getLoadingState() {
		return LoadingState.CHANGE_LOADER;
	}

	/**
	 * Throws NullPointerException if load(NoteRef) has not yet set mSpanItem.
	 */
	private String getNoteId() {
		return mSpanItem.getId();
	}
}
