/*
 * Loads the commands for one inline note reference into the current line. The registered inline
 * command is looked up by key in the notes manager. A new note inline command is built from its
 * word, at offset 0 of a generated span that takes its style from the next span. A separator
 * command chosen by the note's style follows it. Every added command is flagged as formatter-based
 * content, and the line context is then marked as having processed an inline note.
 */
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

public class NoteInlineCommandLoader extends AbstractCommandsLoader {

    NoteInlineCommandLoader(LoaderDependencies dependencies) {
        super(dependencies);
    }

    public void load(String inlineKey, SpanOffsetContext nextSpanContext) throws CommandLoadException {
        NotesManager notesManager = mDependencies.getNotesManager();
        NoteInlineCommand inlineCommand = notesManager.getInline(inlineKey);
        // An unknown key is an internal error; the message ends with the next span's format
        // position so the failing place can be located.
        if (inlineCommand == null) {
            String message = "Internal error: Note inline command with the id " + inlineKey + " not found. ";
            throw new CommandLoadException(new CommandException.VoidCommand("Note reference " + inlineKey),
                    message + nextSpanContext.getFormatPosition());
        }
        SpanWordContext inlineCommandContext = inlineCommand.getContext().getSpanContext();
        int inlineOffset = 0;
        // The generated span copies only the style of the next span, so the note marker is
        // formatted with the same style as the content that follows it.
        Span inlineGeneratedSpan = Span.builder(null).setStyle(nextSpanContext.getSpan().getStyle()).build();
        LineFormatPosition spanPosition = new LineFormatPosition(inlineGeneratedSpan, inlineOffset,
                getCurrentInstance());
        SpanOffsetContext inlineSpanContext = new SpanOffsetContext(spanPosition, nextSpanContext.getFontMetrics());
        WordCommandContext bodyInlineContext = CommandFactory.createCommandContextFrom(
                inlineCommandContext.getWord(), inlineOffset, inlineSpanContext);
        NoteInlineCommand command = CommandFactory.createNoteInlineCommand(bodyInlineContext, inlineCommand.getNote(),
                false, -1, inlineCommand.getNoteType());
        // The note command is added before any separator, so the separator always follows the
        // marker in the line.
        command.setIsFormatterBasedContent(true);
        add(command);
        Note note = notesManager.getNote(inlineKey);
        NoteStyle style = note.getStyle();
        SeparatorType separator = style.getSeparator();
        // Only SPACE and TAB add a command; any other separator value adds nothing after the
        // marker.
        switch (separator) {
            case SPACE:
                // The space is built against the next span's context at offset 0, so it takes that
                // span's style and metrics.
                TextCommand spaceCommand = CommandFactory.createTextCommandFrom(" ", 0, nextSpanContext, null, -1);
                spaceCommand.setIsFormatterBasedContent(true);
                add(spaceCommand);
                break;
            case TAB:
                Tab tab = style.getTab();
                TabCommand tabCommand;
                // A tab defined on the note style gives a fixed tab command; without one, a
                // mutable tab command is created instead.
                if (tab != null) {
                    tabCommand = CommandFactory.createTabCommand(tab, nextSpanContext, -1);
                } else {
                    tabCommand = CommandFactory.createMutableTabCommand(nextSpanContext, -1);
                }
                tabCommand.setIsFormatterBasedContent(true);
                add(tabCommand);
                break;
        }
        getLineContext().setInlineNoteProcessed();
    }

}
