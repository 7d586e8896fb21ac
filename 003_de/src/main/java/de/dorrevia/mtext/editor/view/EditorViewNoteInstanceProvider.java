package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteManager;

/**
 * NoteInstanceProvider welcher die Note Instanzen für die aktuelle Editor-Section wiederverwendet.
 */
public class EditorViewNoteInstanceProvider implements NoteInstanceProvider {

    private final Document mDocument;

    public EditorViewNoteInstanceProvider(Document document) {
        mDocument = document;
    }

    @Override
    public NoteInstance createNoteInstance(int pageNr, int columnNr,
            String noteId, int position, String noteNumber) {
        //versuche die NoteInstance per NoteId in dieser oder den davorliegenden Seiten zu ermitteln
        NoteManager noteManager = mDocument.getNoteManager();
        NoteInstance result = noteManager.getNoteInstance(pageNr, columnNr, noteId);
        // Searches the same column on this page and every earlier page down to page 1 for an
        // instance with this note id.
        for (; result == null && pageNr > 1; ) {
            pageNr--;
            result = noteManager.getNoteInstance(pageNr, columnNr, noteId);
        }
        if (result == null || result.getNoteNumber() == null) {
            //wenn keine NoteInstance gefunden wurde, oder die NoteInstance noch keine NoteNumber besitzt
            //ermittle die NoteInstance per NoteNumber
            result = noteManager.getNoteInstance(noteId, noteNumber);
        }
        // The fallback lookup must yield an instance, because result is used here without a null
        // check.
        result.clearNoteSeparator();
        return result;
    }
}
