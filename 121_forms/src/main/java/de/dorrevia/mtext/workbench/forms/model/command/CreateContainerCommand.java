/*
 * Base class for commands that create a container directly under the designer root. Each subclass
 * implements redo to create the object and set mCreatedObject; execute only delegates to redo, and
 * undo removes mCreatedObject from the root. The root and created-object references can be swapped
 * through replaceDesignerObjects.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

import java.util.Map;

import org.eclipse.gef.commands.Command;

public abstract class CreateContainerCommand extends Command implements IDesignerObjectCommand
{
   protected DesignerObjectRoot mParent;
   /**
    * Null until a subclass's redo has run.
    */
   protected DesignerObject mCreatedObject;

   public CreateContainerCommand(DesignerObjectRoot parent, String caption)
   {
      super(caption);
      mParent = parent;
   }

   public void undo()
   {
      mParent.remove(mCreatedObject);
   }

   @Override
   public DesignerObject[] getDesignerObjects()
   {
      return new DesignerObject[]
      {
         mParent,
         mCreatedObject
      };
   }

   @Override
   public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
   {
      DesignerObject value = objects.get(mParent);

      // The root is replaced only by a DesignerObjectRoot; a null or differently typed value
      // leaves it unchanged.
      if (value instanceof DesignerObjectRoot)
      {
         mParent = (DesignerObjectRoot)value;
      }

      value = objects.get(mCreatedObject);

      // Any non-null mapping replaces the created object.
      if (value != null)
      {
         mCreatedObject = value;
      }
   }

   @Override
   public void execute()
   {
      redo();
   }
}
