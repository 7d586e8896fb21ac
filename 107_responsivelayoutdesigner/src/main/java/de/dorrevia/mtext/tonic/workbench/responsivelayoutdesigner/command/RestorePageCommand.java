/*
 * Wraps another command so that undo and redo first switch the designer to the page that was
 * active around the original run. Execute records the active page before and after running the
 * delegate. Undo shows the before page and redo the after page, each ahead of the delegate's own
 * step. Every other Command method shown, including labels, equality, hashing and chaining, is
 * forwarded to the delegate.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesigner;

import org.eclipse.gef.commands.Command;

public class RestorePageCommand extends Command
{
   private final ResponsiveLayoutDesigner mDesigner;
   private final Command mDelegate;

   private int mPageBefore;
   private int mPageAfter;

   public RestorePageCommand(ResponsiveLayoutDesigner designer, Command delegate)
   {
      mDesigner = designer;
      mDelegate = delegate;
   }

   @Override
   public boolean canExecute()
   {
      return mDelegate.canExecute();
   }

   @Override
   public boolean canUndo()
   {
      return mDelegate.canUndo();
   }

   @Override
   public Command chain(Command command)
   {
      return mDelegate.chain(command);
   }

   @Override
   public void dispose()
   {
      mDelegate.dispose();
   }

   @Override
   public void execute()
   {
      // The page is read before the delegate runs and again after it, so the two values can differ
      // when the delegate changes the active page.
      mPageBefore = mDesigner.getActivePage();
      mDelegate.execute();
      mPageAfter = mDesigner.getActivePage();
   }

   @Override
   public String getDebugLabel()
   {
      return mDelegate.getDebugLabel();
   }

   @Override
   public String getLabel()
   {
      return mDelegate.getLabel();
   }

   @Override
   public void redo()
   {
      // A page index below zero skips the switch and leaves the current page as it is. Only the
      // delegate's redo then runs.
      if (mPageAfter > -1)
      {
         mDesigner.setActivePage(mPageAfter);
      }
      mDelegate.redo();
   }

   @Override
   public void setDebugLabel(String label)
   {
      mDelegate.setDebugLabel(label);
   }

   @Override
   public void setLabel(String label)
   {
      mDelegate.setLabel(label);
   }

   @Override
   public void undo()
   {
      // The same rule applies here: a negative before page leaves the page alone, and the
      // delegate's undo still runs.
      if (mPageBefore > -1)
      {
         mDesigner.setActivePage(mPageBefore);
      }
      mDelegate.undo();
   }

   @Override
   public boolean equals(Object obj)
   {
      return mDelegate.equals(obj);
   }

   @Override
   public int hashCode()
   {
      return mDelegate.hashCode();
   }

   @Override
   public String toString()
   {
      return mDelegate.toString();
   }

   public Command getDelegate()
   {
      return mDelegate;
   }
}
