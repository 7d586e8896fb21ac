/*
 * Central registry for notes: it keeps note definitions by id, hands out running numbers for
 * auto-numbered footnotes and end notes, and stores laid-out note instances keyed by page, column
 * and note id. Each auto number given out by getNextNoteNumber records the requesting item, so
 * clearAutoReferencedNotes can later set all of them back to the auto marker before numbering runs
 * again. clear drops definitions and instances and puts both counters back to 1.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteManager {

    private final Map<String, Note> mNoteDefinitions = new HashMap<String, Note>();

    /**
     * Next footnote number to hand out; it starts at 1 and grows by one with each
     * getNextNoteNumber call for a footnote.
     */
    private int mCurrentAutoFootNoteNumber = 1;

    /**
     * Next number for every note type other than FOOT_NOTE, used the same way.
     */
    private int mCurrentAutoEndNoteNumber = 1;

    private Map<NoteInstanceId, NoteInstance> mNoteIntences = new HashMap<NoteInstanceId, NoteInstance>();

    /**
     * Items that received an auto number since the last clearAutoReferencedNotes, kept so their
     * numbers can be reverted.
     */
    private List<NoteReferenceMarker.ReferencedNoteItem> mAutoReferencedNotes = new ArrayList<NoteReferenceMarker.ReferencedNoteItem>();

    public final static String AUTO_NOTE_NUMBER = "auto";

    /**
     * Map key for note instances; equality and hash also include the owning NoteManager, so keys
     * built by another manager never match.
     */
    private class NoteInstanceId {

        final int pageNr;

        final int columnNr;

        final String mNoteId;

        public NoteInstanceId(final int pageNr, final int columnNr, final String noteId) {
            this.pageNr = pageNr;
            this.columnNr = columnNr;
            this.mNoteId = noteId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.getOuterType().hashCode();
            result = prime * result + (this.mNoteId == null ? 0 : this.mNoteId.hashCode());
            result = prime * result + this.pageNr;
            result = prime * result + this.columnNr;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            final NoteInstanceId other = (NoteInstanceId) obj;
            if (!this.getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (this.mNoteId == null) {
                if (other.mNoteId != null) {
                    return false;
                }
            }
            else if (!this.mNoteId.equals(other.mNoteId)) {
                return false;
            }
            if (this.pageNr != other.pageNr) {
                return false;
            }
            if (this.columnNr != other.columnNr) {
                return false;
            }
            return true;
        }

        private NoteManager getOuterType() {
            return NoteManager.this;
        }

    }

    public void addNoteDefinition(final Note note) {
        this.mNoteDefinitions.put(note.getId(), note);
    }

    public Note getNoteDefition(final String id) {
        return this.mNoteDefinitions.get(id);
    }

    /**
     * For auto-numbering notes, return the note number to use and make sure it's incremented by one for the next call.
     * 
     * @param referencedNoteItem The referenced note item that requires auto-numbering. This might be a reference to a
     *            footnote or note.
     * @return String
     */
    public String getNextNoteNumber(final NoteReferenceMarker.ReferencedNoteItem referencedNoteItem) {
        // The post-increment hands out the current value: the first footnote call returns "1" and
        // leaves the footnote counter at 2, while end notes keep their own separate sequence.
        final int number;
        this.mAutoReferencedNotes.add(referencedNoteItem);
        final NoteType noteType = referencedNoteItem.getNoteType();
        if (NoteType.FOOT_NOTE.equals(noteType)) {
            number = this.mCurrentAutoFootNoteNumber++;
        }
        else {
            number = this.mCurrentAutoEndNoteNumber++;
        }
        return String.valueOf(number);
    }

    /**
     * Returns the number the next getNextNoteNumber call of that kind would hand out, not the last
     * one used.
     */
    public int getCurrentNoteNumber(final NoteType noteType) {
        return NoteType.FOOT_NOTE.equals(noteType) ? this.mCurrentAutoFootNoteNumber : this.mCurrentAutoEndNoteNumber;
    }

    /**
     * Only FOOT_NOTE and END_NOTE reset a counter; any other type is ignored here.
     */
    public void resetNoteNumber(final NoteType noteType) {
        if (NoteType.FOOT_NOTE.equals(noteType)) {
            this.mCurrentAutoFootNoteNumber = 1;
        }
        else if (NoteType.END_NOTE.equals(noteType)) {
            this.mCurrentAutoEndNoteNumber = 1;
        }
    }

    public void setAutoFootnoteNumber(final int number) {
        this.mCurrentAutoFootNoteNumber = number;
    }

    public void clearAutoReferencedNotes() {
        // Sets each recorded item back to "auto", so its marker resolves a fresh number on the
        // next resolving call, then forgets the list.
        for (final NoteReferenceMarker.ReferencedNoteItem refNoteItem : this.mAutoReferencedNotes) {
            refNoteItem.setNoteNumber(NoteManager.AUTO_NOTE_NUMBER);
        }
        this.mAutoReferencedNotes.clear();
    }

    public void addNoteInstance(final int pageNr, final int columnNr, final String id, final NoteInstance noteInstance) {
        // An instance already stored for the same page, column and id is replaced.
        final NoteInstanceId noteInstanceId = new NoteInstanceId(pageNr, columnNr, id);
        this.mNoteIntences.put(noteInstanceId, noteInstance);
    }

    public NoteInstance getNoteInstance(final int pageNr, final int columnNr, final String id) {
        final NoteInstanceId noteInstanceId = new NoteInstanceId(pageNr, columnNr, id);
        return this.mNoteIntences.get(noteInstanceId);
    }

    /**
     * Linear scan over all instances. It returns the instance for this id whose note number equals
     * noteNumber. If none matches, or noteNumber is null, it returns the last instance for the id
     * met during iteration, which depends on HashMap order, or null if the id is unknown.
     */
    public NoteInstance getNoteInstance(final String id, final String noteNumber) {
        NoteInstance result = null;
        for (final Map.Entry<NoteInstanceId, NoteInstance> entry : this.mNoteIntences.entrySet()) {
            final NoteInstanceId noteInstanceId = entry.getKey();
            if (noteInstanceId.mNoteId.equals(id)) {
                result = entry.getValue();
                if (noteNumber != null && noteNumber.equals(entry.getValue().getNoteNumber())) {
                    return entry.getValue();
                }
            }
        }
        return result;
    }

    public Collection<Note> getNotes() {
        // A live view of the definition map's values, so later adds and clear show through it.
        return this.mNoteDefinitions.values();
    }

    public void clear() {
        this.mNoteIntences.clear();
        this.mNoteDefinitions.clear();
        this.mCurrentAutoFootNoteNumber = 1;
        this.mCurrentAutoEndNoteNumber = 1;
    }

}
