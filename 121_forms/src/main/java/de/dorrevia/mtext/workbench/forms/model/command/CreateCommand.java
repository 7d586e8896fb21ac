/*
 * Adds a new designer object to a parent container as an undoable command, then gives it
 * type-specific starting settings. execute first calls redo, which attaches the object and applies
 * its bounds. It then walks an else-if chain on the object's runtime type, and only the first
 * matching branch runs: bitmaps get a file picked in a workspace dialog, lines get an end point,
 * text windows get default fonts and optional text, text frames get a width, form fields get an
 * id, and combs and simple shapes get default styling. redo and undo only attach, size and remove
 * the object, so the type-specific setup happens once, in execute.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.AbstractBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.CombObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DefaultFormsPropertiesModel;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.LineObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.LegacyResourceSupport;
import org.eclipse.ui.internal.Workbench;

public class CreateCommand extends Command implements IDesignerObjectCommand
{
   /**
    * Replaceable through replaceDesignerObjects, so the command can follow a swapped parent
    * instance.
    */
   private ContainerObject mParent;
   /**
    * Held by reference: redo may resize this same Rectangle in place, which also changes the
    * caller's instance.
    */
   private Rectangle mBounds;
   private DesignerObject mCreatedObject;

   /**
    * Width and height that redo applies when the requested bounds have a negative width or height.
    */
   private static final int DEFAULT_RECTANGLE_SIZE = 56603;

   public CreateCommand(ContainerObject parent, DesignerObject createdObject, Rectangle bounds)
   {
      super(Messages.format("CreateCommand.CAPTION", createdObject.getDisplayName()));

      mParent = parent;
      mCreatedObject = createdObject;
      mBounds = bounds;
   }

   /**
    * Returns the project of the file behind the active editor. It returns null when there is no
    * active editor, the editor input is null, LegacyResourceSupport has no file class, or the
    * input cannot be adapted to a file.
    */
   private static IProject getCurrentProject()
   {
      IWorkbench workbench = Workbench.getInstance();
      IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
      IEditorPart part = page.getActiveEditor();

      if (part != null)
      {
         IEditorInput input = part.getEditorInput();
         Class fileClass = LegacyResourceSupport.getFileClass();

         if (input != null && fileClass != null)
         {
            // The true argument lets the adapter lookup activate plug-ins if they are needed to
            // find an adapter.
            IFile file = (IFile)Adapters.adapt(input, fileClass, true);

            if (file == null)
            {
               return null;
            }

            IProject project = file.getProject();
            return project;
         }
      }

      return null;
   }

   public void execute()
   {
      // Runs first, so the object is already in the parent with its final bounds, including a
      // substituted default size, before any type-specific setup.
      redo();

      if (mCreatedObject instanceof AbstractBitmapObject)
      {
         String filename = getBitmapFile();
         AbstractBitmapObject bitmapObject = (AbstractBitmapObject)mCreatedObject;

         bitmapObject.setFilename(filename);
      }
      else if (mCreatedObject instanceof LineObject)
      {
         LineObject lineObject = (LineObject)mCreatedObject;
         // The end point is the bottom-right corner of the bounds: for bounds x=10, y=20,
         // width=30, height=40 it is (40,60).
         Point endPoint = new Point(mBounds.x + mBounds.width, mBounds.y + mBounds.height);

         lineObject.setEndPoint(endPoint);
      }
      else if (mCreatedObject instanceof TextWindowObject)
      {
         DefaultFormsPropertiesModel defaults = DefaultFormsPropertiesModel.getModel();
         AutoCompleteTextPropertyValue textValue;

         TextWindowObject textWindowObject = (TextWindowObject)mCreatedObject;
         // Can return null, as the text-field subclass does; the fonts below are still reset, but
         // the chunk text is then left as it is.
         textValue = editTextFieldContent(textWindowObject);

         // make sure all lines use defaults:
         for (int i=0; i < textWindowObject.getChildCount(); i++)
         {
            TextChunkObject textChunkObject = (TextChunkObject)textWindowObject.getChild(i);
            FontInformation fontInformation = defaults.getFontInformation();

            // Every chunk gets the same default font name, style and point size.
            textChunkObject.setFont(
               fontInformation.getFontName(),
               fontInformation.getStyle(),
               fontInformation.getPointSize());

            if (textValue != null)
            {
               textChunkObject.setText(textValue.getText());
            }
         }
      }
      else if (mCreatedObject instanceof TextFrameObject)
      {
         TextFrameObject textFrameObject = (TextFrameObject)mCreatedObject;

         // Only a positive width is written; with zero width the frame keeps its width, but the
         // forced width notification below still runs.
         if (mBounds.width > 0)
         {
            boolean value = textFrameObject.isBlockPropertyChangeListeners();

            try
            {
               // Listeners are blocked while the width is set, and the finally block restores the
               // earlier blocking state even if setFrameWidth throws.
               textFrameObject.setBlockPropertyChangeListeners(true);
               textFrameObject.setFrameWidth(new UnitValue(mBounds.width, UnitValue.INTERNAL));
            }
            finally
            {
               textFrameObject.setBlockPropertyChangeListeners(value);
            }
         }

         // Runs in both cases, so listeners hear about the width once, after the blocked change.
         textFrameObject.forceNotifyWidthModified();
      }
      else if (mCreatedObject instanceof AbstractFormFieldObject)
      {
         // The cast requires the element to implement IIdentifiableSyntax; the id that is returned
         // is discarded.
         IIdentifiableSyntax textFormField = (IIdentifiableSyntax)mCreatedObject.getElement();

         textFormField.getId(true);
      }
      else if (mCreatedObject instanceof CombObject)
      {
         CombObject combObject = (CombObject)mCreatedObject;

         DefaultFormsPropertiesModel defaults = DefaultFormsPropertiesModel.getModel();
         combObject.setFont(defaults.getFontInformation());
         combObject.setColor(defaults.getLineColor());
         combObject.setTextColor(defaults.getLineColor());
         // Both line heights take the bounds height minus the text height; for example a height of
         // 1000 and a text height of 300 give 700.
         int height = mBounds.height - combObject.getTextHeight();
         combObject.setStartLineHeight(height);
         combObject.setEndLineHeight(height);
         int startLineHeight = combObject.getStartLineHeight();
         // The end height may be null and then falls back to the start height; the inner line gets
         // half the smaller of the two by integer division, for example 700 gives 350.
         Integer endLineHeight = combObject.getEndLineHeight();
         if (endLineHeight == null) endLineHeight = startLineHeight;
         combObject.setInnerLineHeight(Math.min(startLineHeight, endLineHeight) / 2);
         // The width is converted with twipsToTmm and then divided by 100; for example a converted
         // width of 5000 gives 50 characters.
         combObject.setCharactersCount(Constants.twipsToTmm(mBounds.width()) / 100);
         combObject.setSeparatorLineWidth(2);
      }
      else if (mCreatedObject instanceof SimpleObject)
      {
         SimpleObject simpleObject = (SimpleObject)mCreatedObject;
         DefaultFormsPropertiesModel defaults = DefaultFormsPropertiesModel.getModel();
         // Simple shapes take line width, style and colour plus fill style and colour from the
         // shared defaults model.
         LineAttributes lineAttr = new LineAttributes(defaults.getLineWidth(), defaults.getLineStyle(), defaults.getLineColor(), true);
         FillAttributes fillAttr = new FillAttributes(defaults.getFillStyle(), defaults.getFillColor(), true);
         PaintAttributes attr = new PaintAttributes(lineAttr, fillAttr);

         simpleObject.setPaintAttributes(attr);
      }
   }

   /**
    * Retrieves the file to be used for the bitmap creation
    * 
    * @return the filename
    */
   public String getBitmapFile()
   {
      // The project may be null when no editor file is active; the filter admits only image
      // resources.
      ResourceTypeFileDialogFilter filter = new ResourceTypeFileDialogFilter(
         getCurrentProject(), new WorkbenchResourceType[]
         {
            WorkbenchResourceType.IMAGE
         });

      // Opened with no parent shell and an empty initial value.
      WorkspaceFileDialog dialog = new WorkspaceFileDialog(null, filter, "", false, false);
      String filename = "";

      // Only Window.OK reads the selection; any other result returns the empty string.
      if (dialog.open() == Window.OK)
      {
         filename = dialog.getResourceFileName(false);
      }

      return filename;
   }

   /**
    * Hook for a text window's starting content; the base version opens the object's text editor.
    * Returning null leaves the chunk text unchanged.
    */
   protected AutoCompleteTextPropertyValue editTextFieldContent(TextWindowObject textWindowObject)
   {
      return textWindowObject.editText();
   }

   public void redo()
   {
      // The object is attached before its bounds are applied.
      mParent.add(mCreatedObject);

      // If either dimension is negative, both are replaced: for example width -1 and height 40
      // become 56603 by 56603, and x and y are kept.
      if (mBounds.width < 0 || mBounds.height < 0)
      {
         // set default size
         mBounds.setSize(DEFAULT_RECTANGLE_SIZE, DEFAULT_RECTANGLE_SIZE);
      }

      mCreatedObject.setBounds(mBounds);
   }

   public void undo()
   {
      // Only detaches the object; its bounds and type-specific settings stay, so a later redo
      // re-adds the configured instance.
      mParent.remove(mCreatedObject);
   }

   /**
    * Lets subclasses reach the created object after execute, for example to overwrite its text.
    */
   protected DesignerObject getCreatedObject()
   {
      return mCreatedObject;
   }

   @Override
   public DesignerObject[] getDesignerObjects()
   {
      // Both references are reported so they can be remapped by replaceDesignerObjects.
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

      // A missing mapping leaves the reference unchanged; a replacement for the parent is cast to
      // ContainerObject.
      value = objects.get(mParent);
      if (value != null)
      {
         mParent = (ContainerObject)value;
      }

      value = objects.get(mCreatedObject);
      if (value != null)
      {
         mCreatedObject = value;
      }
   }
}
