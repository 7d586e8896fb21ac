package de.dorrevia.mtext.editor.view;

/**
 * Interface for view elements that might contain note views.
 */
public interface NoteContainer 
{
   /**
    * Propagates the notes for a section of the document.
    * 
    * @param section the view representing the section to search for note contents
    * @param pageRemaining a height counter for the consumed vertical space
    * @param state
    *           the state for this formatting action
    */
   void propagateNotes(DocumentSectionView section, HeightCounter pageRemaining, FormattedState state);
   /**
    * Returns the vertical space consumed by all notes contained in the receiver.
    * 
    * @param state
    *           the state for this formatting action
    * @return the note height
    */
   int getNotesHeight(FormattedState state);
   /**
    * Releases all note contents contained in the receiver.
    * 
    * @param state
    *           the state for this formatting action
    */
   void releaseNoteViews(FormattedState state);
   /**
    * Returns whether this view contains any note views.
    * 
    * @param state
    *           the state for this formatting action
    * @return <code>true</code> if there are note views, <code>false</code> otherwise
    */
   boolean containsNotes(FormattedState state);
}
