/*
 * Draws a note label as a row of glyph views built once, at construction, from the marker's
 * letters in the given font. The glyph width sum is cached, and render places the glyphs left to
 * right so the drawn extent matches getWidth. The glyphs also serve as this view's children.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.NoteLabelMarker;

/**
 * A <code>NoteLabelView</code> renders the label of a note.
 */
public class NoteLabelView extends View
{

   private final NoteLabelMarker mNoteLabelMarker;

   private final FontData mFont;

   private GlyphView[] mLetters;

   private int mWidth;

   private ViewFactory mViewFactory;

   NoteLabelView(NoteLabelMarker noteLabelMarker, ViewFactory factory, FontData font)
   {
      mNoteLabelMarker = noteLabelMarker;
      mFont = font;
      mViewFactory = factory;
      // Needs the factory and font already assigned, so it must stay after the three field
      // assignments above.
      createLetters();
   }

   private void createLetters()
   {
      Letter[] letters = mNoteLabelMarker.getLetters();
      mLetters = new GlyphView[letters.length];
      int w = 0;
      for (int i = 0; i < mLetters.length; i++)
      {
         mLetters[i] = mViewFactory.getCharView(letters[i].getCharacter(), mFont);
         // The total is cached once. For example, glyphs 120 and 90 twips wide give mWidth 210,
         // and render advances x by the same amounts.
         w += mLetters[i].getWidth();
      }
      mWidth = w;
   }

   public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
   {
      for (int i = 0; i < mLetters.length; i++)
      {
         // The selected flag is not passed on; every glyph is always drawn unselected.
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
      // Reports zero height, so the label adds no vertical space of its own.
      return 0;
   }

   public Element getElement()
   {
      return mNoteLabelMarker;
   }

   public View getChild(int index)
   {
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
}
