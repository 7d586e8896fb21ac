package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.NoteInstance;

/**
 * Interface for classes capable of creating note instances.
 */
public interface NoteInstanceProvider
{

   /**
    * Creates an instance for the given note data.
    * 
    * @param pos the position of the instance start
    * @param len the length of the instance
    * @param noteNumber the number for the instance
    * @param defaultHeight the default instance height
    * @param templateName the name of the template for this kind of note
    * @return the created note instance
    */
   public NoteInstance createNoteInstance(int pos, int len, String noteNumber, int defaultHeight, String templateName);
}
