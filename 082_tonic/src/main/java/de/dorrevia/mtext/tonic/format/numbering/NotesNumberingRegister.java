package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out 1-based note numbers per numbering format. Footnotes and endnotes are counted in
 * separate maps, so each kind starts at 1 independently.
 */
public class NotesNumberingRegister {
    private final Map<NumberingFormat, List<String>> mFootnotes = new HashMap<>();
    private final Map<NumberingFormat, List<String>> mEndnotes = new HashMap<>();

    public int loadFootnoteNumbering(NumberingFormat format, String noteId) {
        return loadNoteNumberingFor(format, noteId, mFootnotes);
    }

    public int loadEndnoteNumbering(NumberingFormat format, String noteId) {
        return loadNoteNumberingFor(format, noteId, mEndnotes);
    }

    private int loadNoteNumberingFor(NumberingFormat format, String noteId, Map<NumberingFormat, List<String>> formats) {
        // Get a note list for a certain numbering format of notes.
        List<String> notes = formats.get(format);
        if (notes == null) {
            // Numbering format not yet registered.
            notes = registerNumberingFormat(format, formats);
        }

        // A linear scan that returns the first position, so asking again for a known id gives the
        // same number as before.
        int noteIndex = notes.indexOf(noteId);
        if (noteIndex < 0) {
            // Note id not yet registered. Register it now.
            notes.add(noteId);
            // A new id is appended, so its number is the list size: the third distinct id gets 3.
            noteIndex = notes.size() - 1;
        }

        // note indices are counted from 1 to n.
        return noteIndex + 1;
    }

    /**
     * The list is stored in the map before it is returned, so ids added to it later stay
     * registered.
     */
    private List<String> registerNumberingFormat(NumberingFormat format, Map formats) {
        List<String> notes = new ArrayList<>();
        formats.put(format, notes);
        return notes;
    }

    /**
     * Clears all registered footnotes and endnotes.
     */
    public void cleanup() {
        mFootnotes.clear();
        mEndnotes.clear();
    }

    /**
     * Clears the registered footnotes of one numbering format.
     *
     * @param format format to reset.
     */
    public void resetFootnotes(NumberingFormat format) {
        // The next footnote id of this format is numbered from 1 again. Endnotes can only be
        // cleared together with footnotes, through cleanup.
        mFootnotes.remove(format);
    }
}
