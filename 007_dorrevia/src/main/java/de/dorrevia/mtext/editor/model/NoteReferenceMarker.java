/*
 * Represents one or more note references at a single point in a paragraph as an invisible element,
 * each reference a ReferencedNoteItem with note id, type and number string. Numbers stored as
 * "auto" are resolved lazily in getNoteNumber: end notes first take the number from their
 * NoteInstanceView, and anything still "auto" gets the next counter value from the shared
 * NoteManager, which also records the item. getLetters turns the resolved number into glyphs from
 * the document's letter cache, and resetNoteNumber sets auto-numbered items back to "auto" for a
 * new pass.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.NoteInstanceView;

import java.util.ArrayList;
import java.util.List;

public class NoteReferenceMarker extends ParentedLeafElement implements Element, ParagraphElement {

    private List<ReferencedNoteItem> mReferencedNotes;
    /**
     * Id string given at construction and used for undo and toString; it is not rebuilt from the
     * item list.
     */
    private final String mReferencedNoteIds;
    private final NoteManager mNoteManager;
    private final LetterCache mLetterCache;

    /**
     * The number is mutable: it holds "auto" until resolved, then the concrete number string.
     */
    public static class ReferencedNoteItem {

        private final String mNoteId;
        private final NoteType mNoteType;
        private String mNoteNumber;
        private NoteInstanceView mNoteInstanceView;

        public ReferencedNoteItem(String noteId, String noteNumber, NoteType noteType) {
            this.mNoteId = noteId;
            this.mNoteNumber = noteNumber;
            this.mNoteType = noteType;
        }

        public String getNoteId() {
            return mNoteId;
        }

        public NoteType getNoteType() {
            return mNoteType;
        }

        public String getNoteNumber() {
            return mNoteNumber;
        }

        public void setNoteNumber(String noteNumber) {
            mNoteNumber = noteNumber;
        }

        public NoteInstanceView getNoteInstanceView() {
            return mNoteInstanceView;
        }

        public void setNoteInstanceView(NoteInstanceView noteInstanceView) {
            this.mNoteInstanceView = noteInstanceView;
        }

    }

    /**
     * The parent must already belong to a document, because the letter cache is taken from it
     * here. The item list may be null; the item accessors then return 0, "" or null.
     */
    public NoteReferenceMarker(AbstractDocumentPart parent, FontData font, List<ReferencedNoteItem> referencedNodes,
            final String referencedNoteIds, final NoteManager noteManager) {
        super(parent, font);
        this.mReferencedNotes = referencedNodes;
        this.mReferencedNoteIds = referencedNoteIds;
        this.mNoteManager = noteManager;
        mLetterCache = parent.getDocument().getLetterCache();
    }

    @Override
    public char getCharacter() {
        // A code point from the Unicode private use area stands for the marker in the character
        // sequence.
        return '\uf029';
    }

    public int getNoteItemCount() {
        if (mReferencedNotes != null) {
            return mReferencedNotes.size();
        }
        return 0;
    }

    public ElementType getType() {
        return ElementType.NOTE_REFERENCE;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isProtected() {
        return getFont().isProtected();
    }

    /**
     * Undoing the deletion reinserts a marker at this position with the same font and id string.
     */
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        return new UndoInsertNoteReference(true, position, getFont(), mReferencedNoteIds);
    }

    public String toString() {
        return "<note " + mReferencedNoteIds + ">";
    }

    public String getReferencedNoteId(int index) {
        if (mReferencedNotes != null) {
            return mReferencedNotes.get(index).getNoteId();
        }
        return "";
    }

    /**
     * Joins the items' ids with commas in list order, e.g. ids n1 and n2 give "n1,n2"; empty when
     * there is no list.
     */
    public String getReferencedNoteId() {
        StringBuilder result = new StringBuilder();
        if (mReferencedNotes != null) {
            for (int i = 0; i < mReferencedNotes.size(); i++) {
                if (i > 0) {
                    result.append(",");
                }
                result.append(getReferencedNoteId(i));
            }
        }
        return result.toString();
    }

    /**
     * Without resolving, returns the stored number, which may be "auto". With resolving, an "auto"
     * number is replaced and stored back, so the manager's counter advances only once per item
     * until the number is reset. Example: a foot note holding "auto" with the foot-note counter at
     * 2 returns "2", stores "2" and leaves the counter at 3.
     */
    public String getNoteNumber(int noteItemIndex, boolean resolveNoteNumber) {
        if (mReferencedNotes != null) {
            ReferencedNoteItem referencedNoteItem = mReferencedNotes.get(noteItemIndex);
            String noteNumber = referencedNoteItem.getNoteNumber();
            if (resolveNoteNumber) {
                if (NoteManager.AUTO_NOTE_NUMBER.equals(noteNumber)) {
                    if (referencedNoteItem.getNoteType() == NoteType.END_NOTE) {
                        // End notes take their number from the note instance view, if one is set
                        NoteInstanceView noteInstanceView = referencedNoteItem.getNoteInstanceView();
                        if (noteInstanceView != null) {
                            noteNumber = noteInstanceView.getNoteNumber();
                        }
                    }
                    // Also reached by an end note whose view is missing or itself reports "auto".
                    if (NoteManager.AUTO_NOTE_NUMBER.equals(noteNumber)) {
                        noteNumber = mNoteManager.getNextNoteNumber(referencedNoteItem);
                    }
                    referencedNoteItem.setNoteNumber(noteNumber);
                }
            }
            return noteNumber;
        }
        return "";
    }

    public void setNoteNumber(int index, String alreadyAssignNoteNumber) {
        if (mReferencedNotes != null) {
            mReferencedNotes.get(index).setNoteNumber(alreadyAssignNoteNumber);
        }
    }

    /**
     * Every item's id must have a definition in the manager; items of notes without auto numbering
     * keep their number.
     */
    public void resetNoteNumber() {
        if (mReferencedNotes != null) {
            for (ReferencedNoteItem noteItem : mReferencedNotes) {
                String noteId = noteItem.getNoteId();
                if (mNoteManager.getNoteDefition(noteId).isAutoNumbering()) {
                    noteItem.setNoteNumber(NoteManager.AUTO_NOTE_NUMBER);
                }
            }
        }
    }

    public ReferencedNoteItem getReferencedNoteItem(int index) {
        if (mReferencedNotes != null) {
            return mReferencedNotes.get(index);
        }
        return null;
    }

    public List<ReferencedNoteItem> getReferencedNotes() {
        return mReferencedNotes;
    }

    /**
     * One letter per character of the number, in this marker's font, so "12" gives two letters.
     * With resolving, this can advance the manager's counter just as getNoteNumber does.
     */
    public Letter[] getLetters(int noteItemIndex, boolean resolveNoteNumber) {
        String noteNumber = getNoteNumber(noteItemIndex, resolveNoteNumber);
        ArrayList<Letter> arrList = new ArrayList<Letter>();
        for (int i = 0, length = noteNumber.length(); i < length; i++) {
            char charAt = noteNumber.charAt(i);
            arrList.add(mLetterCache.getLetter(charAt, getFont()));
        }
        return arrList.toArray(new Letter[arrList.size()]);
    }

}
