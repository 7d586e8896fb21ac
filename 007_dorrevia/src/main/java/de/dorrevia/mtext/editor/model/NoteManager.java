/*
 * Keeps note definitions keyed by id, laid-out note instances keyed by page, column and id, and
 * two running counters that hand out automatic foot-note and end-note numbers. Each reference item
 * numbered through getNextNoteNumber is remembered, so that clearAutoReferencedNotes can set it
 * back to "auto" before the next numbering pass. clear drops definitions, instances and both
 * counters but leaves the remembered items, so a full reset needs clearAutoReferencedNotes as
 * well.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NoteManager {

    private final Map<String, Note> mNoteDefinitions = new HashMap<String, Note>();

    /**
     * Each counter holds the number the next automatic note of its type will get, starting at 1.
     */
    private int mCurrentAutoFootNoteNumber = 1;
    private int mCurrentAutoEndNoteNumber = 1;
    /**
     * Keyed by page, column and note id, so the same note id can have one instance per page and
     * column.
     */
    private Map<NoteInstanceId, NoteInstance> mNoteIntences = new HashMap<NoteInstanceId, NoteInstance>();
    /**
     * Every item numbered by getNextNoteNumber, in numbering order, kept until
     * clearAutoReferencedNotes.
     */
    private List<NoteReferenceMarker.ReferencedNoteItem> mAutoReferencedNotes = new ArrayList<NoteReferenceMarker.ReferencedNoteItem>();

    public static final String AUTO_NOTE_NUMBER = "auto";

    /**
     * Composite key. As a non-static inner class its hash and equality include the owning manager,
     * and NoteManager does not override equals or hashCode, so keys from two different managers
     * never match.
     */
    private class NoteInstanceId {
        final int pageNr;
        final int columnNr;
        final String mNoteId;

        public NoteInstanceId(int pageNr, int columnNr, String noteId) {
            this.pageNr = pageNr;
            this.columnNr = columnNr;
            this.mNoteId = noteId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((mNoteId == null) ? 0 : mNoteId.hashCode());
            result = prime * result + pageNr;
            result = prime * result + columnNr;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NoteInstanceId other = (NoteInstanceId) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (mNoteId == null) {
                if (other.mNoteId != null)
                    return false;
            } else if (!mNoteId.equals(other.mNoteId))
                return false;
            if (pageNr != other.pageNr)
                return false;
            if (columnNr != other.columnNr)
                return false;
            return true;
        }

        private NoteManager getOuterType() {
            return NoteManager.this;
        }

    }

    public void addNoteDefinition(Note note) {
        mNoteDefinitions.put(note.getId(), note);
    }

    public Note getNoteDefition(String id) {
        return mNoteDefinitions.get(id);
    }

    /**
     * Records the item, returns the current counter of its type as text and then advances it. Any
     * type other than FOOT_NOTE, null included, draws from the end-note counter. Example: with the
     * foot-note counter at 3 a foot note gets "3" and the counter becomes 4.
     */
    public String getNextNoteNumber(NoteReferenceMarker.ReferencedNoteItem noteItem) {
        mAutoReferencedNotes.add(noteItem);
        int number;
        NoteType noteType = noteItem.getNoteType();
        if (NoteType.FOOT_NOTE.equals(noteType)) {
            number = mCurrentAutoFootNoteNumber;
            mCurrentAutoFootNoteNumber += 1;
        }
        else {
            number = mCurrentAutoEndNoteNumber;
            mCurrentAutoEndNoteNumber += 1;
        }
        return String.valueOf(number);
    }

    /**
     * Returns the number the next note of this type would get, not the last one handed out.
     */
    public int getCurrentNoteNumber(NoteType noteType) {
        return NoteType.FOOT_NOTE.equals(noteType) ? mCurrentAutoFootNoteNumber : mCurrentAutoEndNoteNumber;
    }

    /**
     * Unlike getNextNoteNumber, a null type resets neither counter here.
     */
    public void resetNoteNumber(NoteType noteType) {
        if (NoteType.FOOT_NOTE.equals(noteType)) {
            mCurrentAutoFootNoteNumber = 1;
        }
        else if (NoteType.END_NOTE.equals(noteType)) {
            mCurrentAutoEndNoteNumber = 1;
        }
    }

    /**
     * Only the foot-note counter can be set directly; the next foot note numbered through
     * getNextNoteNumber receives exactly this value.
     */
    public void setAutoFootnoteNumber(int number) {
        mCurrentAutoFootNoteNumber = number;
    }

    /**
     * Sets each remembered item back to "auto" so the next resolving pass numbers it afresh, then
     * forgets all of them.
     */
    public void clearAutoReferencedNotes() {
        for (NoteReferenceMarker.ReferencedNoteItem item : mAutoReferencedNotes) {
            item.setNoteNumber(AUTO_NOTE_NUMBER);
        }
        mAutoReferencedNotes.clear();
    }

    public void addNoteInstance(int pageNr, int columnNr, String id, NoteInstance noteInstance) {
        mNoteIntences.put(new NoteInstanceId(pageNr, columnNr, id), noteInstance);
    }

    public NoteInstance getNoteInstance(int pageNr, int columnNr, String id) {
        return mNoteIntences.get(new NoteInstanceId(pageNr, columnNr, id));
    }

    /**
     * Linear scan over all instances: returns the first one with this id whose number equals
     * noteNumber. Otherwise it returns the last id match met in HashMap iteration order, or null
     * if none matches. With a null noteNumber the result is whichever id match comes last.
     */
    public NoteInstance getNoteInstance(String id, String noteNumber) {
        Iterator<Map.Entry<NoteInstanceId, NoteInstance>> iterator = mNoteIntences.entrySet().iterator();
        NoteInstance result = null;
        while (iterator.hasNext()) {
            Map.Entry<NoteInstanceId, NoteInstance> next = iterator.next();
            if (next.getKey().mNoteId.equals(id)) {
                result = next.getValue();
                if (noteNumber != null) {
                    if (noteNumber.equals(next.getValue().getNoteNumber())) {
                        return next.getValue();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Live view of the definition map's values, so later additions or clear show through it.
     */
    public Collection<Note> getNotes() {
        return mNoteDefinitions.values();
    }

    public void clear() {
        mNoteIntences.clear();
        mNoteDefinitions.clear();
        mCurrentAutoFootNoteNumber = 1;
        mCurrentAutoEndNoteNumber = 1;
    }

}
