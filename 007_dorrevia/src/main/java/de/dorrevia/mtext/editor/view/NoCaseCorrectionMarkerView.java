package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;

/**
 * View for rendering {@link NoCaseCorrectionMarker}s.
 */
public class NoCaseCorrectionMarkerView extends InvisibleView implements Renderable
{

   private NoCaseCorrectionMarker mMark;

   /**
    * Starts out false, so isVisible reports false until setVisible(true) is called.
    */
   private boolean mVisible;

   /**
    * Creates a new <code>NoCaseCorrectionMarkerView</code> instance.
    * 
    * @param factory
    *           the view factory for creating text view instances
    * @param mark
    *           the marker to show in this view
    */
   public NoCaseCorrectionMarkerView(ViewFactory factory, NoCaseCorrectionMarker mark)
   {
      super(mark, createView(factory, mark.getFont()));
      mMark = mark;
   }

   private static InfoTextView createView(ViewFactory factory, FontData font)
   {
      // The text is empty: the marker is drawn by hand at the baseline position instead of from
      // glyphs.
      return new InfoTextView(factory, "", font)
      {
         public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
         {
            // Sizes derive from the font. For a height of 240 and leading 20: h = 120 - 10 = 110,
            // w = 55.
            int h = (int) (0.5 * getHeight()) - getLeading() / 2;
            int top = y - h;
            int bot = y + getDescent() / 2;
            int w = h / 2;
            Color color = selected ? Color.WHITE : Color.NAVY;
            // The two diagonals form a small cross between bot - 2w and bot - w. The stem and the
            // arrow head at bot follow.
            device.drawLine(color, x - w / 2, bot - 2 * w, x + w / 2, bot - w);
            device.drawLine(color, x - w / 2, bot - w, x + w / 2, bot - 2 * w);
            device.drawLine(color, x, top, x, bot);
            device.drawLine(color, x - w / 3, bot - w / 2, x, bot);
            device.drawLine(color, x, bot, x + w / 3, bot - w / 2);
         }

         // A zero width keeps the marker from shifting the text around it.
         public int getWidth()
         {
            return 0;
         }
      };
   }

   public String toString()
   {
      return mMark.toString();
   }

   public boolean isVisible()
   {
      return mVisible;
   }

   /**
    * Sets this view's visibility.
    * 
    * @param visible
    *           <code>true</code> to make this view visible
    */
   public void setVisible(boolean visible)
   {
      mVisible = visible;
   }
 }
