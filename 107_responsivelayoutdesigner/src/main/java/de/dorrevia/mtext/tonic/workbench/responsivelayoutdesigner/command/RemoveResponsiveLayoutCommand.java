/*
 * Removes one responsive layout from a layout collection as an undoable command. Redo removes it
 * again, and undo adds the same instance back through getLayouts. getRemovedLayout hands out the
 * layout that was removed.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;

import org.eclipse.gef.commands.Command;

public class RemoveResponsiveLayoutCommand extends Command
{
   private ResponsiveLayouts mLayouts;
   private ResponsiveLayout mLayoutToRemove;

   public RemoveResponsiveLayoutCommand(ResponsiveLayouts layouts, ResponsiveLayout layoutToRemove)
   {
      mLayouts = layouts;
      mLayoutToRemove = layoutToRemove;
   }

   @Override
   public void execute()
   {
      redo();
   }

   @Override
   public void redo()
   {
      mLayouts.getLayouts().remove(mLayoutToRemove);
   }

   @Override
   public void undo()
   {
      mLayouts.getLayouts().add(mLayoutToRemove);
   }
   
   public ResponsiveLayout getRemovedLayout()
   {
      return mLayoutToRemove;
   }
}
