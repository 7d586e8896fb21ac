/*
 * Creates a default form field container under the designer root, makes it the current container,
 * and records the designer object that the root maps to it, so the inherited undo can remove it.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

public class CreateFormFieldContainerCommand extends CreateContainerCommand
{
   public CreateFormFieldContainerCommand(DesignerObjectRoot parent)
   {
      super(parent, Messages.getString("CreateFormFieldContainerCommand.Caption"));
   }

   @Override
   public void redo()
   {
      // Each redo creates a fresh container instead of reusing the one from an earlier run.
      FormFieldContainerSyntax formFieldContainer = mParent.createDefaultFormFieldContainer();

      mParent.setCurrentFormFieldContainer(formFieldContainer);
      // find returns the designer object the root holds for the new syntax element.
      mCreatedObject = mParent.find(formFieldContainer);
   }
}
