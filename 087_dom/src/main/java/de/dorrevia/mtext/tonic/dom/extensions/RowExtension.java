/*
 * RowExtension is an extension held by a PartRef whose children are row children, the row
 * counterpart of ParExtension. It is created only through its nested Builder, whose private
 * constructor is reached via builder, getBuilder and createCopyBuilder. createInstance places the
 * new element on the builder's PartRef parent. Its undelete and visitor hooks return null.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class RowExtension
  extends Extension<PartRef, RowChild, RowExtension>
  implements RowElement<PartRef, RowChild>
{
  protected RowExtension(PartRef parent)
  {
    super(parent);
  }

  @Override
  public Undelete<RowExtension> createUndelete()
  {
    return null;
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
    throws DOMVisitorException
  {
    return null;
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
    throws DOMVisitorException
  {
    return null;
  }

  // builder classes -----------------------------------------------------------------------------

  public Builder getBuilder(PartRef parent)
  {
    return builder(parent);
  }

  public static Builder builder(PartRef parent)
  {
    return new Builder(parent);
  }

  protected Builder createCopyBuilder(PartRef parent)
  {
    return builder(parent);
  }

  /**
   * Each builder targets a single PartRef parent, passed on to the shared Extension builder.
   */
  public static class Builder
    extends Extension.Builder<RowExtension, Builder,PartRef>
  {
    private Builder(PartRef parent)
    {
      super(parent);
    }

    @Override
    protected RowExtension createInstance()
    {
      return new RowExtension(mParent);
    }
  }
}
