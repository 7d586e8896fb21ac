/*
 * Paragraph element that stands in the text for a reference to one or more notes, holding a list
 * of ReferencedNoteItem entries. When resolution is requested, an item still numbered "auto" takes
 * its number from its end-note view, or else draws the next one from the shared NoteManager. The
 * marker then turns that number into Letter glyphs from the document's letter cache, in its own
 * font. resetNoteNumber and NoteManager.clearAutoReferencedNotes set auto-numbered items back to
 * "auto" so numbering can run again.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.NoteInstanceView;

import java.util.ArrayList;
import java.util.List;

public class NoteReferenceMarker extends ParentedLeafElement implements Element, ParagraphElement {

    private final NoteManager mNoteManager;

    /**
     * Per-note state inside a marker; id and type are fixed, while the number and instance view
     * change as layout resolves numbering.
     */
    public static class ReferencedNoteItem {
        private final String mNoteId;
        private final NoteType mNoteType;

        /**
         * Either a concrete number or NoteManager.AUTO_NOTE_NUMBER while still unresolved.
         */
        private String mNoteNumber;
        private NoteInstanceView mNoteInstanceView;

        public ReferencedNoteItem(final String noteId, final String noteNumber, final NoteType noteType) {
            this.mNoteId = noteId;
            this.mNoteNumber = noteNumber;
            this.mNoteType = noteType;
        }

        public String getNoteId() {
            return this.mNoteId;
        }

        public NoteType getNoteType() {
            return this.mNoteType;
        }

        public String getNoteNumber() {
            return this.mNoteNumber;
        }

        public void setNoteNumber(final String noteNumber) {
            this.mNoteNumber = noteNumber;
        }

        public NoteInstanceView getNoteInstanceView() {
            return this.mNoteInstanceView;
        }

        public void setNoteInstanceView(final NoteInstanceView noteInstanceView) {
            this.mNoteInstanceView = noteInstanceView;
        }
    }

    private List<ReferencedNoteItem> mReferencedNotes = new ArrayList<ReferencedNoteItem>();

    private final String mReferencedNoteIds;

    private final LetterCache mLetterCache;

    public NoteReferenceMarker(
            final AbstractDocumentPart parent,
            final FontData font,
            final List<ReferencedNoteItem> referencedNotes,
            final String referencedNoteIds,
            final NoteManager noteManager) {
        super(parent, font);
        // The list is kept as given, not copied, so changes the caller makes to it show up here.
        this.mReferencedNotes = referencedNotes;
        this.mReferencedNoteIds = referencedNoteIds;
        this.mNoteManager = noteManager;
        // The parent must already belong to a document, since the letter cache is fetched from it
        // here.
        this.mLetterCache = parent.getDocument().getLetterCache();
    }

    @Override
    public char getCharacter() {
        // A fixed code point from the Unicode private use area represents the marker in the
        // character stream.
        return 0xf029;
    }

    public int getNoteItemCount() {
        if (this.mReferencedNotes != null) {
            return this.mReferencedNotes.size();
        }
        return 0;
    }

    @Override
    public ElementType getType() {
        return ElementType.NOTE_REFERENCE;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isProtected() {
        return this.getFont().isProtected();
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(final int position) {
        // Undoing a delete reinserts a marker built from the same comma-joined id string and font
        // at the same position.
        return new UndoInsertNoteReference(true, position, this.getFont(), this.mReferencedNoteIds);
    }

    @Override
    public String toString() {
        return "<note " + this.mReferencedNoteIds + ">";
    }

    public String getReferencedNoteId(final int index) {
        if (this.mReferencedNotes != null) {
            return this.mReferencedNotes.get(index).getNoteId();
        }
        return "";
    }

    public String getReferencedNoteId() {
        // Joins the ids in list order with commas: items a and b give "a,b", and an empty list
        // gives an empty string.
        final StringBuilder result = new StringBuilder();
        if (this.mReferencedNotes != null) {
            for (int i = 0; i < this.mReferencedNotes.size(); i++) {
                if (i > 0) {
                    result.append(",");
                }
                result.append(this.getReferencedNoteId(i));
            }
        }
        return result.toString();
    }

    public String getNoteNumber(final int noteItemIndex, final boolean resolveNoteNumber) {
        if (this.mReferencedNotes != null) {
            final ReferencedNoteItem referencedNoteItem = this.mReferencedNotes.get(noteItemIndex);
            String noteNumber = referencedNoteItem.getNoteNumber();
            // Without resolution the stored value is returned as is, which may still be "auto".
            if (resolveNoteNumber && NoteManager.AUTO_NOTE_NUMBER.equals(noteNumber)) {
                if (referencedNoteItem.getNoteType() == NoteType.END_NOTE) {
                    // For auto-numbered end-notes, try to retrieve the note number from the instance.
                    final NoteInstanceView noteInstanceView = referencedNoteItem.getNoteInstanceView();
                    if (noteInstanceView != null) {
                        noteNumber = noteInstanceView.getNoteNumber();
                    }
                }
                // Footnotes always land here, and so do end notes whose view is absent or still
                // reports "auto". The getNextNoteNumber call uses up a number and records the item
                // with the manager.
                if (NoteManager.AUTO_NOTE_NUMBER.equals(noteNumber)) {
                    // No instance yet, get next note number.
                    noteNumber = this.mNoteManager.getNextNoteNumber(referencedNoteItem);
                }
                // Storing the result means later calls return it directly without consuming
                // another number, until it is set back to "auto".
                referencedNoteItem.setNoteNumber(noteNumber);
            }
            return noteNumber;
        }
        return "";
    }

    public void setNoteNumber(final int noteItemIndex, final String alreadyAssignNoteNumber) {
        if (this.mReferencedNotes != null) {
            this.mReferencedNotes.get(noteItemIndex).setNoteNumber(alreadyAssignNoteNumber);
        }
    }

    public void resetNoteNumber() {
        if (this.mReferencedNotes != null) {
            for (final ReferencedNoteItem noteItem : this.mReferencedNotes) {
                final String noteId = noteItem.getNoteId();
                // Requires a definition registered under every referenced id; items of notes with
                // fixed numbering keep their number.
                if (this.mNoteManager.getNoteDefition(noteId).isAutoNumbering()) {
                    noteItem.setNoteNumber(NoteManager.AUTO_NOTE_NUMBER);
                }
            }
        }
    }

    public ReferencedNoteItem getReferencedNoteItem(final int index) {
        if (this.mReferencedNotes != null) {
            return this.mReferencedNotes.get(index);
        }
        return null;
    }

    public List<ReferencedNoteItem> getReferencedNotes() {
        return this.mReferencedNotes;
    }

    /**
     * One Letter per character of the number, in the marker's font: "12" yields two letters. A
     * non-resolving call on an unresolved item yields the letters of "auto".
     */
    public Letter[] getLetters(final int noteItemIndex, final boolean resolveNoteNumber) {
        final String noteNumber = this.getNoteNumber(noteItemIndex, resolveNoteNumber);
        final ArrayList<Letter> arrList = new ArrayList<Letter>();
        for (int i = 0, length = noteNumber.length(); i < length; i++) {
            final char charAt = noteNumber.charAt(i);
            arrList.add(this.mLetterCache.getLetter(charAt, this.getFont()));
        }
        return arrList.toArray(new Letter[arrList.size()]);
    }
}
