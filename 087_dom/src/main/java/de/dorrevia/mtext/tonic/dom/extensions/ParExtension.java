/*
 * ParExtension is an extension held by a PartRef whose children are paragraph children. It is the
 * only extension type a ParExtensionDef accepts, and the type such a def creates. Instances are
 * made through the nested Builder: builder, getBuilder and createCopyBuilder each pass the PartRef
 * parent to the builder's private constructor. Its undelete and visit hooks return null.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ParExtension
  extends Extension<PartRef, ParChild, ParExtension>
  implements ParElement<PartRef, ParChild>
{
  protected ParExtension(PartRef parent)
  {
    super(parent);
  }

  public Undelete<ParExtension> createUndelete()
  {
    return null;
  }

  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
    throws DOMVisitorException
  {
    return null;
  }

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

  public static class Builder
    extends Extension.Builder<ParExtension, Builder,PartRef>
  {
    private Builder(PartRef parent)
    {
      super(parent);
    }

    /**
     * Builds the extension on the PartRef held in mParent.
     */
    @Override
    protected ParExtension createInstance()
    {
      return new ParExtension(mParent);
    }
  }
}
