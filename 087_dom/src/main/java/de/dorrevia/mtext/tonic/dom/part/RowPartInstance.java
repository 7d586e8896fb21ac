/*
 * Is the instance form of a row part, created by RowPart.getInstanceBuilder. The visitor hooks
 * send it to the row-part-instance callbacks. Its Builder and undelete helper both create
 * RowPartInstance objects, passing the parent along unchanged; the undelete helper starts from a
 * null parent.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class RowPartInstance extends AbstractPartInstance<RowPartInstance>
{
  protected RowPartInstance(AbstractPartInstanceParent parent)
  {
    super(parent);
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map state) throws DOMVisitorException
  {
    return visitor.visitRowPartInstanceStart(this, state);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult visitResult)
      throws DOMVisitorException
  {
    return visitor.visitRowPartInstanceEnd(this, visitResult);
  }

  public static Builder builder(AbstractPartInstanceParent parent)
  {
    return new Builder(parent);
  }

  public static final class Builder extends AbstractPartInstance.Builder<RowPartInstance, Builder>
  {
    protected Builder(AbstractPartInstanceParent parent)
    {
      super(parent);
    }

    @Override
    protected RowPartInstance createInstance()
    {
      // mParent is whatever parent was given to builder(...), including null in the undelete path.
      return new RowPartInstance(mParent);
    }
  }

  @Override
  public Undelete<RowPartInstance> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  public static final class UndeleteImpl
      extends AbstractPartInstanceUndeleteImpl<RowPartInstance, Builder>
  {
    protected UndeleteImpl(RowPartInstance element, Element parent)
    {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder()
    {
      // The null parent matches the other part instances' undelete builders; no parent type check
      // is done in this class.
      return RowPartInstance.builder(null);
    }
  }
}
