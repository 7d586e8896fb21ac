/*
 * Wraps a syntax element, an optional source file, an image, a name and a tool tip as an Eclipse
 * editor input so that an editor can be opened on content generated from the syntax tree. All
 * values are fixed at construction. The input reports that it does not exist and offers no
 * persistable element. getAdapter hands out either the element or the file, depending on the
 * requested type.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISyntaxElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

//-----------------------------------------------------------------------------
/** A generic Eclipse editor input class to represent content that has been
 * generated using the syntax/language feature.
 * 
 */
public class SyntaxElementEditorInput implements IEditorInput, IAdaptable
  {
  final private ISyntaxElement mElement;
  final private String mToolTip;
  final private String mName;
  final private ImageDescriptor mImageDescriptor;
  final private IFile mSourceFile;

  //---------------------------------------------------------------------------
  public SyntaxElementEditorInput(ISyntaxElement element, IFile sourceFile, ImageDescriptor imageDescriptor, String name, String toolTip)
    {
    mSourceFile = sourceFile;
    mElement = element;
    // A null descriptor is replaced by the platform's missing-image descriptor, so callers get a
    // placeholder image rather than null.
    mImageDescriptor = imageDescriptor == null ? ImageDescriptor.getMissingImageDescriptor() : imageDescriptor;
    mName = name;
    mToolTip = toolTip;
    }
  
  //---------------------------------------------------------------------------
  public boolean exists()
    {
    // Returning false, together with the null persistable below, marks this input as not backed by
    // a stored resource, so the workbench does not save or restore it.
    return false;
    }

  //---------------------------------------------------------------------------
  public ImageDescriptor getImageDescriptor()
    {
    return mImageDescriptor;
    }

  //---------------------------------------------------------------------------
  public String getName()
    {
    return mName;
    }

  //---------------------------------------------------------------------------
  public IPersistableElement getPersistable()
    {
    return null;
    }

  //---------------------------------------------------------------------------
  public String getToolTipText()
    {
    return mToolTip;
    }

  //---------------------------------------------------------------------------
  public Object getAdapter(Class adaptor)
    {
    // Class matching is exact on the element's runtime class, so a request for one of its
    // superclasses other than ISyntaxElement falls through.
    if (ISyntaxElement.class.equals(adaptor) || mElement.getClass().equals(adaptor))
      return mElement;
    
    // The file is returned as passed to the constructor and may be null.
    if (IFile.class.equals(adaptor) || IResource.class.equals(adaptor))
      return mSourceFile;
      
    // Any other requested type gets null.
    return null;
    }

  //---------------------------------------------------------------------------
  }
