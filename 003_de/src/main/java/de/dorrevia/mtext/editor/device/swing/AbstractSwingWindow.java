/*
 * Stores the inset info for a top-level window backed by a Swing component, releases it on
 * dispose, and reports the maximized state by reading the underlying Frame's extended state.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowInsetInfo;

import java.awt.Component;
import java.awt.Frame;

/**
 * Abstract superclass for top level windows that are displayed in a Swing window.
 */
abstract class AbstractSwingWindow extends SwingComposite implements IWindow
{
   private IWindowInsetInfo mWindowInsetInfo;

   public AbstractSwingWindow(IComposite parent)
   {
      super(parent);
   }

   public AbstractSwingWindow(Object createForComponent, IComposite parent)
   {
      super(createForComponent, parent);
   }

   public void setWindowInsetInfo(IWindowInsetInfo info)
   {
      mWindowInsetInfo = info;
   }

   public IWindowInsetInfo getWindowInsetInfo()
   {
      return mWindowInsetInfo;
   }

   public void dispose()
   {
      super.dispose();
      // The reference is cleared after the superclass dispose, so a disposed window keeps no inset
      // info.
      mWindowInsetInfo = null;
   }

   public boolean isMaximized()
   {
      Component component = getComponent();
      if (component instanceof Frame)
      {
         int state = ((Frame)component).getExtendedState();
         // Only the horizontal bit is tested: MAXIMIZED_BOTH contains it, so full and
         // horizontal-only maximizing count, while vertical-only does not.
         if ((state & Frame.MAXIMIZED_HORIZ) != 0)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         // Components that are not Frames are never reported as maximized.
         return false;
      }
   }
}
