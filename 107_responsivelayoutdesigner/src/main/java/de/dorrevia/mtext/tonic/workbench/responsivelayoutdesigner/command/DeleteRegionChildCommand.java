/*
 * Removes a child from its parent model as an undoable command, and on undo reinserts it at the
 * index it had before removal.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;

public class DeleteRegionChildCommand extends AbstractModelCommand<BasicModel>
{
   private BasicModel mChild;
   private int mChildIndex;

   public DeleteRegionChildCommand(BasicModel parentModel, BasicModel child, RootModelProvider rootModelProvider)
   {
      super(parentModel, rootModelProvider);
      mChild = child;
   }

   @Override
   public void execute()
   {
      redo();
   }

   @Override
   public void redo()
   {
      BasicModel parent = resolve(mTarget);
      Property childProperty = parent.getChildProperty(mChild);
      // The index is read before the remove, while the child is still in the list. Each redo
      // overwrites it, and undo uses it to put the child back at its former position rather than
      // elsewhere.
      mChildIndex = parent.indexOf(childProperty, mChild);
      parent.remove(childProperty, mChild);
   }

   @Override
   public void undo()
   {
      BasicModel parent = resolve(mTarget);
      Property childProperty = parent.getChildProperty(mChild);
      parent.add(childProperty, mChildIndex, mChild);
   }
}
