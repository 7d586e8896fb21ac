package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.format.command.line.TabCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.marker.NotesManager;

/**
 * A loader for the inline text of a note.
 *
 */
public class NoteInlineCommandLoader extends AbstractCommandsLoader {

    /**
     * Builds a loader that adds the inline text of a note, followed by the note's separator.
     */
    NoteInlineCommandLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    /**
     * @param inlineKey the key of the note inline command
     * @param nextSpanContext the context for the span after the note
     * @throws CommandLoadException if no inline command is registered for the key
     */
    public void load(String inlineKey, SpanOffsetContext nextSpanContext) throws CommandLoadException {
        NotesManager notesManager = mDependencies.getNotesManager();
        NoteInlineCommand inlineCommand = notesManager.getInline(inlineKey);
        // An unknown key means the note was never registered. The exception message ends with the
        // position of the span after the note, to locate the failure.
        if (inlineCommand == null) {
            String message = "Internal error: Note inline command with the id " + inlineKey + " not found. ";
            throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + inlineKey),
                    message + nextSpanContext.getFormatPosition());
        }
        SpanWordContext inlineCommandContext = inlineCommand.getContext().getSpanContext();
        // The inline text always starts at offset 0 of the generated span.
        int inlineOffset = 0;

        // dummy span which just has the style of the span after the note
        Span inlineGeneratedSpan = Span.builder(null).setStyle(nextSpanContext.getSpan().getStyle()).build();
        // The position points at the generated span, not at the note, so the inline text is
        // measured and styled like the text that follows it.
        LineFormatPosition spanPosition = new LineFormatPosition(inlineGeneratedSpan, inlineOffset, getCurrentInstance());
        SpanOffsetContext inlineSpanContext = new SpanOffsetContext(spanPosition, nextSpanContext.getFontMetrics());

        WordCommandContext bodyInlineContext = CommandFactory.createCommandContextFrom(inlineCommandContext.getWord(),
                inlineOffset, inlineSpanContext);

        // add a command for the inline text, using the span style of the following span
        NoteInlineCommand command = CommandFactory.createNoteInlineCommand(bodyInlineContext, inlineCommand.getNote(),
                false, -1, inlineCommand.getNoteType());
        // Marks the command as content produced by the formatter rather than taken from the
        // document.
        command.setIsFormatterBasedContent(true);
        add(command);

        // now add commands for the separator between inline text and rest of body if necessary
        Note note = notesManager.getNote(inlineKey);
        NoteStyle style = note.getStyle();
        SeparatorType separator = style.getSeparator();
        // NONE and any unhandled separator add nothing after the inline text.
        switch (separator) {
            case NONE:
                break;
            case TAB:
                Tab tab = style.getTab();
                TabCommand tabCommand;
                // A tab defined in the note style is used as is; without one, a mutable tab
                // command is created instead.
                if (tab != null) {
                    tabCommand = CommandFactory.createTabCommand(tab, nextSpanContext, -1);
                } else {
                    tabCommand = CommandFactory.createMutableTabCommand(nextSpanContext, -1);
                }
                tabCommand.setIsFormatterBasedContent(true);
                add(tabCommand);
                break;
            case SPACE:
                // The single space uses the context of the following span, so its width matches
                // that text.
                TextCommand spaceCommand = CommandFactory.createTextCommandFrom(" ", 0, nextSpanContext, null,
                        -1);
                spaceCommand.setIsFormatterBasedContent(true);
                add(spaceCommand);
                break;
            default:
                break;
        }

        // Set after every separator case, including NONE.
        getLineContext().setInlineNoteProcessed();
    }

}
