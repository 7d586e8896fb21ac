/*
 * Forwards a click to each stored click listener in index order, passing the same sender widget to
 * every one.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IWidget;

class ClickListenerList extends ListenerList
{
   IClickListener getListener(int index)
   {
      return (IClickListener)get(index);
   }

   void clickPerformed(IWidget sender)
   {
      for (int i = 0; i < getCount(); i++)
      {
         getListener(i).clickPerformed(sender);
      }
   }
}
