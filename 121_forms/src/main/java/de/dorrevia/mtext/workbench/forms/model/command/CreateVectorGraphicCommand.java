/*
 * Creates a default vector graphic under the designer root, makes it the current vector graphics
 * root, and stores its designer object for the inherited undo.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

public class CreateVectorGraphicCommand extends CreateContainerCommand
{
   public CreateVectorGraphicCommand(DesignerObjectRoot parent)
   {
      super(parent, Messages.getString("CreateVectorGraphicCommand.Caption"));
   }

   @Override
   public void redo()
   {
      // Each redo creates a new default vector graphic rather than restoring the earlier one.
      GrfVectorGraphicSyntax vectorGraphicSyntax = mParent.createDefaultVectorGraphic();

      mParent.setCurrentVectorGraphicsRoot(vectorGraphicSyntax);
      mCreatedObject = mParent.find(vectorGraphicSyntax);
   }
}
