package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import de.dorrevia.mtext.workbench.common.property.IPropertyChangingListener;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertySource;

//-----------------------------------------------------------------------------
/** Is the base class for the syntax tree element hierarchy used for this MTEXT Editor Plug-In.
 * The difference between a syntax tree element and a syntax element is, that a syntax element
 * is just part of the syntax in the MTEXT file without semantic. It is not possible to navigate
 * on those elements but parent. With syntax tree elements navigation in a tree using the node
 * expander is possible. The requirement results from the desired tree like structure being
 * shown for an MText document in the Outline View.
 *
 */
public abstract class SyntaxElementDesc implements IAdaptable, IPropertyChangingListener
  {
  /**
   * Global and mutable. It must be set before getAdapter is asked for an IPropertySource on an
   * element with an atom, or that call throws NullPointerException. propertyChanging checks for
   * null instead.
   */
  static public ISourceEditorSupport SOURCE_EDITOR_SUPPORT = null;
  
  protected SyntaxElementDesc mParent;

  protected final DocumentName mDocName;

  protected final AtomMTextSyntax mAtomMTextSyntax;
    
  //---------------------------------------------------------------------------
  SyntaxElementDesc(DocumentName docName, SyntaxElementDesc parentDesc,  AtomMTextSyntax atomMTextSyntax)
    {
    mDocName = docName;
    mAtomMTextSyntax = atomMTextSyntax;
    mParent = parentDesc;
    }

  //---------------------------------------------------------------------------
  /** Returns a human readable name for this syntax tree element.
   *
   * @return Human readable name as string
   */
  public abstract String getName();

  //---------------------------------------------------------------------------
  /** Returns the parent syntax tree element.
   *
   * @return the parent syntax element contained by its reference
   */
  public SyntaxElementDesc getParent()
    {
    return mParent;
    }

  //---------------------------------------------------------------------------
  /** Sets the parent syntax tree element
   *
   * @param parent The new parent node for this syntax node
   */
  public void setParent(SyntaxElementDesc parent)
    {
    mParent = parent;
    }

  //---------------------------------------------------------------------------
  /** Returns the document name reference contained by this node.
   *
   * @return the document name for this node if defined, otherwise <code>null</code>
   */
  public DocumentName getDocName()
    {
    return mDocName;
    }

  //---------------------------------------------------------------------------
  // Implementation of the IAdaptable interface
  //---------------------------------------------------------------------------
  /**
   * This adapt method allows this node to provide an property view with the dynamic
   * property source for Models, Attributes, Attribute Values, ...
   *
   * @return IPropertySource for this Outline node
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Object getAdapter(final Class adapter)
    {
    if (adapter == IPropertySource.class && mAtomMTextSyntax != null)
      {
      // A new property source is built on every request.
      return new DefaultPropertySource(SOURCE_EDITOR_SUPPORT.getSyntaxTreeProvider(),
                                       mAtomMTextSyntax, this);
      }
    return null;
    }

  //---------------------------------------------------------------------------
  public abstract boolean match(final ISyntaxElement attr);

  //---------------------------------------------------------------------------
  public AtomMTextSyntax getAtomMTextSyntax()
    {
    return mAtomMTextSyntax;
    }

  //---------------------------------------------------------------------------
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
    {
    // Recurses through every ancestor, so the text grows with tree depth.
    return "Docname:'" + (mDocName == null ? "" : mDocName) + "' Name:'" + getName()
                       + "' Parent (" + (mParent == null ? "null )" : mParent.toString()) + ")";
    }

  //------------------------------------------------------------

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    // The name is hashed only when an atom is present, matching equals, which compares names only
    // in that case. The parent chain is hashed recursively.
    result = prime * result + (mAtomMTextSyntax == null ? 0 : getName().hashCode());
    result = prime * result + (mDocName == null ? 0 : mDocName.hashCode());
    result = prime * result + (mParent == null ? 0 : mParent.hashCode());
    return result;
    }

  //---------------------------------------------------------------------------
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
    {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SyntaxElementDesc other = (SyntaxElementDesc)obj;
    if (mAtomMTextSyntax == null)
      {
      if (other.mAtomMTextSyntax != null)
        return false;
      }
    else if (!getName().equals(other.mAtomMTextSyntax == null ? "" : other.getName()))
      return false;
    if (mDocName == null)
      {
      if (other.mDocName != null)
        return false;
      }
    else if (!mDocName.equals(other.mDocName))
      {
      return false;
      }
    // Parents are compared recursively, so two descriptors are equal only if their whole ancestor
    // chains are equal.
    if (mParent == null)
      {
      if (other.mParent != null)
        return false;
      }
    else if (!mParent.equals(other.mParent))
      {
      return false;
      }
    return true;
    }

  //------------------------------------------------------------
  // Implementation of the IPropertyChangingListener interface
  //------------------------------------------------------------
  /**
   * @see de.dorrevia.mtext.workbench.common.property.IPropertyChangingListener#propertyChanging()
   * This is a callback from a property view for syntax tree element property views. It opens the file editor
   * this element belongs to.
   */
  public void propertyChanging()
    {
    // Does nothing until the editor support is set.
    if (SOURCE_EDITOR_SUPPORT != null)
      {
      SOURCE_EDITOR_SUPPORT.openEditorBuffer(this, false);
      }
    }
  }
