package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.BitmapObjectSyntax;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;

/**
 * Abstract base class for objects that display bitmaps
 */
public abstract class AbstractBitmapObject extends SimpleObject
{
   private BitmapImageResolver mResolver = null;
   /**
    * Field initializers run after the superclass constructor, so getElement() already returns the
    * element passed to the constructor here.
    */
   private BitmapZeroPointObject mZeroPoint = new BitmapZeroPointObject (getElement ());
   protected IEditorInput mEditorInput;
   
   /**
    * Create new object.
    * @param element GrfObjectSyntax element
    */
   AbstractBitmapObject (ISyntaxElement element)
   {
      super (element);
   }
   
   /**
    * @see de.dorrevia.mtext.workbench.forms.model.SimpleObject#setElement(de.dorrevia.mtext.util.source.ISyntaxElement)
    */
   void setElement (ISyntaxElement element)
   {
      super.setElement (element);
      // Keeps the zero point on the same element as this object; without it the zero point would
      // keep reading the previous element.
      mZeroPoint.setElement (element);
   }
   
   /**
    * Return zero point object.
    * @return Zero point object
    */
   public BitmapZeroPointObject getZeroPoint ()
   {
      return mZeroPoint;
   }
   
   /**
    * Return the resolver for image paths, bound to the current project if known.
    * @return Bitmap image resolver
    */
   protected BitmapImageResolver getImagePathResolver ()
   {
      // The resolver is built only once. An editor input set after the first call does not rebind
      // it to the new project.
      if (mResolver == null)
      {
         mResolver = UI.getInstance ().getBitmapResolver ();
         IProject project = getCurrentProject ();
         if (project != null)
         {
            String base = "mtx://" + project.getName ();
            mResolver = mResolver.setResourceProvider (base, mResolver.getResourceProvider ());
         }
      }
      return mResolver;
   }

   /**
    * Return filename of resource actually loaded as bitmap.
    * @return Filename of resource
    */
   public abstract String getFilename ();

   /**
    * Set filename of resource to load as bitmap.
    * @param filename Filename of resource
    */
   public abstract void setFilename (String filename);

   /**
    * Return the project of the currently edited source.
    * @return IProject object; null if not determinable
    */
   protected IProject getCurrentProject ()
   {
      IProject project = null;
      if (mEditorInput != null)
      {
         // A file input gives its own project. Only non-file inputs are adapted directly to a
         // project.
         IFile sourceFile = (IFile) mEditorInput.getAdapter (IFile.class);
         if (sourceFile == null)
         {
            // editor input is not a file; try to adapt it to a project
            project = (IProject) mEditorInput.getAdapter (IProject.class);
         }
         else
         {
            project = sourceFile.getProject ();
         }
      }
      return project;
   }

   /**
    * Return the editor input of the currently edited source.
    * @return IEditorInput object; null if not set
    */
   public IEditorInput getEditorInput ()
   {
      return mEditorInput;
   }

   /**
    * Set the editor input of the currently edited source.
    * @param editorInput IEditorInput object
    */
   public void setEditorInput (IEditorInput editorInput)
   {
      mEditorInput = editorInput;
   }

   /**
    * Return size of original image in pixels.
    * @return Dimension object
    */
   protected Dimension getPixelSize ()
   {
      Dimension imageSize = getOriginalImageSize ();
      // Display.getCurrent() is null off the UI thread, so this must run on the UI thread.
      Point dpi = Display.getCurrent ().getDPI ();
      
      // correct size to pixels
      int pixelWidth = (int) (Constants.twipsToInch (imageSize.width) * dpi.x);
      // A twip is 1/1440 inch. For example, 2880 twips at 96 DPI is 2 inches, or 192 pixels. The
      // cast truncates fractions.
      int pixelHeight = (int) (Constants.twipsToInch (imageSize.height) * dpi.y);
      
      Dimension scaledSize = new Dimension (pixelWidth, pixelHeight);
      return scaledSize;
   }
   
   /**
    * Return size of original image in twips.
    * @return Dimension object
    */
   protected abstract Dimension getOriginalImageSize ();
   
   /**
    * @see de.dorrevia.mtext.workbench.forms.model.DesignerObject#getBounds()
    */
   public Rectangle getBounds ()
   {
      BitmapObjectSyntax bitmap = (BitmapObjectSyntax) getElement ();
      Rectangle result = super.getBounds ();
      de.dorrevia.mtext.editor.device.Point position = bitmap.getViewPosition ();
      if (position != null)
      {
         // A view position, when present, overrides the location from the superclass bounds.
         result.setLocation (position.getX (), position.getY ());
      }
      
      // A negative width or height means the value is unset and is derived from the image size in
      // twips.
      if (result.width < 0 || result.height < 0)
      {
         // compute width/height
         Dimension size = getOriginalImageSize ();
         
         if (result.width < 0 && result.height < 0)
         {
            // use image size
            result.width = size.width;
            result.height = size.height;
         }
         else if (result.width < 0)
         {
            // compute width; preserve original aspect ratio
            result.width = (int) Math.round (result.height * (((double) size.width) / size.height));
         }
         else
         {
            // compute height; preserve original aspect ratio
            result.height = (int) Math.round (result.width * (((double) size.height) / size.width));
         }
      }
      
      return result;
   }
}
