/*
 * Adds a guideline at a fixed position to a ruler and records its data in the page info of the
 * designer root, as an undoable command. The guideline is built on the first redo and reused
 * afterwards, so redo after undo adds the same instance back. The root and guideline references
 * can be swapped through the two replace methods, and swapping the root refreshes the page info.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.GuidelineData;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;

import java.util.Map;

public class CreateGuidelineCommand extends AbstractGuidelineCommand implements
   IDesignerObjectCommand, IGuidelineCommand
{
   private final int mPosition;
   private DesignerObjectRoot mRootModel;
   private FormsDesignerPageInfo mPageInfo;

   public CreateGuidelineCommand(DesignerRulerProvider rulerProvider, int position)
   {
      // No guideline exists yet; redo creates it into the inherited mGuideline.
      super(rulerProvider, null);
      mPosition = position;

      mRootModel = rulerProvider.getModel();
      // Page info is read once here; replaceDesignerObjects reads it again from a new root.
      mPageInfo = mRootModel.getPageInfo();
   }

   @Override
   public void execute()
   {
      redo();
   }

   public void redo()
   {
      if (mGuideline == null)
      {
         // The guideline type is taken from the ruler provider when the guideline is first built.
         GuidelineData data = new GuidelineData(mPosition, mRulerProvider.getGuidelineType());

         mGuideline = new Guideline(data);
      }

      getRulerProvider().addGuide(mGuideline);
      // The ruler and the page info list are changed together, and undo reverses both.
      mPageInfo.getGuidelineDataList().add(mGuideline.getGuidelineData());
   }

   public void undo()
   {
      getRulerProvider().removeGuide(mGuideline);
      // Removes the same data object that redo added, taken from the guideline.
      mPageInfo.getGuidelineDataList().remove(mGuideline.getGuidelineData());
   }

   @Override
   public DesignerObject[] getDesignerObjects()
   {
      return new DesignerObject[]
      {
         mRootModel
      };
   }

   @Override
   public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
   {
      DesignerObject value = objects.get(mRootModel);

      if (value instanceof DesignerObjectRoot)
      {
         mRootModel = (DesignerObjectRoot)value;
         mPageInfo = mRootModel.getPageInfo();
      }
   }

   @Override
   public Guideline[] getGuidelines()
   {
      // Before the first redo, this array holds a single null.
      return new Guideline[]
      {
         (Guideline)mGuideline
      };
   }

   @Override
   public void replaceGuidelines(Map<Guideline, Guideline> guidelines)
   {
      // A missing mapping keeps the current guideline.
      Guideline value = guidelines.get(mGuideline);

      if (value != null)
      {
         mGuideline = value;
      }
   }
}
