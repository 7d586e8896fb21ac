/*
 * Keeps track of the note views that belong to one footnote area, looked up by note definition id
 * and also kept in the order they were really placed. A referenced view only goes into the id map,
 * while noteInstanceReallyAdded also appends it to the ordered list and adds footnote heights to
 * the given HeightCounter. The copy constructor copies both containers, so the new instance shares
 * the same view objects.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootnoteView
{
   /**
    * Holds the first view registered for each definition id, including views that were referenced
    * but never appended to the ordered list.
    */
   private final Map<String,NoteInstanceView> mNoteMap;
   private final List<NoteInstanceView>       mOrderedNotes;

   public FootnoteView()
   {
      mNoteMap = new HashMap<String,NoteInstanceView>();
      mOrderedNotes = new ArrayList<NoteInstanceView>();
   }

   public FootnoteView(FootnoteView oldNoteView)
   {
      mNoteMap = new HashMap<String,NoteInstanceView>();
      mOrderedNotes = new ArrayList<NoteInstanceView>();
      mNoteMap.putAll(oldNoteView.mNoteMap);
      mOrderedNotes.addAll(oldNoteView.mOrderedNotes);
   }

   public void addReferencedNoteInstanceView(NoteInstanceView noteInstanceView)
   {
      String noteId = ((NoteInstance)noteInstanceView.getElement()).getDefinition().getId();
      // The first view registered for an id wins, and later views with the same id are ignored.
      if (!mNoteMap.containsKey(noteId))
         mNoteMap.put(noteId, noteInstanceView);
   }
   
   public void noteInstanceReallyAdded(NoteInstanceView noteInstanceView, HeightCounter hc)
   {
      addReferencedNoteInstanceView(noteInstanceView);
      
      // Each view is appended and counted only once, so calling this again for the same view does
      // not add its height a second time. Only views of type FOOT_NOTE add height.
      if (!mOrderedNotes.contains(noteInstanceView)) {
         if (NoteType.FOOT_NOTE.equals(noteInstanceView.getInstance().getDefinition().getType()))
            hc.addFootnote(noteInstanceView.getHeight());
         mOrderedNotes.add(noteInstanceView);
      }
   }

   public List<NoteInstanceView> getNotes()
   {
      return mOrderedNotes;
   }

   public boolean isEmpty()
   {
      // Checks the map rather than the ordered list, so a referenced note that was never really
      // added still makes this false.
      return mNoteMap.isEmpty();
   }

   public boolean contains(String referencedNoteId)
   {
      return mNoteMap.containsKey(referencedNoteId);
   }

   public NoteInstanceView getNoteInstanceView(String referencedNoteId)
   {
      return mNoteMap.get(referencedNoteId);
   }

   public void removeNoteInstanceView(NoteInstanceView noteInstanceView)
   {
      String noteId = ((NoteInstance)noteInstanceView.getElement()).getDefinition().getId();
      mNoteMap.remove(noteId);
      mOrderedNotes.remove(noteInstanceView);
   }

   public void clearNotes()
   {
      mNoteMap.clear();
      mOrderedNotes.clear();
   }
}
