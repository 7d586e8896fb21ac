/*
 * Lets a note source receive a NoteInstanceProvider and later drop it.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.view.NoteInstanceProvider;

public interface NoteSource {
    public void setNoteInstanceProvider(NoteInstanceProvider noteInstanceProvider);

    public void clearNoteInstanceProvider();
}
