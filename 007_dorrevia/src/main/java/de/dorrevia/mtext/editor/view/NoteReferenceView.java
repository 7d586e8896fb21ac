/*
 * Draws one entry of a note reference marker, picked by the note item index. Its glyph views are
 * built from the letters the marker returns for that index and the resolveNoteNumber flag. The
 * glyph widths are summed once into mWidth, and render steps x by each glyph's width.
 * getNoteInstanceView uses the same index to reach the referenced note item's instance view.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.NoteReferenceMarker;

/**
 * A view that renders a reference to a note within a document.
 * <p>
 * The view also gives access to the referenced note's {@link NoteInstanceView}.
 */
public class NoteReferenceView extends View
{

   private final NoteReferenceMarker mNoteRefMarker;

   private final FontData mFont;

   private GlyphView[] mLetters;

   private int mWidth;

   private ViewFactory mViewFactory;

   private final int mNoteItemIndex;

   NoteReferenceView(NoteReferenceMarker noteRefMarker, int noteItemIndex, ViewFactory factory,
         FontData font, boolean resolveNoteNumber)
   {
      mNoteRefMarker = noteRefMarker;
      mFont = font;
      mViewFactory = factory;
      mNoteItemIndex = noteItemIndex;
      // createLetters reads mNoteItemIndex, mViewFactory and mFont, so it must run after they are
      // assigned.
      createLetters(resolveNoteNumber);
   }

   private void createLetters(boolean resolveNoteNumber)
   {
      // The letters depend on both the index and the flag, so the same marker can yield different
      // glyph rows for different entries or resolution modes.
      Letter[] letters = mNoteRefMarker.getLetters(mNoteItemIndex, resolveNoteNumber);
      mLetters = new GlyphView[letters.length];
      int w = 0;
      for (int i = 0; i < mLetters.length; i++)
      {
         mLetters[i] = mViewFactory.getCharView(letters[i].getCharacter(), mFont);
         // For example, glyphs 80, 60 and 80 twips wide give mWidth 220.
         w += mLetters[i].getWidth();
      }
      mWidth = w;
   }

   public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
   {
      for (int i = 0; i < mLetters.length; i++)
      {
         // Glyphs are always rendered unselected, whatever selected says.
         mLetters[i].render(device, clipRect, x, y, false);
         x += mLetters[i].getWidth();
      }
   }

   public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected,
         boolean selectable)
   {
      return;
   }

   public Layer getLayer()
   {
      return Layer.TEXT;
   }

   public int getChildCount()
   {
      return mLetters.length;
   }

   public int getWidth()
   {
      return mWidth;
   }

   public int getHeight()
   {
      return 0;
   }

   public Element getElement()
   {
      return mNoteRefMarker;
   }

   public View getChild(int index)
   {
      // Valid indexes run from 0 to getChildCount() - 1; any other index throws from the array
      // access.
      return mLetters[index];
   }

   public String toString()
   {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < mLetters.length; i++)
      {
         result.append(mLetters[i].toString());
      }
      return result.toString();
   }

   public NoteInstanceView getNoteInstanceView()
   {
      // Nothing is cached here; each call goes through the marker again with the stored item
      // index.
      return mNoteRefMarker.getReferencedNoteItem(mNoteItemIndex).getNoteInstanceView();
   }
}
