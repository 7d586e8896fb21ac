/*
 * Creates a designer object from a point list inside a parent container as an undoable command.
 * redo sets the points, adds the object to the parent and then updates the point positions;
 * execute then applies the default line and fill styling and updates the object's element. undo
 * only removes the object, so the styling stays in place for a redo.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DefaultFormsPropertiesModel;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;

public class CreatePolyCommand extends Command implements IDesignerObjectCommand
{
   /**
    * Held by reference and applied again on every redo.
    */
   private final PointList mPoints;
   private ContainerObject mParent;
   private PolyObject mCreatedObject;

   public CreatePolyCommand(ContainerObject parent, PolyObject createdObject, PointList points)
   {
      this(Messages.format("CreateCommand.CAPTION",
            createdObject.getDisplayName()), parent, createdObject, points);
   }

   public CreatePolyCommand(String label, ContainerObject parent, PolyObject createdObject,
         PointList points)
   {
      super(label);

      mParent = parent;
      mCreatedObject = createdObject;
      mPoints = points;
   }

   public void execute()
   {
      redo();

      // mCreatedObject is declared as PolyObject, so this check passes whenever the field is
      // non-null.
      if (mCreatedObject instanceof PolyObject)
      {
         PolyObject polyObject = mCreatedObject;
         DefaultFormsPropertiesModel defaults = DefaultFormsPropertiesModel.getModel();
         LineAttributes lineAttr = new LineAttributes(defaults.getLineWidth(),
               defaults.getLineStyle(), defaults.getLineColor(), true);
         FillAttributes fillAttr = new FillAttributes(defaults.getFillStyle(),
               defaults.getFillColor(), true);
         PaintAttributes attr = new PaintAttributes(lineAttr, fillAttr);

         polyObject.setPaintAttributes(attr);
         // The element is updated with an empty map after styling; this happens only in execute,
         // not in redo.
         polyObject.getElement().update(new HashMap<>());
      }
   }

   public void redo()
   {
      // The points are set before the object is added, and the positions are updated only after it
      // is in the parent.
      mCreatedObject.setPoints(mPoints);
      mParent.add(mCreatedObject);
      mCreatedObject.updatePointsPosition(mPoints);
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
      DesignerObject value;

      // A non-null parent mapping is cast to ContainerObject.
      value = objects.get(mParent);
      if (value != null)
      {
         mParent = (ContainerObject)value;
      }

      value = objects.get(mCreatedObject);
      // The created object is replaced only by a PolyObject; any other value leaves it unchanged.
      if (value instanceof PolyObject)
      {
         mCreatedObject = (PolyObject)value;
      }
   }
}
