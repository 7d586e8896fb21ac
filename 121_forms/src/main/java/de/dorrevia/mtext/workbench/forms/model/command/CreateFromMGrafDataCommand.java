/*
 * Imports graphic content from a file into the designer root as an undoable command. redo parses
 * the file into a document syntax tree and collects the children of vector graphic and form field
 * container elements, plus top-level barcodes and bitmaps. Each collected element is cloned, its
 * snippets are rebound to the root's source code, and ModelFactory builds designer objects from
 * it. The clones are kept in mAddedElements, which undo walks to find and remove their designer
 * objects.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dnd.CreateFromDataCommand;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class CreateFromMGrafDataCommand extends CreateFromDataCommand implements
      IDesignerObjectCommand
{
   private DesignerObjectRoot mParent;
   /**
    * Clones added by the last redo; cleared at the start of each redo and at the end of undo.
    */
   private List<ISyntaxElement> mAddedElements;

   public CreateFromMGrafDataCommand(char[] data, DesignerObjectRoot parent)
   {
      super(data);

      mAddedElements = new ArrayList<ISyntaxElement>();
      mParent = parent;
   }

   public CreateFromMGrafDataCommand(String label, char[] data, DesignerObjectRoot parent)
   {
      super(label, data);

      mAddedElements = new ArrayList<ISyntaxElement>();
      mParent = parent;
   }

   public CreateFromMGrafDataCommand(IFile file, DesignerObjectRoot parent)
   {
      super(file);

      mAddedElements = new ArrayList<ISyntaxElement>();
      mParent = parent;
   }

   public void undo()
   {
      for (ISyntaxElement element : mAddedElements)
      {
         // Elements with no designer object, or whose object has no parent, are skipped without
         // any message.
         DesignerObject designerObject = mParent.find(element);

         if (designerObject != null)
         {
            ContainerObject parent = mParent.findParent(designerObject);

            if (parent != null)
            {
               parent.remove(designerObject);
            }
         }
      }

      // After this, a second undo without a redo in between removes nothing.
      mAddedElements.clear();
   }

   @Override
   public void redo()
   {
      // Cleared first, so a repeated redo does not keep clones from an earlier run.
      mAddedElements.clear();

      // redo reads only the file; when getFile() is null, nothing is added.
      if (getFile() != null)
      {
         MTextDocumentSyntax root;
         MTextSyntaxTreeFactory syntaxFactory;

         syntaxFactory = new MTextSyntaxTreeFactory();

         try
         {
            // Each of the three checked exceptions is logged, and redo returns with nothing added;
            // a null root also adds nothing.
            root = syntaxFactory.resolveSyntax(getFile(), null, false);
         }
         catch (InvalidFolderNameException e)
         {
            CommonPlugin.logError(CreateFromMGrafDataCommand.class,
                  "Error resolving syntax", e);
            return;
         }
         catch (IOException e)
         {
            CommonPlugin.logError(CreateFromMGrafDataCommand.class,
                  "Error resolving syntax", e);
            return;
         }
         catch (CoreException e)
         {
            CommonPlugin.logError(CreateFromMGrafDataCommand.class,
                  "Error resolving syntax", e);
            return;
         }

         if (root != null)
         {
            ModelFactory modelFactory = new ModelFactory();
            ISyntaxElement element;

            for (int i = 0; i < root.getChildCount(); i++)
            {
               element = root.getChild(i);

               // Container elements are flattened: their direct children are added, not the
               // container itself, so a vector graphic with three children yields three added
               // elements.
               if (element instanceof GrfVectorGraphicSyntax
                     || element instanceof FormFieldContainerSyntax)
               {
                  for (int j = 0; j < element.getChildCount(); j++)
                  {
                     addElement(modelFactory, element.getChild(j));
                  }
               }
               else
                  // add barcode and bitmap directly
                  if (element instanceof BarcodeSyntax
                        || element instanceof GrfBitmapSyntax
                        || element instanceof BitmapImageSyntax)
                  {
                     // Top-level barcodes and bitmaps are added as they are; all other top-level
                     // element types are skipped.
                     addElement(modelFactory, element);
                  }
            }
         }
      }
   }

   private void addElement(ModelFactory modelFactory, ISyntaxElement child)
   {
      ISourceCode sourceCode;

      // add a clone of the element:
      child = (ISyntaxElement)child.clone();
      mAddedElements.add(child);

      sourceCode = mParent.getRootSyntax().getSourceCode();
      // Runs before createModel, so the model is built on snippets that already point at the
      // root's source code.
      setupSnippet(child, sourceCode);
      modelFactory.createModel(mParent, child);
   }

   /**
    * Walks down the tree and sets up correct source code.
    * 
    * @param node
    * @param sourceCode
    */
   private void setupSnippet(ISyntaxElement node, ISourceCode sourceCode)
   {
      // Sets the source on this node's snippet and recurses only into children whose snippet is a
      // different object. Children that share this snippet instance are covered by this one
      // setSource call, and their descendants are not visited.
      ISourceSnippet snippet = node.getSnippet();
      snippet.setSource(sourceCode);
      ISyntaxElement child;

      for (int i = 0; i < node.getChildCount(); i++)
      {
         child = node.getChild(i);

         if (child.getSnippet() != snippet)
         {
            // has different source: traverse
            setupSnippet(child, sourceCode);
         }
      }
   }

   @Override
   public DesignerObject[] getDesignerObjects()
   {
      // Only the root is reported; the created objects are found again through mAddedElements.
      return new DesignerObject[]
      {
         mParent
      };
   }

   @Override
   public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
   {
      DesignerObject value = objects.get(mParent);

      // Replaced only by a DesignerObjectRoot; otherwise the reference is unchanged.
      if (value instanceof DesignerObjectRoot)
      {
         mParent = (DesignerObjectRoot)value;
      }
   }
}
